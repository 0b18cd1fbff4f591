/*
 * Fragment that shows the sensors in a horizontal scroll and is reused through the fragment
 * manager. getFragment returns the fragment already registered under fSensorH's tag, or else a
 * new, unattached one. onCreateView builds the scroll view and registers a main-thread
 * SensorHandler with EasySense under the same fSensorH key.
 */
package com.quaderen.easysense;

import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SensorHorizontalScrollFragment extends SensorScrollFragment {

    public SensorHorizontalScrollFragment() {
    }

    // Will get existing one if it exists.
    public static SensorHorizontalScrollFragment getFragment(FragmentManager fm) {
        // Returns null, and so leads to a new fragment, when nothing is registered under the tag.
        SensorHorizontalScrollFragment s = (SensorHorizontalScrollFragment)fm.findFragmentByTag(getOurTag());

        if (s == null)
            s = new SensorHorizontalScrollFragment();

        return s;
    }

    static public String getOurTag() {
        return EasySense.EasySenseFragment.fSensorH.getTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = createHorizontalScroll( inflater, container, savedInstanceState);
        // A new handler is registered every time the view is created, such as after a
        // configuration change.
        EasySense.addHandler(EasySense.EasySenseFragment.fSensorH, new SensorHandler(Looper.getMainLooper()));

        return v;
    }

}
