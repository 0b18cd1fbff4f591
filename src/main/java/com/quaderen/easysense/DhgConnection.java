/*
 * Represents one logger found on the network and reached over UDP. doGetConnectionDetails sends a
 * request to the logger's address on the discovery port and retries on timeout. It then parses the
 * NUL-separated reply into IP address, port and a controller flag. A keep-alive counter, lowered
 * by noRecentActivity and raised by activity, decides when the connection counts as inactive.
 */
package com.quaderen.easysense;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class DhgConnection {

    protected String mName = null;
    protected String mIpAddress = null;
    protected int mPort = 0;
    protected boolean bConnected = false;
    protected boolean bController = false;
    /**
     * keepAlive starts at 5/2 = 2, so two calls to noRecentActivity with no activity in between
     * make the connection inactive.
     */
    protected static int maxKeepAlive = 5;
    protected int keepAlive = maxKeepAlive / 2;

    public DhgConnection(String name, String ip) {
        mName = name;
        mIpAddress = ip;
    }


    public boolean isConnected()
    {
        return bConnected;
    }

    protected void setConnected(boolean b)
    {
        bConnected = b;
    }

    public boolean isController() {return bController; }

    public String toString () {
        StringBuilder s = new StringBuilder();
        s.append(getName());
        if (mIpAddress != null)
            s.append("(").append(mIpAddress).append(")");
        return s.toString();
    }

    public void setName(String name) {
        mName = name;
    }
    public String getIpAddress() {
        return mIpAddress;
    }
    public int getPort() {
        return mPort;
    }

    /**
     * After the max, keepAlive always ends at maxKeepAlive (5), so five idle periods are then
     * needed to reach zero.
     */
    public void activity ()
    {
        keepAlive = (keepAlive +1) % maxKeepAlive;
        keepAlive = Math.max(keepAlive, maxKeepAlive);
    }
    public void resetKeepAlive()
    {
        keepAlive = maxKeepAlive /2;
    }
    public void noRecentActivity()
    {
        if (keepAlive != 0)
            keepAlive--;
    }
    public boolean isInactive()
    {
        return keepAlive == 0;
    }

    /**
     * Sent directly to the logger's address, not broadcast, on the discovery port. It returns true
     * whenever no exception is thrown.
     */
    protected boolean sendConnectRequest(DatagramSocket sendSocket) throws IOException {
        // Send request data to server
        boolean bOk = true;
        InetAddress address = InetAddress.getByName(mIpAddress);
        sendSocket.setBroadcast(false);
        byte[] sendData = LoggerDiscovery.stringToBytes(EasySense.UdpMessages.loggerRequestConnectionDetails.getString());
        DatagramPacket sendPacket =  new DatagramPacket(sendData, sendData.length, address, LoggerDiscovery.getBroadcastPort());
        sendSocket.send(sendPacket);
        return bOk;
    }

    /**
     * Discovery is stopped first. The reply must start with the details prefix and split on NUL
     * into at least four fields: field 1 is the IP, field 2 a port in 0 to 65535, and field 3 is
     * "1" for a controller. A port of zero is accepted but logged.
     */
    public boolean doGetConnectionDetails() throws IOException {
        boolean bOk;
        Loggers.stopDiscovery();
        String reply = getConnectionDetails();
        bOk = reply != null;
        if (bOk)
            bOk = reply.startsWith(EasySense.UdpMessages.loggerConnectionDetails.getString());
        String fields[] = null;
        int port = 0;
        if (bOk) {
            fields = reply.split("\0");
            bOk = fields.length >= 4;
        }
        if (bOk) {
            try {
                port = Integer.parseInt(fields[2].trim());
                bOk = port >= 0 && port <= 65535;
            } catch (NumberFormatException e) {
                bOk = false;
            }
        }
        if (bOk) {
            mIpAddress = fields[1];
            mPort = port;
            if (mPort == 0) {
                EasySense.networkMessage("LogAsViewer,Port zero!!");
            }
            EasySense.networkMessage("DHGConnection IP address " + mIpAddress + ":" + mPort + " Controller " + fields[3]);
            bController = fields[3].contentEquals("1");
        }
        return bOk;
    }

    /**
     * Makes at most three attempts, each sending a request and waiting up to one second. Only a
     * failed receive uses up an attempt. The reply is decoded with the platform default charset.
     */
    protected String getConnectionDetails( ) {

        DatagramSocket s = null;
        DatagramPacket p;
        String reply = null;
        final int maxRetries = 3;

        int count = maxRetries;

        try {
            s = new DatagramSocket();
        } catch (SocketException e1) {
            e1.printStackTrace();
        }

        byte[] message = new byte[15000];
        while (count > 0 && reply == null) {
            try {
                sendConnectRequest(s);
            } catch (IOException e) {
                e.printStackTrace();
            }

            p = new DatagramPacket(message, message.length);
            try {
                s.setSoTimeout(1000);
                s.receive(p);
                reply = new String(message, 0, p.getLength());
            } catch (IOException e) {
                EasySense.networkMessage("Connection details timeout " + count);
                count--;
            }

        }
        s.close();
        return reply;
    }

    public String getName() {
        return mName;
    }
}
