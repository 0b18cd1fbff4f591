/*
 * Supplies the vertical sensor strip. getFragment reuses the fragment already registered under
 * this type's tag, or creates one. onCreateView builds the vertical scroll view and registers a
 * SensorHandler with EasySense, so redraw messages reach it on the main thread.
 */
package com.quaderen.easysense;

import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SensorVerticalScrollFragment extends SensorScrollFragment {

	static EasySense.EasySenseFragment mFragmentType = EasySense.EasySenseFragment.fSensorV;
	
	public static SensorVerticalScrollFragment getFragment(FragmentManager fm)
	{
		SensorVerticalScrollFragment s;
		// Recover the state of our fragment here
		s = (SensorVerticalScrollFragment)fm.findFragmentByTag(getOurTag());
		if (s == null)
		{
			s = new SensorVerticalScrollFragment();
		}
		
		return s;
	}
	
	public static String getOurTag()
	{
		return mFragmentType.getTag();
	}

	
	//--------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	
    	View v = createVerticalScroll(inflater, container, savedInstanceState);
        // A fresh handler is registered each time the view is created, keyed by this fragment
        // type.
        EasySense.addHandler(mFragmentType, new SensorHandler(Looper.getMainLooper()));
        return v;
    }	    
    
}
