package com.quaderen.easysense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.logger.StandInLogger;

/** This JVM is the controller; a second copy of the app, in a process of its own, is the viewer. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends ConnectedToStandIn {
    Process viewer;
    File output;

    @After
    public void stopViewer() throws Exception {
        // The field stays null when a test ends before it starts a viewer; waiting for the kill
        // keeps one test's viewer from outliving it.
        if (viewer != null)
            viewer.destroyForcibly().waitFor();
    }

    /** Starts the program's start command as a viewer of this copy, for the given time. */
    void startViewer(long millis) throws Exception {
        // The test class path is used when set, and java.class.path otherwise, so the child loads
        // the same classes.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        output = File.createTempFile("viewer", ".txt");
        // With connect set to an address and controller set to false, runProgram goes through the
        // Enter address row as a viewer on port 9000; its PNG goes next to the text file.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
                "-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED",
                "-Dconnect=127.0.0.1", "-Dcontroller=false", "-Drun.ms=" + millis, "-Dpng=" + output + ".png",
                "org.junit.runner.JUnitCore", "com.quaderen.easysense.EasysenseStart"));
        // Error output is merged into the file, so a failure there shows up in the assertion
        // messages.
        viewer = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    /** What the viewer printed when it ended (its saved file goes with its sandbox). */
    String viewerSaw() throws Exception {
        viewer.waitFor();
        return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Returns the rest of the first line that begins with the prefix, trimmed, or fails with the
     * whole output so the viewer's log shows in the report.
     */
    static String line(String output, String start) {
        for (String l : output.split("\n"))
            if (l.startsWith(start))
                return l.substring(start.length()).trim();
        throw new AssertionError("No " + start + " in " + output);
    }

    @Test
    public void viewerFollowsARecordingAndSavesItsOwnFile() throws Exception {
        // The expected counts fit a sample at both ends: 5 s at 100 ms gives 50 intervals and 51
        // samples, and 2 s gives 21.
        AppDriver.manual("seconds", "5", "100ms");
        startViewer(20000);
        // The long timeout covers starting the second JVM and its app before it connects.
        assertTrue(AppDriver.waitFor(() -> EasyDataServer.getNumberOfClients() == 1, 40000));
        // A second viewer on the same host is counted, and dropped when it goes away
        Socket second = new Socket("127.0.0.1", 9000);
        assertTrue(AppDriver.waitFor(() -> EasyDataServer.getNumberOfClients() == 2, 5000));
        second.close();
        assertTrue(AppDriver.waitFor(() -> EasyDataServer.getNumberOfClients() == 1, 10000));
        EasysenseStart.run(2000);
        AppDriver.record();

        String saw = viewerSaw();
        assertEquals(saw, "viewing 127.0.0.1", line(saw, "Subtitle:"));
        assertEquals(saw, "Temperature 51; Light 51;", line(saw, "Channels:"));
        assertTrue(saw, line(saw, "File:").endsWith(".ssl"));
        // Once the viewer process has ended, its client is dropped and the count returns to zero.
        assertTrue(AppDriver.waitFor(() -> EasyDataServer.getNumberOfClients() == 0, 10000));
    }

    @Test
    public void viewerJoiningLaterGetsTheDataAlreadyThere() throws Exception {
        AppDriver.manual("seconds", "2", "100ms");
        AppDriver.record();
        // The recording is already finished when the viewer starts, yet all 21 samples reach it.
        startViewer(5000);
        String saw = viewerSaw();
        assertEquals(saw, "Temperature 21; Light 21;", line(saw, "Channels:"));
        assertTrue(saw, line(saw, "File:").endsWith(".ssl"));
    }

    @Test
    public void viewerLeavingDuringARecordingIsDropped() throws Exception {
        AppDriver.manual("seconds", "20", "100ms");
        // The viewer runs for 2 s against a 20 s recording, so it leaves while recording goes on.
        startViewer(2000);
        assertTrue(AppDriver.waitFor(() -> EasyDataServer.getNumberOfClients() == 1, 40000));
        EasysenseStart.menu(R.id.action_play);
        viewerSaw();
        assertTrue(AppDriver.waitFor(() -> EasyDataServer.getNumberOfClients() == 0, 5000));
        // A viewer leaving does not stop the controller's recording, which this test then stops
        // itself.
        assertEquals(EasySense.RecordingStatus.rRecording, EasySense.getRecordStatus());
        EasysenseStart.menu(R.id.action_stop);
    }

    @Test
    public void viewerIsDisconnectedWhenTheControllerGoesAway() throws Exception {
        startViewer(15000);
        assertTrue(AppDriver.waitFor(() -> EasyDataServer.getNumberOfClients() == 1, 40000));
        EasysenseStart.run(2000);
        // The controller's user connects anew: its viewers are let go
        EasysenseStart.menu(R.id.action_connect);
        String saw = viewerSaw();
        // Once its controller lets it go, the viewer's subtitle shows the not-connected text.
        assertEquals(saw, EasysenseStart.activity.getString(R.string.BTN_NOT_CONNECTED), line(saw, "Subtitle:"));
    }
}
