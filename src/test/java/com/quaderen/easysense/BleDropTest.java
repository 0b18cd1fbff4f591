/*
 * Checks that losing the Bluetooth LE link in the middle of a recording leaves the app neither
 * connected nor recording. It connects through BleTest.connect, sets up a ten-second manual
 * recording at 100 ms, then starts it.
 */
package com.quaderen.easysense;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.StandInBleLogger;

@RunWith(RobolectricTestRunner.class)
public class BleDropTest {

    @Test
    public void droppedLinkStopsTheRecordingAndDisconnects() throws Exception {
        StandInBleLogger ble = BleTest.connect();
        AppDriver.manual("seconds", "10", "100ms");
        EasysenseStart.menu(R.id.action_play);
        // 1.5 s of looper time lets the recording get going before the link is dropped from the
        // logger's side.
        EasysenseStart.run(1500);
        ble.drop();
        assertTrue(AppDriver.waitFor(() -> EasySense.getStatus() == EasySense.ConnectionStatus.sNotConnected, 10000));
        assertTrue(AppDriver.waitFor(() -> EasySense.getRecordStatus() == EasySense.RecordingStatus.rNotRecording, 10000));
        ble.logger.close();
    }
}
