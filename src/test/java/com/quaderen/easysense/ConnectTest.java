/*
 * Checks connecting to a network logger three ways: tapping a logger that discovery has listed,
 * typing its address when the link splits every chunk of bytes in two, and typing an address where
 * nothing answers. A further test checks that a failed lookup in the logger list still lets
 * another thread count it. copyInSegments and daemon relay bytes between sockets for the
 * split-link test. The logger and link fields are shared by the tests and closed by stopLogger
 * after each one.
 */
package com.quaderen.easysense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.logger.StandInLogger;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Left null by tests that start no logger; stopLogger checks before closing.
     */
    StandInLogger logger;
    /**
     * The relay's listening socket, used only by the split-link test.
     */
    ServerSocket link;

    @After
    public void stopLogger() throws Exception {
        if (logger != null)
            logger.close();
        if (link != null)
            link.close();
    }

    /** Copies one way, each chunk in two writes a moment apart, as segments of a slow network. */
    static void copyInSegments(Socket from, Socket to) {
        daemon(new Runnable() {
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    // read returns -1 at end of stream, which ends the loop; a chunk of n bytes
                    // goes out as n / 2 then n - n / 2, so 5 bytes go as 2 then 3.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n / 2);
                        out.flush();
                        // The 30 ms pause lets the first half arrive on its own, so the receiver
                        // sees one chunk spread across two reads.
                        Thread.sleep(30);
                        out.write(buffer, n / 2, n - n / 2);
                        out.flush();
                    }
                } catch (IOException | InterruptedException e) {
                    // either side has gone
                }
            }
        });
    }

    /**
     * Daemon threads don't hold the test process open while a relay is still blocked in accept or
     * read.
     */
    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void tappingDiscoveredLoggerMakesAppItsControllerWithItsSensors() throws Exception {
        // The logger listens on port 8000, where the app's connection goes.
        logger = new StandInLogger(8000, true).start();
        EasysenseStart.start();
        EasysenseStart.menu(R.id.action_connect);
        // What discovery adds when the logger answers DHG0 with DHG1
        Loggers.addLoggerAndNotifyListeners(new Logger("Stand-in logger", "127.0.0.1"));
        EasysenseStart.run(200);
        // tapLogger returns whether a row with this name was found and tapped.
        assertTrue(EasysenseStart.tapLogger("Stand-in logger"));
        assertTrue(AppDriver.waitFor(() -> EasySense.getStatus() == EasySense.ConnectionStatus.sConnectedAsController, 15000));
        EasysenseStart.run(500);

        Toolbar toolbar = EasysenseStart.activity.findViewById(R.id.toolbar);
        // The toolbar subtitle names both the app's role and the logger it is connected to.
        assertEquals("controlling Stand-in logger", toolbar.getSubtitle().toString());
        assertEquals(2, Interface.getNumberOfSensors());
        assertEquals("Temperature", Interface.getSensorName(0));
        assertEquals("C", Interface.getSensorUnits(0));
        assertEquals("Light", Interface.getSensorName(1));
        assertEquals("lux", Interface.getSensorUnits(1));
        // Once the app is controller, the new recording, play and retrieve items must all be
        // visible.
        assertTrue(toolbar.getMenu().findItem(R.id.action_new_recording).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_play).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_retrieve).isVisible());
        assertTrue(AppDriver.texts(EasysenseStart.activity.findViewById(R.id.sensorContainer)).toString(),
                AppDriver.texts(EasysenseStart.activity.findViewById(R.id.sensorContainer)).contains("Temperature"));
    }

    @Test
    public void loggerReachedOverALinkThatSplitsFramesGivesItsSensors() throws Exception {
        // The logger listens on 8001 while the app connects to 8000, so every byte passes through
        // the relay below.
        logger = new StandInLogger(8001, false).start();
        link = new ServerSocket(8000, 5, InetAddress.getByName("127.0.0.1"));
        daemon(new Runnable() {
            public void run() {
                try {
                    // One connection from the app is accepted, one is opened to the logger, and a
                    // relay is started for each direction.
                    Socket app = link.accept();
                    Socket device = new Socket("127.0.0.1", 8001);
                    copyInSegments(app, device);
                    copyInSegments(device, app);
                } catch (IOException e) {
                    // the link is closed
                }
            }
        });
        EasysenseStart.start();
        EasysenseStart.connect("127.0.0.1", true);
        assertTrue(AppDriver.waitFor(() -> EasySense.getStatus() == EasySense.ConnectionStatus.sConnectedAsController, 15000));
        assertEquals("Temperature", Interface.getSensorName(0));
        assertEquals("Light", Interface.getSensorName(1));
    }

    @Test
    public void staleLoggerIndexLeavesTheListUsable() throws Exception {
        EasysenseStart.start();
        try {
            // An index far past the end of the list; the IndexOutOfBoundsException is expected and
            // ignored.
            Loggers.getInstance(EasysenseStart.activity).getLoggerString(99);
        } catch (IndexOutOfBoundsException expected) {
        }
        // count, run on another thread, must finish within 2 s, so the failed lookup must not
        // leave the list blocked for other callers.
        Thread other = new Thread(() -> Loggers.getInstance().count());
        other.start();
        other.join(2000);
        assertFalse(other.isAlive());
    }

    @Test
    public void refusedConnectionShowsAlertAndStaysNotConnected() throws Exception {
        EasysenseStart.start();
        // No logger is started in this test, so the connection attempt fails.
        EasysenseStart.connect("127.0.0.1", true);
        // Waits until the latest dialog is an AlertUser, then checks its message text and that the
        // status stayed not connected.
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertUser, 15000));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AlertUser.Alert.aLoggerNotAvailable.getString(),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(EasySense.ConnectionStatus.sNotConnected, EasySense.getStatus());
    }
}
