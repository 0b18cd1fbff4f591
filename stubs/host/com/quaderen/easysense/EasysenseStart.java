/*
 * Host stand-in: starts the app's main Activity under Robolectric, which stands in for Android
 * here, and does what a user's taps would (menu items, the Connect popup's rows). Run as the
 * program's start, it optionally connects (-Dconnect=discover, or an address with
 * -Dcontroller=false for a viewer) and presses Play (-Dplay=true), runs the main looper as a device
 * would (-Drun.ms, default 3000), writes a PNG of the window (-Dpng, default target/easysense.png)
 * and prints the toolbar's title and subtitle, and the data on screen.
 */
package com.quaderen.easysense;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toolbar;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EasysenseStart {
    public static EasysenseActivity activity;

    public static EasysenseActivity start() throws InterruptedException {
        activity = Robolectric.buildActivity(EasysenseActivity.class).setup().get();
        run(300);
        return activity;
    }

    /** Runs the main looper for the given time, as the device's main thread would. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Tasks run in 20 ms batches here, whereas a device's main looper runs each message as
            // soon as it falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Picks an item of the options menu. */
    public static void menu(int id) throws InterruptedException {
        shadowOf(activity).clickMenuItem(id);
        run(300);
    }

    /** The popup on screen (the newest one shown), if any. */
    public static DialogFragment popup() {
        DialogFragment shown = null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing())
                shown = (DialogFragment) f;
        return shown;
    }

    /** Every view of a class under a view, in layout order. */
    public static <T extends View> ArrayList<T> find(View v, Class<T> type) {
        ArrayList<T> found = new ArrayList<T>();
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return found;
    }

    /** Every view of a class in the popup on screen. */
    public static <T extends View> ArrayList<T> findInPopup(Class<T> type) {
        return find(popup().getDialog().getWindow().getDecorView(), type);
    }

    /** Taps the Connect popup's row for the named logger, or with null the first one discovered. */
    public static boolean tapLogger(String name) {
        for (PopupConnect.LoggerView row : findInPopup(PopupConnect.LoggerView.class)) {
            String rowName = row.mLogger.getName();
            if (name == null ? !rowName.equals("Enter address") : rowName.equals(name)) {
                row.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Connects as a user does in the Connect popup: "discover" taps the first logger found, an
     * address goes through the "Enter address" row (port 8000 as controller, 9000 as viewer).
     */
    public static void connect(String target, boolean controller) throws InterruptedException {
        menu(R.id.action_connect);
        if (target.equals("discover")) {
            for (int i = 0; i < 100 && !tapLogger(null); i++)
                run(100);
            return;
        }
        tapLogger("Enter address");
        run(100);
        PopupConnect.LoggerFixedIpEntry entry = findInPopup(PopupConnect.LoggerFixedIpEntry.class).get(0);
        String[] parts = target.split("\\.");
        int i = 0;
        for (EditText part : find(entry, EditText.class))
            part.setText(parts[i++]);
        find(entry, CheckBox.class).get(0).setChecked(controller);
        entry.mConnect.performClick();
    }

    @Test
    public void runProgram() throws Exception {
        start();
        String target = System.getProperty("connect");
        if (target != null)
            connect(target, !"false".equals(System.getProperty("controller")));
        if (Boolean.getBoolean("play")) {
            run(5000);
            menu(R.id.action_play);
        }
        run(Long.getLong("run.ms", 3000));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/easysense.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        System.out.println("Subtitle: " + toolbar.getSubtitle());
        StringBuilder channels = new StringBuilder();
        for (int i = 0; i < Interface.getNumberOfChannels(); i++)
            channels.append(Interface.getChannelName(i)).append(' ').append(Interface.getChannel(i).getNoOfSamples()).append("; ");
        System.out.println("Channels: " + channels);
        System.out.println("File: " + Interface.getLoadedFilePath());
    }
}
