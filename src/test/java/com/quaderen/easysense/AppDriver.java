package com.quaderen.easysense;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** What the tests read off the screen, beside the user's actions in EasysenseStart. */
class AppDriver {

    /** Runs the main looper until the condition holds, for at most the given time. */
    static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                return false;
            EasysenseStart.run(50);
        }
        return true;
    }

    /** The texts of every TextView under a view, in layout order. */
    static ArrayList<String> texts(View v) {
        ArrayList<String> found = new ArrayList<String>();
        for (TextView t : EasysenseStart.find(v, TextView.class))
            found.add(t.getText().toString());
        return found;
    }
}
