/*
 * Sets up and runs timing experiments against the inherited logger and checks the channels, raw
 * events, table text, saving and retrieval they produce. setUp opens New Recording, switches to
 * Timing and picks type, position and apparatus in the popup's spinners through choose. Tests then
 * fill the apparatus fields, press Done, and call run to play for a while and stop. Some tests
 * change logger.acceleration or logger.segments beforehand to alter what the gates report. Others
 * reopen the result from a file or from the logger, or go through Options, and expect the same
 * experiment and values back.
 */
package com.quaderen.easysense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.logger.StandInLogger;

@RunWith(RobolectricTestRunner.class)
public class TimingTest extends ConnectedToStandIn {

    /** Picks a spinner's entry by its text, as a user's choice does. */
    static void choose(Spinner spinner, String entry) throws Exception {
        // Entries are matched on their exact toString text, and the first match wins.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(entry)) {
                spinner.setSelection(i);
                // The selection listener is also called directly, with a null view, so the popup
                // reacts to the choice before the 300 ms wait.
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
                EasysenseStart.run(300);
                return;
            }
        // An entry that is not offered fails the test with its name.
        throw new AssertionError("No " + entry);
    }

    /** New recording, Timing, then the experiment chosen on the Experiment tab. */
    static void setUp(String type, String where, String apparatus) throws Exception {
        EasysenseStart.menu(R.id.action_new_recording);
        AppDriver.tick(EasysenseStart.activity.getString(R.string.HOME_TIMING_BTN));
        EasysenseStart.run(300);
        AppDriver.tapRow(EasysenseStart.activity.getString(R.string.POP_TMG_NEW_TYPE));
        EasysenseStart.run(500);
        ArrayList<Spinner> spinners = EasysenseStart.findInPopup(Spinner.class);
        choose(spinners.get(0), type);
        // Later spinners are looked up again after the previous choice has run, not taken from the
        // list fetched above.
        choose(EasysenseStart.findInPopup(Spinner.class).get(1), where);
        // A null apparatus skips the third spinner, as the Raw time setup does.
        if (apparatus != null)
            choose(EasysenseStart.findInPopup(Spinner.class).get(2), apparatus);
    }

    /** Play, let the stand-in's card pass the gates for a while, then Stop. */
    static void run(long millis) throws Exception {
        EasysenseStart.menu(R.id.action_play);
        EasysenseStart.run(millis);
        EasysenseStart.menu(R.id.action_stop);
        // Stopping is polled for up to 5000 ms, then 800 ms more run before results are read.
        assertTrue(AppDriver.waitFor(() -> EasySense.getRecordStatus() == EasySense.RecordingStatus.rNotRecording, 5000));
        EasysenseStart.run(800);
    }

    static void speedAtA() throws Exception {
        setUp("Speed", "at A", "Single interrupt card");
        // The first field gets 0.1, the card length in metres that the speed checks below rely on.
        EasysenseStart.findInPopup(EditText.class).get(0).setText("0.1");
        AppDriver.button("Done");
        EasysenseStart.run(500);
        run(3000);
    }

    @Test
    public void speedAtAWithACardFromGateEvents() throws Exception {
        speedAtA();
        assertEquals(Timing.TimingExperimentType.Speed_atA_SInt, Interface.getTimingExperimentType());
        assertEquals("Speed at A", Interface.getChannelName(0));
        // Three seconds of running gives two speed readings.
        assertEquals(2, Interface.getChannel(0).getNoOfSamples());
        // The stand-in's 0.1 m card passes at 0.5 m/s
        assertEquals(0.5f, Interface.getChannel(0).getSample(0), 0.01f);
        ArrayList<String> table = AppDriver.texts(EasysenseStart.activity.findViewById(R.id.tableContainer));
        // The table shows the speed with five decimals.
        assertTrue(table.toString(), table.contains("0.50000"));
    }

    @Test
    public void accelerationFromAToB() throws Exception {
        // Set before setup so the logger's gate timings follow a 0.5 acceleration, which the first
        // sample must reproduce within 0.03.
        logger.acceleration = 0.5;
        setUp("Acceleration", "from A to B", "Single interrupt card");
        EasysenseStart.findInPopup(EditText.class).get(0).setText("0.1");
        AppDriver.button("Done");
        EasysenseStart.run(500);
        run(2500);
        assertEquals("Acceleration A to B", Interface.getChannelName(0));
        assertEquals(0.5f, Interface.getChannel(0).getSample(0), 0.03f);
    }

    @Test
    public void picketFenceSpeedFromEachPicket() throws Exception {
        // Set before setup so the logger reports these segments as the card passes; the first text
        // field gets 0.05.
        logger.segments = new double[][] {{0, 0.025}, {0.05, 0.025}, {0.1, 0.025}, {0.15, 0.025}};
        setUp("Speed", "at A", "Picket fence");
        EasysenseStart.findInPopup(EditText.class).get(0).setText("0.05");
        Spinner increment = EasysenseStart.findInPopup(Spinner.class).get(3);
        // The increment spinner must offer 1 as its first entry.
        assertEquals("1", increment.getItemAtPosition(0).toString());
        AppDriver.button("Done");
        EasysenseStart.run(500);
        run(2000);
        // At least three readings are expected, and the second must be about 0.5 m/s.
        assertTrue(Interface.getChannel(0).getNoOfSamples() >= 3);
        assertEquals(0.5f, Interface.getChannel(0).getSample(1), 0.02f);
    }

    @Test
    public void showDataAsRecomputesWithoutDuplicates() throws Exception {
        speedAtA();
        // Shows the data as Time and then as Speed; after each change the totals must stay at 2,
        // so recomputing replaces the readings rather than adding copies.
        for (String as : new String[] {"Time", "Speed"}) {
            EasysenseStart.menu(R.id.action_options);
            for (PopupOptions.TimingOptionShowDataAs row : EasysenseStart.findInPopup(PopupOptions.TimingOptionShowDataAs.class))
                row.mCompoundItem.performClick();
            EasysenseStart.run(500);
            choose(EasysenseStart.findInPopup(Spinner.class).get(0), as);
            choose(EasysenseStart.findInPopup(Spinner.class).get(1), "at A");
            AppDriver.button("Done");
            EasysenseStart.run(500);
            assertEquals(2, Interface.getNumberOfSamples());
            assertEquals(2, Interface.getChannel(0).getNoOfSamples());
        }
        assertEquals(0.5f, Interface.getChannel(0).getSample(1), 0.01f);
    }

    @Test
    public void savedTimingRecordingOpensAsTheSameExperiment() throws Exception {
        speedAtA();
        // Takes the name of the file just saved, then clears the channels so the values below can
        // only come from reopening it.
        String saved = new java.io.File(Interface.getLoadedFilePath()).getName();
        Interface.clearAllChannels();
        FileTest.open(saved);
        // The saved file must restore the experiment type and both speed readings.
        assertEquals(Timing.TimingExperimentType.Speed_atA_SInt, Interface.getTimingExperimentType());
        assertEquals(2, Interface.getChannel(0).getNoOfSamples());
        assertEquals(0.5f, Interface.getChannel(0).getSample(1), 0.01f);
    }

    @Test
    public void rawEventsWithTheDisplayTabShown() throws Exception {
        setUp("Raw time", "at A", null);
        // Clicking the Display tab before Done checks that Done still applies the chosen
        // experiment from that tab.
        for (TabbingView.TabButton tab : EasysenseStart.findInPopup(TabbingView.TabButton.class))
            if (tab.getText().toString().equals("Display"))
                tab.performClick();
        EasysenseStart.run(300);
        AppDriver.button("Done");
        EasysenseStart.run(500);
        assertEquals(Timing.TimingExperimentType.Raw_atA, Interface.getTimingExperimentType());
        run(1500);
        // A reading for each edge the gates saw: the card's front and back at A, then at B
        assertEquals(4, Interface.getRawTimingData().size());
        assertEquals(4, Interface.getChannel(0).getNoOfSamples());
    }

    @Test
    public void columnChoicesAreEditedApartAndCoverEveryColumn() throws Exception {
        // Choices that an earlier experiment left: too few for this one's columns
        Interface.setTimingExperimentType(Timing.TimingExperimentType.Speed_atA_SInt);
        // A one-element array cannot cover every column of this experiment; toggling the last
        // column switch must not fail.
        Interface.setTimingChannelChoices(new boolean[1]);
        EasysenseStart.menu(R.id.action_new_recording);
        AppDriver.tick(EasysenseStart.activity.getString(R.string.HOME_TIMING_BTN));
        EasysenseStart.run(300);
        AppDriver.tapRow(EasysenseStart.activity.getString(R.string.POP_TMG_NEW_TYPE));
        EasysenseStart.run(500);
        for (TabbingView.TabButton tab : EasysenseStart.findInPopup(TabbingView.TabButton.class))
            if (tab.getText().toString().equals("Columns"))
                tab.performClick();
        EasysenseStart.run(300);
        ArrayList<android.widget.Switch> switches = EasysenseStart.findInPopup(android.widget.Switch.class);
        switches.get(switches.size() - 1).performClick();
        EasysenseStart.popup().dismiss();
        EasysenseStart.run(300);

        // A type chosen, then left without Done: what Interface holds stays as it was
        Interface.setTimingChannelChoices(new boolean[16]);
        setUp("Speed", "at A", "Single interrupt card");
        // The 16 all-false choices must be unchanged after choosing a type without pressing Done.
        assertTrue(java.util.Arrays.equals(new boolean[16], Interface.getTimingChannelChoices()));
    }

    @Test
    public void backToTheMainPageKeepsTheExperiment() throws Exception {
        setUp("Speed", "at A", "Single interrupt card");
        // Back returns to the popup's main page, and Done there must still apply the Speed at A
        // choice.
        AppDriver.button("Back");
        EasysenseStart.run(500);
        AppDriver.button("Done");
        EasysenseStart.run(500);
        assertEquals(Timing.TimingExperimentType.Speed_atA_SInt, Interface.getTimingExperimentType());
    }

    @Test
    public void pulleyShowsItsViewWithMassesAndNoKeyboard() throws Exception {
        setUp("Momentum and KE", "at A", "Pulley");
        ArrayList<ApparatusPulleyView> pulley = EasysenseStart.findInPopup(ApparatusPulleyView.class);
        assertEquals(1, pulley.size());
        // The pulley view shows the field for mass A.
        assertEquals(android.view.View.VISIBLE, pulley.get(0).mMassA.getVisibility());
        // Showing the pulley must not bring up the soft keyboard.
        assertTrue(!org.robolectric.Shadows.shadowOf((android.view.inputmethod.InputMethodManager)
                EasysenseStart.activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void retrievedTimingRecordShowsItsGateEvents() throws Exception {
        speedAtA();
        Interface.clearAllChannels();
        EasysenseStart.menu(R.id.action_retrieve);
        EasysenseStart.run(500);
        android.widget.ListView list = EasysenseStart.findInPopup(android.widget.ListView.class).get(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A retrieved timing record loads as Raw_atAorB; up to 15000 ms is allowed for its
        // channels to appear.
        assertTrue(AppDriver.waitFor(() -> Interface.getTimingExperimentType() == Timing.TimingExperimentType.Raw_atAorB
                && Interface.getNumberOfChannels() > 0, 15000));
        EasysenseStart.run(500);
        // A reading for each edge the gates saw
        int events = logger.records.get(0).events.size();
        // Raw data and channel 0 must both hold as many readings as the first logger record has
        // events.
        assertEquals(events, Interface.getRawTimingData().size());
        assertEquals(events, Interface.getChannel(0).getNoOfSamples());
    }
}
