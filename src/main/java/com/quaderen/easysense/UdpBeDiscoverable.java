package com.quaderen.easysense;

import android.os.Build;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Be discoverable on a UDP socket. We respond if we get a request. We don't advertise.
 *
 */
public class UdpBeDiscoverable implements Runnable {

    //the instance run by the server thread
    static UdpBeDiscoverable mThisClass = null;
    //the socket to listen on
    protected static DatagramSocket mSocket = null;
    //the flag to terminate the thread
    protected static Boolean mIsDiscoverable = false;
    //the is socket open flag
    protected static boolean mSocketOpen = false;
    //buffer to receive incoming UDP packets
    protected static byte[] mMessage = new byte[100];
    //our thread
    static Thread mUdpServer = null;
    //count of running listener threads, for logging
    int mNumberThreads = 0;

    UdpBeDiscoverable() {
        mThisClass = this;
        try {
            mSocket = new DatagramSocket(EasySense.UdpMessages.getBroadcastPort());
            mSocketOpen = true;
        } catch (IOException ignored) {
        }
    }

    /**
     * Change discoverable state
     *
     * @param pDiscoverable true to start the listener thread, false to stop it
     */
    public static void setDiscoverable(boolean pDiscoverable) {
        if (EasySense.EasySenseFeature.featureUdpBeDiscoverable.isEnabled()) {
            Zones.logDiscovery.message("setDiscoverable=" + pDiscoverable);
            synchronized (mIsDiscoverable) {

                //only act if the state has changed
                if (pDiscoverable != mIsDiscoverable) {
                    mIsDiscoverable = pDiscoverable;
                    if (mIsDiscoverable) {
                        if (mThisClass == null) {
                            new UdpBeDiscoverable();
                        }
                        //create thread if not already running and the socket could be opened
                        if (mUdpServer == null && mSocketOpen) {
                            mUdpServer = new Thread(mThisClass);
                            //run the listener at normal priority
                            mUdpServer.setPriority(Thread.NORM_PRIORITY);
                            mUdpServer.start();
                        }
                    } else if (mUdpServer != null) {
                        //request the UDPlistener to stop
                        mUdpServer.interrupt();
                        //don't return until the thread has finished
                        try {
                            mUdpServer.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mUdpServer = null;
                    }
                }
            }
        }
    }

    @Override
    public void run() {
        //set when a socket error should end the listener
        boolean interrupted = false;
        mNumberThreads++;
        Zones.logBeDiscoverable.message("Starting thread " + mNumberThreads);

        while (!interrupted && !Thread.interrupted()) {

            DatagramPacket p = new DatagramPacket(mMessage, mMessage.length);
            try {
                mSocket.setSoTimeout(300);
                mSocket.receive(p);

                String text = new String(mMessage, 0, p.getLength());
                InetSocketAddress replyAddress = new InetSocketAddress(p.getAddress(), p.getPort());

                String reply = null;
                Logger l = Loggers.getConnectedLogger();
                //only respond while a BTLE logger is connected
                if (l != null && l.getClass() == LoggerBTLE.class) {

                    if (text.contentEquals(EasySense.UdpMessages.loggerSearch.getString())) {
                        Zones.logBeDiscoverable.message("loggerSearch");

                        //if NOT recording then tell them we exist
                        if (!EasySense.getRecordStatus().equals(EasySense.RecordingStatus.rRecording)) {
                            reply = prepareHereIam();
                        }

                    } else if (text.contentEquals(EasySense.UdpMessages.loggerRequestConnectionDetails.getString())) {
                        Zones.logBeDiscoverable.message("loggerRequestConnectionDetails");

                        reply = prepareConnectionDetails();
                    }

                }

                if (reply != null) {
                    //send reply
                    byte[] byteReply = LoggerDiscovery.stringToBytes(reply);
                    DatagramPacket r = new DatagramPacket(byteReply, byteReply.length, replyAddress);
                    mSocket.send(r);
                }

            } catch (SocketTimeoutException ignore) {
                //ignore: nothing to do
            } catch (IOException exc) {
                //any other socket error breaks out of the listener loop
                interrupted = true;
            }
        }                           //listener

        Zones.logBeDiscoverable.message("Stopping thread " + mNumberThreads);
        mNumberThreads--;

    }

    //prepare our available as connection point message
    public static String prepareHereIam() {
        String reply = null;

        //which device name shall we use?
        String deviceName = android.os.Build.MODEL;

        //if we know the current logger use that device name instead
        Loggers.getInstance();
        Logger l = Loggers.getConnectedLogger();
        if (l != null) {
            deviceName = l.getName();
        }

        try {

            reply = String.format("%s\0%s\0%s\0%s\0%d",
                    EasySense.UdpMessages.loggerHereIam.getString(), "0",
                    LoggerDiscovery.getOurIpAddress(), deviceName, LoggerCommunication.getDefaultViewerPort());

        } catch (IOException ignored) {
        }

        return (reply);
    }

    //prepare our connection details (ip and port)
    public static String prepareConnectionDetails() {
        String reply = null;
        try {
            reply = String.format("%s\0%s\0%d\0%s",
                    EasySense.UdpMessages.loggerConnectionDetails.getString(),
                    LoggerDiscovery.getOurIpAddress(), LoggerCommunication.getDefaultViewerPort(), "0");
            Zones.logDiscovery.message(reply);

        } catch (IOException ignored) {
        }

        return (reply);
    }

} //UdpBeDiscoverable class
