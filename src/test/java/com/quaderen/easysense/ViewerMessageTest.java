/*
 * Checks what a viewer makes of byte streams built by the controller's own message class: each
 * test frames messages with prepareToSend, feeds them to the viewer's message reader and then
 * checks the channel state that Interface holds statically. Setup starts the app and builds a
 * viewer aimed at a port with no listener, so nothing reaches it except what a test feeds it. The
 * tests cover a setup split into three-byte reads, data for a channel the viewer lacks, and a
 * broken or closed connection.
 */
package com.quaderen.easysense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a viewer makes of the controller's messages, as the controller's own code writes them. */
@RunWith(RobolectricTestRunner.class)
public class ViewerMessageTest {
    LoggerCommunicationAsViewer viewer;

    @Before
    public void start() throws Exception {
        EasysenseStart.start();
        // No controller listens here: the viewer's messages are fed to it by the test
        int port;
        // Port 0 lets the system pick a free port, and closing the socket leaves that port number
        // with no listener.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        viewer = new LoggerCommunicationAsViewer("127.0.0.1", port);
    }

    static ControllerViewerMessage message() {
        return new ControllerViewerMessage();
    }

    /** Manual mode, then a setup of one channel with the given name, 0..10, two decimals. */
    static byte[] manualSetup(String name) throws IOException {
        ControllerViewerMessage mode = message();
        mode.putNextDataByte((byte) EasySense.ProgramMode.kManualMode.mValue);
        // The puts must follow the order in which the viewer's parser reads the fields, or every
        // later field shifts; the byte 1 gives the one channel, the floats give 0..10 and the byte
        // 2 gives two decimals.
        ControllerViewerMessage setup = message();
        setup.putNextDataByte((byte) 2);
        setup.putNextDataShort(3);
        setup.putNextDataLong(1000000);
        setup.putNextDataByte((byte) 1);
        setup.putNextUnicodeString(name);
        setup.putNextUnicodeString("N");
        setup.putNextDataFloat(0);
        setup.putNextDataFloat(10);
        setup.putNextDataByte((byte) 2);
        setup.putNextDataByte((byte) 1);
        // Both frames go into one buffer, mode first, so a single stream carries them in the order
        // a controller sends them.
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(mode.prepareToSend(EasySense.ControllerCommand.kNewModeNotification));
        both.write(setup.prepareToSend(EasySense.ControllerCommand.kNewGraphSetupNotification));
        return both.toByteArray();
    }

    /** Reads every message in the stream, as the viewer's run loop does. */
    void readAll(InputStream in) throws IOException {
        // The buffer supplies available(), which ends the loop once every byte has been consumed;
        // the viewer's replies go to a byte array that is never read.
        BufferedInputStream buffered = new BufferedInputStream(in);
        LoggerCommunicationAsViewer.ViewerMessage reader = viewer.new ViewerMessage(
                buffered, new BufferedOutputStream(new ByteArrayOutputStream()));
        while (buffered.available() > 0)
            reader.read();
    }

    /** A stream that hands on at most three bytes a read, as a network split in segments does. */
    static InputStream inSegments(byte[] bytes) {
        return new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };
    }

    @Test
    public void setupSplitInSegmentsWithALongNameGivesTheChannel() throws Exception {
        StringBuilder name = new StringBuilder();
        // Appending six characters until there are 200 gives 34 copies and 204 characters, a name
        // far longer than one three-byte read.
        while (name.length() < 200)
            name.append("Force ");
        readAll(inSegments(manualSetup(name.toString())));
        assertEquals(1, Interface.getNumberOfChannels());
        assertEquals(name.toString(), Interface.getChannelName(0));
        assertEquals("N", Interface.getChannelUnits(0));
    }

    @Test
    public void valuesForChannelsNotHereAreSkippedInTheirPlace() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(manualSetup("Force"));
        // The controller has two channels: the second is not here
        for (EasySense.ControllerCommand block : new EasySense.ControllerCommand[] {
                EasySense.ControllerCommand.kNewGraphDataBlockNotification,
                EasySense.ControllerCommand.kNewTimestampDataBlockNotification }) {
            ControllerViewerMessage m = message();
            // The second and third shorts are 2, for the controller's two channels, against the
            // one channel set up here.
            m.putNextDataShort(0);
            m.putNextDataShort(2);
            m.putNextDataShort(2);
            for (int i = 0; i < 2; i++) {
                // Timestamp blocks carry a long before each sample's values.
                if (block == EasySense.ControllerCommand.kNewTimestampDataBlockNotification)
                    m.putNextDataLong(i * 10000000L);
                // Channel 0 gets 1 and 2 and the absent channel gets 100 and 101, so sample 1
                // reads 2.0 only if the viewer skips the absent channel's value instead of reading
                // it in channel 0's place.
                m.putNextDataFloat(1 + i);
                m.putNextDataFloat(100 + i);
            }
            stream.write(m.prepareToSend(block));
            readAll(new ByteArrayInputStream(stream.toByteArray()));
            assertEquals(block.toString(), 2.0f, Interface.getChannel(0).getSample(1), 0.001f);
            // The setup goes only with the first block, so the timestamp block is read alone
            // against the channel that setup made.
            stream.reset();
        }

        // A live sample for both channels
        ControllerViewerMessage m = message();
        m.putNextDataShort(2);
        m.putNextDataShort(2);
        m.putNextDataShort(0);
        m.putNextDataFloat(3);
        m.putNextDataFloat(300);
        readAll(new ByteArrayInputStream(m.prepareToSend(EasySense.ControllerCommand.kNewSamplesNotification)));
        // The live value 3 lands at index 2, after samples 0 and 1 from the blocks, and 300
        // belongs to the absent channel.
        assertEquals(3.0f, Interface.getChannel(0).getSample(2), 0.001f);
    }

    @Test
    public void brokenConnectionEndsTheReadAndAClosedOneIsNotConnected() throws Exception {
        InputStream reset = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Connection reset");
            }
        };
        try {
            // No output stream is given because the read is expected to throw before anything is
            // written.
            viewer.new ViewerMessage(new BufferedInputStream(reset), null).read();
            fail("the read went on");
        } catch (IOException expected) {
        }

        assertFalse(viewer.isConnected());
        try {
            viewer.writePacket(new byte[] { 'D', 'o', 'n', 'e' });
            fail("wrote without a connection");
        } catch (IOException expected) {
        }
        // A backlog of one lets the connection complete even though the server never calls accept.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            LoggerCommunication connection = new LoggerCommunication("127.0.0.1", server.getLocalPort());
            assertTrue(connection.isConnected());
            connection.closeStreams();
            assertFalse(connection.isConnected());
        }
    }
}
