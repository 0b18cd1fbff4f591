/*
 * Shows the timing settings screen: navigation controls and a TimingExperimentTabbingView inside a
 * scroll view, plus a row that sets the popup's minimum width. updateRecordingDetails writes
 * nothing back. newInstance stores its argument in a static field and registers the new instance
 * as the shared mThisPopup.
 */
package com.quaderen.easysense;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class PopupNrTiming extends PopupNewRecordingMenu {
    private static int mNum;

    protected ArrayList<Boolean> mSensorOn = new ArrayList<Boolean>();
    protected int mArrowWidth = 0;
    protected int mArrowPadding = 0;
    PopupNrTiming mOurPopup = null;

    static PopupNrTiming newInstance(int num) {
        mNum = num;
        PopupNrTiming f = new PopupNrTiming();

        mThisPopup = f;
        return f;
    }

    public void updateRecordingDetails() {
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOurPopup = this;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        addTitle(mContext.getString(R.string.HOME_TIMING_BTN));
        // Using the narrower display side makes the minimum width the same in portrait and
        // landscape.
        int minWidth = ViewHelper.getNarrowestDisplayDimension();
        LinearLayout minimumWidth = newMinimumWidth(minWidth);

        ScrollView s = new ScrollView(mContext);
        LinearLayout wrapper = newVerticalLayout();

        TimingExperimentTabbingView v = new TimingExperimentTabbingView(mContext, null);
        LinearLayout controlsArea = new NavigationView();

        wrapper.addView(controlsArea);
        wrapper.addView(v);
        s.addView(wrapper);
        // The scroll view wraps the navigation controls and tabs, so tall tab content can scroll
        // inside the popup.
        addLine(s);
        addLine(minimumWidth);

        return getRootView();
    }
}
