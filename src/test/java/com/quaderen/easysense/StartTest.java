/*
 * Checks the app's first screen and its handling of a crash on a background thread. The first test
 * starts the activity, checks that the graph, sensor-scroll and table fragments have views, that
 * the toolbar shows the not-connected subtitle with Connect and Open visible, and that Open shows
 * PopupFileOpen. The second throws from a plain thread and reads the next started intent to find
 * an email chooser carrying the crash report.
 */
package com.quaderen.easysense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsToGraphScreenNotConnectedWithConnectAndOpen() throws Exception {
        EasysenseActivity activity = EasysenseStart.start();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(GraphFragment.getOurTag()).getView());
        assertNotNull(activity.getFragmentManager().findFragmentByTag(SensorHorizontalScrollFragment.getOurTag()).getView());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("fTable").getView());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The subtitle is trimmed, so surrounding whitespace does not affect the comparison.
        assertEquals(activity.getString(R.string.BTN_NOT_CONNECTED), toolbar.getSubtitle().toString().trim());
        assertTrue(toolbar.getMenu().findItem(R.id.action_connect).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_open).isVisible());

        // Open must show a PopupFileOpen whose dialog is showing.
        EasysenseStart.menu(R.id.action_open);
        assertTrue(EasysenseStart.popup() instanceof PopupFileOpen);
        assertTrue(EasysenseStart.popup().getDialog().isShowing());
    }

    @Test
    public void crashOnWorkerThreadOffersReportByEmail() throws Exception {
        EasysenseStart.start();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("worker failed");
            }
        });
        worker.start();
        // join makes sure the thread has died, and its uncaught exception been handled, before the
        // started intents are read.
        worker.join();
        // The report is expected as an ACTION_SEND intent wrapped in an ACTION_CHOOSER.
        Intent chooser = shadowOf(EasysenseStart.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        String report = email.getStringExtra(Intent.EXTRA_TEXT);
        // The report is also the assertion message, so a failure prints it; it must hold the
        // exception's class and message and the app version.
        assertTrue(report, report.contains("java.lang.IllegalStateException: worker failed"));
        assertTrue(report, report.contains(EasySense.getVersion()));
    }
}
