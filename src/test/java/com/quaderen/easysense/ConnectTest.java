package com.quaderen.easysense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.logger.StandInLogger;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    StandInLogger logger;

    @After
    public void stopLogger() throws Exception {
        if (logger != null)
            logger.close();
    }

    @Test
    public void tappingDiscoveredLoggerMakesAppItsControllerWithItsSensors() throws Exception {
        logger = new StandInLogger(8000, true).start();
        EasysenseStart.start();
        EasysenseStart.menu(R.id.action_connect);
        // What discovery adds when the logger answers DHG0 with DHG1
        Loggers.addLoggerAndNotifyListeners(new Logger("Stand-in logger", "127.0.0.1"));
        EasysenseStart.run(200);
        assertTrue(EasysenseStart.tapLogger("Stand-in logger"));
        assertTrue(AppDriver.waitFor(() -> EasySense.getStatus() == EasySense.ConnectionStatus.sConnectedAsController, 15000));
        EasysenseStart.run(500);

        Toolbar toolbar = EasysenseStart.activity.findViewById(R.id.toolbar);
        assertEquals("controlling Stand-in logger", toolbar.getSubtitle().toString());
        assertEquals(2, Interface.getNumberOfSensors());
        assertEquals("Temperature", Interface.getSensorName(0));
        assertEquals("C", Interface.getSensorUnits(0));
        assertEquals("Light", Interface.getSensorName(1));
        assertEquals("lux", Interface.getSensorUnits(1));
        assertTrue(toolbar.getMenu().findItem(R.id.action_new_recording).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_play).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_retrieve).isVisible());
        assertTrue(AppDriver.texts(EasysenseStart.activity.findViewById(R.id.sensorContainer)).toString(),
                AppDriver.texts(EasysenseStart.activity.findViewById(R.id.sensorContainer)).contains("Temperature"));
    }

    @Test
    public void refusedConnectionShowsAlertAndStaysNotConnected() throws Exception {
        EasysenseStart.start();
        EasysenseStart.connect("127.0.0.1", true);
        assertTrue(AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertUser, 15000));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(AlertUser.Alert.aLoggerNotAvailable.getString(),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(EasySense.ConnectionStatus.sNotConnected, EasySense.getStatus());
    }
}
