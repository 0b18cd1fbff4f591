/*
 * Drives the app through its recording flows under Robolectric, using the logger field inherited
 * from ConnectedToStandIn, and checks what reaches the Interface channels, the table view and the
 * saved .ssl files. Each test goes through the New Recording or Options popups and then records or
 * plays and stops. Channel samples are compared with the records and sensor conversions that
 * StandInLogger keeps. Pauses through EasysenseStart.run come before the next popup lookup, and
 * recording status is polled through EasySense.getRecordStatus.
 */
package com.quaderen.easysense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.logger.StandInLogger;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends ConnectedToStandIn {

    static File[] savedFiles() {
        // Only names ending in .ssl count, so other files in the app's files directory do not
        // change the counts the tests assert.
        return EasysenseStart.activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".ssl"));
    }

    @Test
    public void manualRecordingOfOneSensorFillsGraphTableAndFile() throws Exception {
        EasysenseStart.menu(R.id.action_new_recording);
        AppDriver.tick("Manual");
        EasysenseStart.run(200);
        // The Sample rate row opens a popup with three NumberPickers, found by position below.
        AppDriver.tapRow("Sample rate");
        EasysenseStart.run(300);
        ArrayList<NumberPicker> pickers = EasysenseStart.findInPopup(NumberPicker.class);
        // Picker 1 takes the unit, picker 0 the count and picker 2 the interval, giving a 2-second
        // recording sampled every 100 ms.
        AppDriver.pick(pickers.get(1), "seconds");
        AppDriver.pick(pickers.get(0), "2");
        AppDriver.pick(pickers.get(2), "100ms");
        AppDriver.button("Back");
        EasysenseStart.run(300);
        AppDriver.tapRow("Sensors on: ");
        EasysenseStart.run(300);
        // Clicking the second switch changes which sensors are on; the popup text then reads
        // "Sensors on: 1" and channel 1 records nothing.
        Switch light = EasysenseStart.findInPopup(Switch.class).get(1);
        light.performClick();
        AppDriver.button("Back");
        EasysenseStart.run(300);
        assertTrue(AppDriver.texts(EasysenseStart.popup().getDialog().getWindow().getDecorView()).contains("Sensors on: 1"));
        AppDriver.button("Done");
        EasysenseStart.run(500);
        AppDriver.record();

        // The newest record in the logger is the one this recording streamed.
        StandInLogger.Record streamed = logger.records.get(logger.records.size() - 1);
        ChannelInfo temperature = Interface.getChannel(0);
        // 2 s at 100 ms is 20 intervals, plus the sample at time zero, so 21 samples.
        assertEquals(21, temperature.getNoOfSamples());
        assertEquals(0, Interface.getChannel(1).getNoOfSamples());
        StandInLogger.Sensor sensor = logger.sensors[0];
        for (int i = 0; i < 21; i++) {
            // The stand-in's temperature swings between 13 and 87 C
            assertTrue(temperature.getSample(i) > 13 && temperature.getSample(i) < 87);
            // Each stored temperature must equal sensor 0's conversion of the matching raw
            // streamed value to within 0.05; the message names the index and how many samples were
            // streamed.
            assertEquals("sample " + i + " of " + streamed.samples.size(), sensor.value(streamed.samples.get(i)[0], 0), temperature.getSample(i), 0.05);
        }
        ListView table = EasysenseStart.activity.findViewById(R.id.mylist);
        // The table gets one row per sample, so 21 rows.
        assertEquals(21, table.getAdapter().getCount());
        assertEquals(1, savedFiles().length);
    }

    /** Takes snapshots by tapping the plot, then stops. */
    static void snapshots(int taps) throws Exception {
        // Each tap waits 500 ms and then touches the centre of the plot, given as fractions of its
        // size, to take one snapshot.
        for (int i = 0; i < taps; i++) {
            EasysenseStart.run(500);
            AppDriver.touch(0.5f, 0.5f);
        }
        EasysenseStart.run(500);
        EasysenseStart.menu(R.id.action_stop);
        // Stopping is polled for up to 5000 ms, and the assertion fails if the app still reports
        // it is recording.
        assertTrue(AppDriver.waitFor(() -> EasySense.getRecordStatus() == EasySense.RecordingStatus.rNotRecording, 5000));
    }

    @Test
    public void snapshotTapsAddReadingsAndPlayAgainAsksToAddOrStartAgain() throws Exception {
        EasysenseStart.menu(R.id.action_new_recording);
        // Ticks the option whose label is string POP_NEW_EXP_S3, the mode in which plot taps take
        // readings.
        AppDriver.tick(EasysenseStart.activity.getString(R.string.POP_NEW_EXP_S3));
        AppDriver.button("Done");
        EasysenseStart.run(500);
        EasysenseStart.menu(R.id.action_play);
        snapshots(2);
        // Two taps give two samples.
        assertEquals(2, Interface.getChannel(0).getNoOfSamples());

        EasysenseStart.menu(R.id.action_play);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // With snapshots already recorded, Play shows an AlertAddToSnapshot dialog before
        // recording again.
        assertTrue(ask instanceof AlertAddToSnapshot);
        // The positive button adds to the existing snapshots, so one more tap brings channel 0 to
        // 3 samples.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        snapshots(1);
        assertEquals(3, Interface.getChannel(0).getNoOfSamples());

        // This time the negative button is pressed: the old readings are dropped, so one tap
        // leaves exactly 1 sample.
        EasysenseStart.menu(R.id.action_play);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        snapshots(1);
        assertEquals(1, Interface.getChannel(0).getNoOfSamples());
    }

    @Test
    public void overlayKeepsPreviousRunAsExtraChannels() throws Exception {
        // One second at 100 ms gives 11 samples per channel.
        AppDriver.manual("seconds", "1", "100ms");
        AppDriver.record();
        int channels = Interface.getNumberOfChannels();
        EasysenseStart.menu(R.id.action_options);
        // Ticks the POP_OPTIONS_S3 option; after the second recording the first run's channels
        // remain, which is what the assertions below count.
        AppDriver.tick(EasysenseStart.activity.getString(R.string.POP_OPTIONS_S3));
        EasysenseStart.popup().dismiss();
        EasysenseStart.run(300);
        AppDriver.record();
        // The channel count doubles, and the first channel of each run, at index 0 and at index
        // channels, holds 11 samples.
        assertEquals(2 * channels, Interface.getNumberOfChannels());
        assertEquals(11, Interface.getChannel(0).getNoOfSamples());
        assertEquals(11, Interface.getChannel(channels).getNoOfSamples());
    }

    @Test
    public void fastLogIsRetrievedWhenTheLoggerSaysItIsDone() throws Exception {
        AppDriver.manual("milliseconds", "500", "10ms");
        AppDriver.record();
        StandInLogger.Record logged = logger.records.get(logger.records.size() - 1);
        // 500 ms at 10 ms intervals is 50 steps plus the one at zero, so 51 samples on both the
        // logger's side and the app's side.
        assertEquals(51, logged.samples.size());
        assertEquals(51, Interface.getChannel(0).getNoOfSamples());
        // Sample 7 of the light channel must match sensor 1's conversion of the raw logged value,
        // within 0.5.
        assertEquals(logger.sensors[1].value(logged.samples.get(7)[1], 0), Interface.getChannel(1).getSample(7), 0.5);
        assertEquals(1, savedFiles().length);
    }

    @Test
    public void stopBeforeTheEndKeepsWhatWasRecorded() throws Exception {
        // A full run would be 10 s at 100 ms, 101 samples; stopping after about 1.5 s must leave
        // fewer.
        AppDriver.manual("seconds", "10", "100ms");
        EasysenseStart.menu(R.id.action_play);
        EasysenseStart.run(1500);
        EasysenseStart.menu(R.id.action_stop);
        assertTrue(AppDriver.waitFor(() -> EasySense.getRecordStatus() == EasySense.RecordingStatus.rNotRecording, 5000));
        EasysenseStart.run(1000);
        int samples = Interface.getChannel(0).getNoOfSamples();
        // More than 5 shows samples arrived before the stop, and fewer than 101 shows the run was
        // cut short.
        assertTrue(samples > 5 && samples < 101);
        // The partial recording is still saved as one file.
        assertEquals(1, savedFiles().length);
    }

    @Test
    public void sensorRangeIsReadFromAndWrittenToTheLogger() throws Exception {
        EasysenseStart.menu(R.id.action_new_recording);
        AppDriver.tapRow("Sensors on: ");
        EasysenseStart.run(300);
        // The second ImageButton opens the range list for sensor 1, the light sensor.
        EasysenseStart.findInPopup(android.widget.ImageButton.class).get(1).performClick();
        EasysenseStart.run(500);
        ArrayList<android.widget.CheckBox> ranges = EasysenseStart.findInPopup(android.widget.CheckBox.class);
        // The two range labels come from what the logger reports for that sensor.
        assertEquals("0 to 1000 lux", ranges.get(0).getText().toString());
        assertEquals("0 to 100000 lux", ranges.get(1).getText().toString());
        ranges.get(1).performClick();
        AppDriver.button("Done");
        EasysenseStart.run(500);
        // Picking the second checkbox and pressing Done sets the logger's range index to 1 and
        // moves the channel's upper range to 100000.
        assertEquals(1, logger.sensors[1].range);
        assertEquals(100000f, Interface.getChannel(1).getRangeMax(), 1f);

        // Cancel (the Back key) leaves a range that was picked but not applied
        EasysenseStart.menu(R.id.action_new_recording);
        AppDriver.tapRow("Sensors on: ");
        EasysenseStart.run(300);
        EasysenseStart.findInPopup(android.widget.ImageButton.class).get(1).performClick();
        EasysenseStart.run(500);
        EasysenseStart.findInPopup(android.widget.CheckBox.class).get(0).performClick();
        // Cancelling the dialog must leave the range at index 1 and the maximum at 100000, even
        // though the first checkbox was clicked.
        EasysenseStart.popup().getDialog().cancel();
        EasysenseStart.run(500);
        assertEquals(1, logger.sensors[1].range);
        assertEquals(100000f, Interface.getChannel(1).getRangeMax(), 1f);
    }

    @Test
    public void testModeShowsLiveValuesWithoutRecording() throws Exception {
        EasysenseStart.menu(R.id.action_new_recording);
        // Clicking every ModeTest row in the popup starts test mode, which reports rRecording.
        for (PopupNewRecording.ModeTest row : EasysenseStart.findInPopup(PopupNewRecording.ModeTest.class))
            row.performClick();
        assertTrue(AppDriver.waitFor(() -> EasySense.getRecordStatus() == EasySense.RecordingStatus.rRecording, 5000));
        EasysenseStart.run(2000);
        SensorView box = EasysenseStart.find(EasysenseStart.activity.findViewById(R.id.sensorContainer), SensorView.class).get(0);
        // The sensor box's text must parse as a number inside the temperature swing.
        float shown = Float.parseFloat(box.mValue.getText().toString());
        assertTrue(shown > 13 && shown < 87);
        EasysenseStart.menu(R.id.action_stop);
        assertTrue(AppDriver.waitFor(() -> EasySense.getRecordStatus() == EasySense.RecordingStatus.rNotRecording, 5000));
        EasysenseStart.run(1000);
        // Test mode keeps no samples and writes no file, and it is turned off after Stop.
        assertEquals(0, Interface.getChannel(0).getNoOfSamples());
        assertEquals(0, savedFiles().length);
        assertTrue(!EasySense.inTestMode());
    }
}
