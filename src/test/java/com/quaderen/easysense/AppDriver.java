package com.quaderen.easysense;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.robolectric.Robolectric;

import standin.host.EasysenseStart;

/** Drives the app as a user would: starts it, runs its main looper, picks menu items. */
class AppDriver {
    static EasysenseActivity activity;

    static EasysenseActivity start() throws InterruptedException {
        activity = Robolectric.buildActivity(EasysenseActivity.class).setup().get();
        idle(300);
        return activity;
    }

    static void idle(long millis) throws InterruptedException {
        EasysenseStart.run(millis);
    }

    static void menu(int id) throws InterruptedException {
        shadowOf(activity).clickMenuItem(id);
        idle(300);
    }

    static DialogFragment popup() {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
    }

    /** The texts of every TextView under a view, in layout order. */
    static ArrayList<String> texts(View v) {
        ArrayList<String> found = new ArrayList<String>();
        if (v instanceof TextView)
            found.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return found;
    }
}
