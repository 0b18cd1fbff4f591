/*
 * Keeps the app toolbar and its activity in static fields. initialise finds the toolbar, sets the
 * title and icon, installs it as the action bar and shows the current connection status. update
 * shows that status in the title in landscape and as the subtitle otherwise, and needs initialise
 * to have found a toolbar first.
 */
package com.quaderen.easysense;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class EasyToolbar {

    public static Toolbar mToolbar = null;
    protected static String mName = "EasySense";
    public static AppCompatActivity mActivity = null;

    public static void initialise(AppCompatActivity activity)
    {
        mActivity = activity;
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if ( toolbar != null) {
            mToolbar = toolbar;
            toolbar.setTitle(mName);
            toolbar.setNavigationIcon(R.drawable.icon_easysense);
            activity.setSupportActionBar(toolbar);
            update(EasySense.getStatus());

        }
    }
    /**
     * In landscape the status is appended to the title and any subtitle set earlier is left as it
     * was.
     */
    public static void update(EasySense.ConnectionStatus connectionStatus) {
        String status = connectionStatus.getStatusString(mActivity.getBaseContext()) ;
        if (ViewHelper.isLandscape())
            mToolbar.setTitle(mName + " " + status);
        else {
            mToolbar.setTitle(mName);
            mToolbar.setSubtitle(status);
        }
    }
}
