package com.quaderen.easysense;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.logger.StandInLogger;

/** What the tests read off the screen, beside the user's actions in EasysenseStart. */
class AppDriver {

    /** Runs the main looper until the condition holds, for at most the given time. */
    static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any looper run, so one that already holds returns at
        // once.
        while (!condition.call()) {
            // The time limit is checked only between 50 ms runs, so a wait can overrun it by up to
            // one run.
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
    static void tapRow(String label) {
        for (PopupNewRecording.RecordProperty row : EasysenseStart.findInPopup(PopupNewRecording.RecordProperty.class))
            if (row.mLabel.equals(label)) {
                row.mCompoundItem.performClick();
                return;
            }
        throw new AssertionError("No row " + label);
    }

    static void tick(String label) {
        for (CheckBox box : EasysenseStart.findInPopup(CheckBox.class))
            if (box.getText().toString().equals(label)) {
                box.performClick();
                return;
            }
        throw new AssertionError("No checkbox " + label);
    }

    /** Turns a picker to the first entry that holds the given text, as a user's swipe does. */
    static void pick(NumberPicker picker, String entry) {
        String[] shown = picker.getDisplayedValues();
        int value = 0;
        // An entry matches if it equals the text once trimmed, or holds it in parentheses.
        while (value < shown.length && !shown[value].trim().equals(entry) && !shown[value].contains("(" + entry + ")"))
            value++;
        assertTrue(entry + " in " + Arrays.toString(shown), value < shown.length);
        // Displayed values are indexed from 0 but picker values start at the minimum: with a
        // minimum of 1, index 2 is value 3.
        value += picker.getMinValue();
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not call the change listener, so it is called here as a swipe
        // would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    static void button(String text) {
        for (Button b : EasysenseStart.findInPopup(Button.class))
            if (b.getText().toString().equals(text) && b.isShown()) {
                b.performClick();
                return;
            }
        throw new AssertionError("No button " + text);
    }

    /** The graph's plot view. */
    static GraphGraphView.CompoundLineGraphView plot() {
        return EasysenseStart.find(EasysenseStart.activity.findViewById(R.id.graphContainer),
                GraphGraphView.CompoundLineGraphView.class).get(0);
    }

    /** The plot's touch handler. */
    static GraphGraphView.CompoundLineGraphView.GraphTouchListener plotTouch() {
        return (GraphGraphView.CompoundLineGraphView.GraphTouchListener) org.robolectric.Shadows.shadowOf(plot()).getOnTouchListener();
    }

    /** A tap on the plot at a point given as fractions of its width and height. */
    static void touch(float x, float y) {
        GraphGraphView.CompoundLineGraphView plot = plot();
        // The plot finds its regions while it draws, as it does on a device's screen
        plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point make a tap, not a drag.
        plot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, plot.getWidth() * x, plot.getHeight() * y, 0));
        plot.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, plot.getWidth() * x, plot.getHeight() * y, 0));
    }

    /** Starts the app and makes it, through the address row, the controller of a stand-in logger. */
    static StandInLogger connect(StandInLogger standIn) throws Exception {
        standIn.start();
        EasysenseStart.start();
        EasysenseStart.connect("127.0.0.1", true);
        // The address row has 15 s to make the app controller before the test fails.
        assertTrue(waitFor(() -> EasySense.getStatus() == EasySense.ConnectionStatus.sConnectedAsController, 15000));
        EasysenseStart.run(500);
        return standIn;
    }

    /** New recording: Manual, at the given duration and sample rate, then Done. */
    static void manual(String unit, String duration, String rate) throws Exception {
        EasysenseStart.menu(R.id.action_new_recording);
        tick("Manual");
        EasysenseStart.run(200);
        tapRow("Sample rate");
        EasysenseStart.run(300);
        // In this popup picker 0 is the duration, 1 the unit and 2 the sample rate; the unit is
        // turned first.
        ArrayList<NumberPicker> pickers = EasysenseStart.findInPopup(NumberPicker.class);
        pick(pickers.get(1), unit);
        pick(pickers.get(0), duration);
        pick(pickers.get(2), rate);
        button("Back");
        EasysenseStart.run(300);
        button("Done");
        EasysenseStart.run(500);
    }

    /** Play, then wait until the recording has ended. */
    static void record() throws Exception {
        EasysenseStart.menu(R.id.action_play);
        // Waiting for the start first matters: before Play takes effect the status is already
        // rNotRecording, and the second wait would pass at once.
        assertTrue(waitFor(() -> EasySense.getRecordStatus() == EasySense.RecordingStatus.rRecording, 5000));
        assertTrue(waitFor(() -> EasySense.getRecordStatus() == EasySense.RecordingStatus.rNotRecording, 30000));
        EasysenseStart.run(1000);
    }
}
