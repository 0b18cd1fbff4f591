/*
 * Retrieves recordings kept on a StandInLogger through the Retrieve popup and checks how they are
 * listed and loaded. Each test makes and connects its own logger through AppDriver.connect, and
 * stopLogger closes it after the test. Helpers read the popup's ListView and the text of each
 * PopupRetrieve.DataSetNameView row. Loading is asynchronous, so tests poll with AppDriver.waitFor
 * before asserting.
 */
package com.quaderen.easysense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.logger.StandInLogger;

@RunWith(RobolectricTestRunner.class)
public class RetrieveTest {
    /**
     * Assigned by each test; stopLogger closes it, so a test that left it null would fail in that
     * method.
     */
    StandInLogger logger;

    @After
    public void stopLogger() throws Exception {
        logger.close();
    }

    static ListView recordList() {
        return EasysenseStart.findInPopup(ListView.class).get(0);
    }

    static ArrayList<String> listed() {
        // Collects the shown dataset names in row order, so callers can compare them by position.
        ArrayList<String> names = new ArrayList<String>();
        for (PopupRetrieve.DataSetNameView row : EasysenseStart.findInPopup(PopupRetrieve.DataSetNameView.class))
            names.add(row.mText.getText().toString());
        return names;
    }

    @Test
    public void retrieveListsRecordingsAndLoadsTheOneTapped() throws Exception {
        logger = AppDriver.connect(new StandInLogger(8000, false));
        AppDriver.manual("seconds", "1", "100ms");
        AppDriver.record();
        // The 1000 ms pause separates the two recordings' start times, from which the listed names
        // are built.
        EasysenseStart.run(1000);
        AppDriver.record();
        // Clearing the samples means the later sample count can only come from the retrieved data.
        Interface.clearAllSamples();

        EasysenseStart.menu(R.id.action_retrieve);
        EasysenseStart.run(500);
        ArrayList<String> names = listed();
        assertEquals(2, names.size());
        // Names must match the file names derived from each record's start time, in the order the
        // logger holds them.
        assertEquals(EasySense.getFileNameFromCalendar(logger.records.get(0).start), names.get(0));
        assertEquals(EasySense.getFileNameFromCalendar(logger.records.get(1).start), names.get(1));

        // Counted before loading so that exactly one new file can be checked afterwards.
        File[] before = EasysenseStart.activity.getFilesDir().listFiles();
        ListView list = recordList();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Loading the first record is done when channel 0 holds its 11 samples (1 s at 100 ms); up
        // to 15000 ms is allowed.
        assertTrue(AppDriver.waitFor(() -> Interface.getNumberOfChannels() > 0 && Interface.getChannel(0).getNoOfSamples() == 11, 15000));
        EasysenseStart.run(1000);
        StandInLogger.Record first = logger.records.get(0);
        assertEquals("Temperature", Interface.getChannelName(0));
        assertEquals("Light", Interface.getChannelName(1));
        for (int i = 0; i < 11; i++)
            assertEquals(logger.sensors[1].value(first.samples.get(i)[1], 0), Interface.getChannel(1).getSample(i), 0.5);
        assertEquals(before.length + 1, EasysenseStart.activity.getFilesDir().listFiles().length);
    }

    @Test
    public void loggerWithNoRecordingsListsNothing() throws Exception {
        logger = AppDriver.connect(new StandInLogger(8000, false));
        EasysenseStart.menu(R.id.action_retrieve);
        EasysenseStart.run(500);
        assertTrue(EasysenseStart.popup() instanceof PopupRetrieve);
        // The Retrieve popup still opens, but with an empty list.
        assertEquals(0, recordList().getAdapter().getCount());
    }

    @Test
    public void shortRecordHeaderIsListedButNotLoaded() throws Exception {
        logger = AppDriver.connect(new StandInLogger(8000, false) {
            @Override
            public synchronized byte[] reply(byte[] payload, Sink sink) throws java.io.IOException {
                if (payload[0] == 'B' && payload[1] == 'H')
                    return new byte[] {'S', 'R', 1};
                if (payload[0] == 'B' && payload[1] == 'A')
                    return new byte[] {'S'};
                return super.reply(payload, sink);
            }
        });
        EasysenseStart.menu(R.id.action_retrieve);
        EasysenseStart.run(500);
        assertEquals(1, listed().size());
        ListView list = recordList();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The failed load must end in an AlertUser dialog and leave no samples loaded.
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertUser, 15000));
        assertEquals(0, Interface.getMaxActualNumberOfSamples());
    }
}
