/*
 * Drives the app's Bluetooth LE path end to end against a StandInBleLogger, and separately checks
 * how BtPacket numbers and reassembles fragments. connect is shared with BleDropTest: it opens the
 * connect popup, has the logger advertise, taps the matching row and waits for controller status.
 * The fragment test builds raw fragments by hand, then round-trips a packet the app builds itself.
 */
package com.quaderen.easysense;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.StandInBleLogger;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * Set only by tests that connect, so stop closes a logger only when one was made.
     */
    StandInBleLogger ble;

    @After
    public void stop() throws Exception {
        if (ble != null)
            ble.logger.close();
    }

    /** Scan finds the stand-in BLE logger; tapping it connects. */
    static StandInBleLogger connect() throws Exception {
        // The row lookup below matches this name against each listed logger.
        StandInBleLogger ble = new StandInBleLogger("Stand-in BLE", "00:11:22:33:44:55");
        EasysenseStart.start();
        EasysenseStart.menu(R.id.action_connect);
        // Advertising starts once the connect popup is showing; 300 ms of looper time then lets
        // the popup list the logger.
        ble.advertise();
        EasysenseStart.run(300);
        PopupConnect.LoggerView row = null;
        for (PopupConnect.LoggerView r : EasysenseStart.findInPopup(PopupConnect.LoggerView.class))
            if (r.mLogger.getName().equals("Stand-in BLE"))
                row = r;
        // The row must hold a LoggerBTLE, so the connection that follows goes over Bluetooth LE.
        assertTrue(row.mLogger instanceof LoggerBTLE);
        row.performClick();
        // Up to 40 s is allowed to reach controller status.
        assertTrue(AppDriver.waitFor(() -> EasySense.getStatus() == EasySense.ConnectionStatus.sConnectedAsController, 40000));
        EasysenseStart.run(500);
        return ble;
    }

    @Test
    public void scanConnectAndRecordThroughNotifications() throws Exception {
        ble = connect();
        Toolbar toolbar = EasysenseStart.activity.findViewById(R.id.toolbar);
        assertEquals("controlling Stand-in BLE", toolbar.getSubtitle().toString());
        assertEquals("Temperature", Interface.getSensorName(0));
        assertEquals("Light", Interface.getSensorName(1));
        AppDriver.manual("seconds", "1", "100ms");
        AppDriver.record();
        // One second at 100 ms gives samples at 0, 0.1, ... 1.0 s, which is 11 in all.
        assertEquals(11, Interface.getChannel(0).getNoOfSamples());
        // The sixth sample must match the value the logger's first sensor gives for its first
        // record's sixth raw reading, within 0.05.
        assertEquals(ble.logger.sensors[0].value(ble.logger.records.get(0).samples.get(5)[0], 0),
                Interface.getChannel(0).getSample(5), 0.05f);
    }

    @Test
    public void fragmentsReassembleAcrossTheNumberWrap() {
        // A logger's reply in 150 fragments: their numbers run 0..127, then 0 again
        byte[] payload = new byte[150 * BtPacket.MAX_FRAGMENT_PAYLOAD];
        for (int i = 0; i < payload.length; i++)
            payload[i] = (byte) i;
        BtPacket received = new BtPacket();
        for (int n = 0; n < 150; n++) {
            byte[] raw = new byte[2 + BtPacket.MAX_FRAGMENT_PAYLOAD];
            raw[0] = 7;
            // Byte 1 holds the fragment number in its low seven bits and sets the top bit only on
            // the last one: n = 128 goes out as 0, n = 149 as 21 with 0x80 set.
            raw[1] = (byte) ((n & 0x7F) | (n == 149 ? 0x80 : 0));
            System.arraycopy(payload, n * BtPacket.MAX_FRAGMENT_PAYLOAD, raw, 2, BtPacket.MAX_FRAGMENT_PAYLOAD);
            // Each fragment must be accepted, including the one after 127 whose number wraps back
            // to 0.
            assertTrue("fragment " + n, received.addFragment(new BtFragment(raw)));
        }
        assertTrue(received.isFullPacket());
        assertArrayEquals(payload, received.getPayload());

        // The app's own long packet goes out numbered the same way
        BtFragment[] sent = new BtPacket(payload, 8).getFragments();
        BtPacket resent = new BtPacket();
        for (BtFragment f : sent)
            assertTrue(resent.addFragment(new BtFragment(f.getRawData())));
        assertArrayEquals(payload, resent.getPayload());

        // A fragment out of order is refused
        BtPacket other = new BtPacket();
        assertTrue(other.addFragment(sent[0]));
        // sent[1] is skipped, so sent[2] arrives out of sequence and addFragment returns false.
        assertTrue(!other.addFragment(sent[2]));
    }
}
