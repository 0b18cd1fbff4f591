package com.quaderen.easysense;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Holds one TCP connection to the logger; a failed connect leaves the socket null, so
 * isConnected() reports false and the streams stay null.
 */
public class LoggerCommunication {

    private BlockingQueue<byte[]> mRxPacketQ = null;
    private ReadWriteLock mRxPacketQLock = new ReentrantReadWriteLock();

    BufferedInputStream mInputStream = null;
    BufferedOutputStream mOutputStream = null;

    Thread mRunner = null;
    byte mRxBuffer[] = null;
    Calendar mConnectionAt = Calendar.getInstance();
    int mTxPackets = 0;
    int mRxPackets = 0;

    public String getStatus() {
        String s = "";
        s += "Connected at " + mConnectionAt + ". ";
        s += mTxPackets + "tx packets ";
        s += mRxPackets + "rx packets";
        return s + "";
    }

    public boolean isConnected() {
        // A peer that later drops still reads as connected until closeStreams closes the socket.
        return mLoggerSocket != null && !mLoggerSocket.isClosed();
    }


    public static int getDefaultViewerPort() {
        return 9000;
    }

    protected Socket mLoggerSocket;


    public LoggerCommunication(String ipAddress, int port) {
        try {
            mLoggerSocket = new Socket(ipAddress, port);
            if (mLoggerSocket != null) {
                // Blocking reads give up after 500 ms with SocketTimeoutException instead of
                // hanging.
                mLoggerSocket.setSoTimeout(500);
                // Disables Nagle so each small packet goes out at once rather than waiting to
                // coalesce.
                mLoggerSocket.setTcpNoDelay(true);
                mLoggerSocket.setKeepAlive(false);
                // Ranks latency highest, bandwidth second, connection time lowest.
                mLoggerSocket.setPerformancePreferences(2, 0, 1);
            }
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            Zones.logBle.message("Failed to connect to logger");
        }
        // Queue and buffer are created even when the connect failed.
        mRxPacketQ = new ArrayBlockingQueue<byte[]>(100);
        mRxBuffer = new byte[1000];

        try {
            if (mLoggerSocket != null) {
                mInputStream = new BufferedInputStream(mLoggerSocket.getInputStream());
                mOutputStream = new BufferedOutputStream(mLoggerSocket.getOutputStream());
            }
        } catch (SocketTimeoutException s) {
            s.printStackTrace();
        } catch (IOException e) {
            // couldn't open either input or output streams
            e.printStackTrace();
        }


    }


    public void closeStreams() throws Exception {
        if (mInputStream != null)
            mInputStream.close();

        if (mOutputStream != null)
            mOutputStream.close();

        mInputStream = null;
        mOutputStream = null;

        // Throws NullPointerException when the constructor failed to connect.
        mLoggerSocket.close();
    }


    /**
     * After a first read of `read` bytes into b, reads on until b is full, so that a header or
     * packet split across network segments is read whole. Returns the count read: less than
     * b.length only when the stream ended, and -1 when the first read found its end.
     */
    static int readRest(InputStream in, byte[] b, int read) throws IOException {
        while (read >= 0 && read < b.length) {
            int more = in.read(b, read, b.length - read);
            if (more < 0)
                break;
            read += more;
        }
        return read;
    }

    public void writePacket(byte[] packet) throws IOException {
        if (mOutputStream == null) {
            Zones.logLogger.message("null output stream");
            throw new IOException("Not connected");
        }
        mOutputStream.write(packet);
        mOutputStream.flush();
        mTxPackets++;
    }

}
