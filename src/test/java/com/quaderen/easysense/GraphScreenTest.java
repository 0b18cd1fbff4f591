/*
 * Checks the graph screen's tap regions, popups, tools, zoom and pan, table and sensor strip;
 * before each test FileTest's five-reading cart.ssl is opened through the Open popup. Taps go
 * through AppDriver.touch at fractions of the plot's size, and the edge a tap lands on decides
 * which popup opens. Pinch hands fixed finger spans to the plot's touch listener, which the zoom
 * test calls directly. Results are read back through Interface, GraphCursors and ZoomAndScroll
 * rather than from drawn pixels.
 */
package com.quaderen.easysense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ScaleGestureDetector;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GraphScreenTest {

    /**
     * Every test starts with the same file loaded, two channels of five readings each.
     */
    @Before
    public void openFile() throws Exception {
        EasysenseStart.start();
        FileTest.writeSample("cart.ssl");
        FileTest.open("cart.ssl");
    }

    /** The time column of the table, row by row. */
    static ArrayList<String> timeColumn() {
        ArrayList<String> times = new ArrayList<String>();
        // Each table row's first text is its time cell, so the list runs top to bottom of the time
        // column.
        for (TableListFragment.DataTableRowView row : EasysenseStart.find(
                EasysenseStart.activity.findViewById(R.id.tableContainer), TableListFragment.DataTableRowView.class))
            times.add(AppDriver.texts(row).get(0));
        return times;
    }

    static void tick(String label) throws Exception {
        for (CheckBox box : EasysenseStart.findInPopup(CheckBox.class))
            if (box.getText().toString().startsWith(label)) {
                box.performClick();
                EasysenseStart.run(300);
                return;
            }
        throw new AssertionError("No " + label);
    }

    @Test
    public void tapBelowThePlotChoosesTheXAxisForGraphAndTable() throws Exception {
        // Interval 300000000 puts readings 30 s apart, so the fourth row (index 3) is at 3 × 30 =
        // 90 s.
        FileTest.write("slow.ssl", FileTest.HEADERS.replace("Interval=5000000", "Interval=300000000")
                + "AD=1.5,2.25\nAD=1.75,2.5\nAD=2.0,2.75\nAD=2.25,3.0\nAD=2.5,3.25\n");
        FileTest.open("slow.ssl");
        // y = 0.995 is at the very bottom edge, below the plotted area, where a tap opens the
        // x-axis popup.
        AppDriver.touch(0.5f, 0.995f);
        EasysenseStart.run(500);
        assertTrue(EasysenseStart.popup() instanceof PopupXaxis);
        tick("Seconds");
        // Ticking Seconds must set the x-axis scale to xSeconds.
        assertEquals(xAxisScale.xSeconds, xAxisScale.getXaxisScale());
        assertEquals("90", timeColumn().get(3));
        tick("Reading");
        // With Reading the column counts readings from 1, so the row at index 3 shows 4.
        assertEquals("4", timeColumn().get(3));
    }

    @Test
    public void tapLeftOfThePlotPicksTheYAxisChannelAndHidesOthers() throws Exception {
        // x = 0.002 lands on the left edge, beside the plot, where a tap opens the sensors popup.
        AppDriver.touch(0.002f, 0.5f);
        EasysenseStart.run(500);
        assertTrue(EasysenseStart.popup() instanceof PopupSensors);
        assertEquals(null, Interface.getProgressTitle());
        // After the second checkbox and the first switch are clicked, channel 1 must be the
        // selected channel and channel 0 must no longer be displayed.
        EasysenseStart.findInPopup(CheckBox.class).get(1).performClick();
        EasysenseStart.findInPopup(Switch.class).get(0).performClick();
        EasysenseStart.run(300);
        assertEquals(1, Interface.getSelectedChannel());
        assertFalse(Interface.isChannelDisplayed(0));
        assertTrue(Interface.isChannelDisplayed(1));
    }

    @Test
    public void tapAboveThePlotEditsTheTitle() throws Exception {
        // y = 0.002 lands on the top edge, above the plot, where a tap opens the title popup.
        AppDriver.touch(0.5f, 0.002f);
        EasysenseStart.run(500);
        assertTrue(EasysenseStart.popup() instanceof PopupTitle);
        EasysenseStart.findInPopup(EditText.class).get(0).setText("Ramp");
        AppDriver.button("Done");
        // Done applies the title at once; no looper time is run before the check.
        assertEquals("Ramp", Interface.getTitle());
    }

    @Test
    public void userScaleTakesTheRangeInEitherOrder() throws Exception {
        // Clicking the first sensor box in the strip opens the scale popup for that channel.
        EasysenseStart.find(EasysenseStart.activity.findViewById(R.id.sensorContainer), SensorView.class).get(0).performClick();
        EasysenseStart.run(500);
        assertTrue(EasysenseStart.popup() instanceof PopupSensorScale);
        PopupSensorScale.ScaleUser user = EasysenseStart.findInPopup(PopupSensorScale.ScaleUser.class).get(0);
        user.performClick();
        // Max is set below min here: the scale must still run from 0 at the bottom label to 20 at
        // the top.
        user.mMax.setText("0");
        user.mMin.setText("20");
        user.mDoneButton.performClick();
        EasysenseStart.run(300);
        VerticalLadder.GraphLabel[] labels = Interface.getChannelVerticalLabels(0).mDivisions;
        assertTrue(labels.length > 2);
        // Trailing zeros and the point are stripped before comparing, so a label of 20.0 or 20.00
        // compares as 20.
        assertEquals("0", labels[0].mLabel.replaceAll("\\.0*$", ""));
        assertEquals("20", labels[labels.length - 1].mLabel.replaceAll("\\.0*$", ""));

        // Equal values give no range: the scale stays as it was
        user.mMin.setText("4");
        user.mMax.setText("4");
        user.mDoneButton.performClick();
        EasysenseStart.run(300);
        labels = Interface.getChannelVerticalLabels(0).mDivisions;
        // The top label still reads 20, the range set before the equal values.
        assertEquals("20", labels[labels.length - 1].mLabel.replaceAll("\\.0*$", ""));

        // A range that starts and ends between ticks is labelled within itself
        for (String[] range : new String[][] {{"3", "47"}, {"-47", "-3"}}) {
            user.mMin.setText(range[0]);
            user.mMax.setText(range[1]);
            user.mDoneButton.performClick();
            EasysenseStart.run(300);
            // For 3..47 and its mirror -47..-3, every label's normalised position must lie between
            // 0 and 100.
            for (VerticalLadder.GraphLabel label : Interface.getChannelVerticalLabels(0).mDivisions)
                assertTrue(label.mLabel + " at " + label.mNormalisedPosition,
                        label.mNormalisedPosition >= 0 && label.mNormalisedPosition <= 100);
        }
    }

    /**
     * Opens Tools, ticks the named tool, closes the popup and gives the tool 500 ms to appear.
     */
    static void tool(String name) throws Exception {
        EasysenseStart.menu(R.id.action_tools);
        tick(name);
        EasysenseStart.popup().dismiss();
        EasysenseStart.run(500);
    }

    @Test
    public void gradientCursorsCannotShareASample() throws Exception {
        // 21 readings replace the usual five: Force runs 0 to 10 in steps of 0.5 and Voltage 0 to
        // 5 in steps of 0.25.
        StringBuilder rows = new StringBuilder(FileTest.HEADERS.replace("Continuous,5", "Continuous,21"));
        for (int i = 0; i < 21; i++)
            rows.append("AD=").append(i * 0.5f).append(',').append(i * 0.25f).append('\n');
        FileTest.write("long.ssl", rows.toString());
        FileTest.open("long.ssl");
        tool("Gradient");
        GraphCursor a = GraphCursors.getLeftCursor(), b = GraphCursors.getRightCursor();
        assertNotEquals(a.getSampleNumber(), b.getSampleNumber());
        // Drags the right cursor onto the left cursor's sample.
        GraphCursors.penDown(b.getSampleNumber());
        GraphCursors.penMove(a.getSampleNumber());
        GraphCursors.penUp();
        // updateTool applies the drag; the two cursors must still sit on different samples and the
        // latest reading must be finite.
        AppDriver.plot().updateTool();
        assertNotEquals(a.getSampleNumber(), b.getSampleNumber());
        assertTrue(Float.isFinite(Interface.getChannel(0).getLatestReading()));
    }

    @Test
    public void statisticsSettles() throws Exception {
        EasysenseStart.menu(R.id.action_tools);
        for (CheckBox box : EasysenseStart.findInPopup(CheckBox.class))
            if (box.getText().toString().equals("Statistics"))
                box.performClick();
        // The main thread runs out of work once the statistics are shown
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs queued tasks one at a time, at most 1000, so a task that kept posting more work
        // would leave the looper busy and fail the check.
        for (int i = 0; i < 1000 && !looper.isIdle(); i++)
            looper.runOneTask();
        // The mean string must end with the population spread of 1.5, 1.75, 2.0, 2.25, 2.5:
        // squared gaps from 2.0 sum to 0.625, over 5 gives 0.125, and its root 0.354 shows as
        // 0.35.
        assertTrue(looper.isIdle());
        // Force ranges from -10: the spread of 1.5 .. 2.5 is the same from any start
        assertTrue(Interface.getChannel(0).getMeanString(), Interface.getChannel(0).getMeanString().endsWith("SD = 0.35"));
    }

    @Test
    public void valuesShowTheReadingAtTheCursor() throws Exception {
        tool("Values");
        // The Values tool places the left cursor; its sample number picks the reading to compare.
        int at = GraphCursors.getLeftCursor().getSampleNumber();
        SensorView box = EasysenseStart.find(EasysenseStart.activity.findViewById(R.id.sensorContainer), SensorView.class).get(0);
        EasysenseStart.run(600);
        // The box's text is parsed back to a number and compared within 0.01, since the shown
        // value is rounded.
        assertEquals(Interface.getChannel(0).getSample(at), Float.parseFloat(box.mValue.getText().toString()), 0.01f);
    }

    @Test
    public void optionsListPlotPoints() throws Exception {
        EasysenseStart.menu(R.id.action_options);
        PopupOptions.PlotPoints points = EasysenseStart.findInPopup(PopupOptions.PlotPoints.class).get(0);
        // Each click of the switch toggles the draw-points setting, on and then off again.
        points.mSwitch.performClick();
        assertTrue(EasySense.isDrawPoints());
        points.mSwitch.performClick();
        assertFalse(EasySense.isDrawPoints());
    }

    @Test
    public void aboutShowsNetworkLoggerAndVersion() throws Exception {
        EasysenseStart.menu(R.id.action_about);
        // Collects every text in the About dialog's window.
        ArrayList<String> rows = AppDriver.texts(EasysenseStart.popup().getDialog().getWindow().getDecorView());
        assertTrue(rows.toString(), rows.contains(EasySense.getVersion()));
        // No logger is connected in these tests, so the not-connected string must appear beside
        // the version.
        assertTrue(rows.toString(), rows.contains(EasysenseStart.activity.getString(R.string.BTN_NOT_CONNECTED)));
    }

    /** A pinch whose fingers' spans the test sets. */
    static class Pinch extends ScaleGestureDetector {
        /**
         * Returned for both X and Y, so the pinch spreads equally in both directions.
         */
        float mSpan;

        Pinch(float span) {
            // No listener is given because the test passes each Pinch to the plot's touch listener
            // itself.
            super(EasysenseStart.activity, null);
            mSpan = span;
        }

        @Override
        public float getCurrentSpanX() {
            return mSpan;
        }

        @Override
        public float getCurrentSpanY() {
            return mSpan;
        }
    }

    @Test
    public void pinchZoomsToItsLimitDragPansAndDoubleTapResets() throws Exception {
        GraphGraphView.CompoundLineGraphView.GraphTouchListener touch = AppDriver.plotTouch();
        AppDriver.touch(0.5f, 0.5f);
        // A pinch from 100 to 100000 is a thousand-fold zoom; the horizontal span must stop at 1
        // or more, and the vertical one at the maximum span over mMaxZoomY, allowing 1%.
        touch.onScaleBegin(new Pinch(100));
        touch.onScale(new Pinch(100000));
        assertTrue(ZoomAndScroll.getCurrentHorizontalSpan() >= 1);
        assertTrue(ZoomAndScroll.getCurrentVerticalSpan() >= ZoomAndScroll.getMaxVerticalSpan() / ZoomAndScroll.mMaxZoomY * 0.99f);

        touch.onScaleBegin(new Pinch(100));
        // Doubling the span from 100 to 200 zooms in a little, leaving room to pan.
        touch.onScale(new Pinch(200));
        float span = ZoomAndScroll.getCurrentVerticalSpan(), start = ZoomAndScroll.getStartY();
        // A drag of the plot's full height moves the view by one whole span
        touch.onScroll(null, null, 0, -AppDriver.plot().getHeight());
        // A scroll of minus the plot's height must raise StartY by one whole vertical span, within
        // 1%.
        assertEquals(start + span, ZoomAndScroll.getStartY(), span * 0.01f);

        // A double tap resets the vertical span to its maximum.
        touch.onDoubleTap(null);
        assertEquals(ZoomAndScroll.getMaxVerticalSpan(), ZoomAndScroll.getCurrentVerticalSpan(), 0.001f);
    }

    @Test
    public void tappingATableRowSelectsItsPoint() throws Exception {
        tool("Values");
        TableListFragment.DataTableRowView row = EasysenseStart.find(
                EasysenseStart.activity.findViewById(R.id.tableContainer), TableListFragment.DataTableRowView.class).get(3);
        // Clicking the fourth table row, index 3, must select point 3.
        row.performClick();
        EasysenseStart.run(300);
        assertTrue(Interface.isSelectedPoint(3));
    }

    @Test
    public void sensorStripShowsItsBoxesAfterTheScreenIsRebuilt() throws Exception {
        // Builds a second activity with no saved state, so its onCreate adds the graph, sensor and
        // table fragments afresh.
        ActivityController<EasysenseActivity> controller = Robolectric.buildActivity(EasysenseActivity.class).setup();
        EasysenseStart.activity = controller.get();
        EasysenseStart.run(500);
        // Counted once this screen is up; after recreating, the count must be the same.
        int observers = Interface.getInstance().countObservers();
        // recreate passes saved state to onCreate, so no fragments are added and the restored ones
        // are used instead.
        EasysenseStart.activity = controller.recreate().get();
        EasysenseStart.run(500);
        ArrayList<String> strip = AppDriver.texts(EasysenseStart.activity.findViewById(R.id.sensorContainer));
        // The restored strip must show both channel names from the loaded file.
        assertTrue(strip.toString(), strip.contains("Force") && strip.contains("Voltage"));
        // The old screen's views no longer hear from Interface
        assertEquals(observers, Interface.getInstance().countObservers());

        // The same strip builds its view again, as when it comes back from being detached
        android.app.FragmentManager fm = EasysenseStart.activity.getFragmentManager();
        android.app.Fragment sensors = fm.findFragmentByTag(SensorHorizontalScrollFragment.getOurTag());
        // commitNow runs each step at once, so the fragment is fully detached and then attached
        // again before its view is checked.
        fm.beginTransaction().detach(sensors).commitNow();
        fm.beginTransaction().attach(sensors).commitNow();
        EasysenseStart.run(500);
        // The rebuilt view must hold exactly two SensorView boxes, one per channel.
        assertEquals(2, EasysenseStart.find(sensors.getView(), SensorView.class).size());
    }

    @Test
    public void latestValuesOfALongRecordingAreItsLastReadings() throws Exception {
        // Readings 750 s apart: the last one is 3000 s in
        FileTest.write("long.ssl", FileTest.HEADERS.replace("Interval=5000000", "Interval=7500000000")
                + "AD=1.5,2.25\nAD=1.75,2.5\nAD=2.0,2.75\nAD=2.25,3.0\nAD=2.5,3.25\n");
        FileTest.open("long.ssl");
        // With the latest values taken from the last reading, the latest Force value must be the
        // fifth reading, 2.5.
        Interface.setLatestValuesFromLastReading(true);
        assertEquals(2.5f, Interface.getChannel(0).getLatestReading(), 0.001f);
    }
}
