/*
 * Finds network loggers by UDP broadcast and keeps them in Loggers. The constructor opens one
 * broadcast-enabled socket and starts two endless threads that share it. One thread prunes idle
 * loggers and broadcasts a search message about once a second. The other reads replies and adds or
 * refreshes loggers by name. Both threads act only while the static scanning flag is set;
 * startDiscovery and stopDiscovery flip that flag, and the reply thread drains queued packets
 * whenever it changes. Bluetooth discovery and a manually addressed logger are started alongside
 * when their features are enabled.
 */
package com.quaderen.easysense;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Pattern;

public class LoggerDiscovery {

	/**
	 * Shared by both threads and the static start/stop calls; the reply thread compares it with
	 * its last seen value to know when to drain the socket.
	 */
	private static boolean mScanning = false;
	/**
	 * Set by each constructor call and read by getOurSSID, which reports "Not connected" while it
	 * is still null.
	 */
	static WifiManager mWiFi = null;
	/**
	 * Receive buffer shared by clearPendingResponses and waitForLoggerUdpResponse; a datagram
	 * longer than its 15000 bytes is cut to fit.
	 */
	static byte[] message = new byte[15000];		// UDP receive buffer.
	DatagramSocket mBroadcastDatagramSocket = null;
	Thread mLoggerScan = null;
	Thread mLoggerResponse = null;
	
	// constructor
	LoggerDiscovery(Context context) //  References to where we are running this.
	{	

		// WIFI support
		mWiFi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	
		// Set up datagram socket.
		try 
		{
			// Bound to an ephemeral local port; if creation fails the socket stays null and
			// broadcastToLoggers returns false on every tick.
			mBroadcastDatagramSocket = new DatagramSocket();
			mBroadcastDatagramSocket.setBroadcast(true);
		} 
		catch (SocketException e) 
		{
		}		

		// Both threads loop for the life of the process and are started here, so every new
		// instance adds two more.
		mLoggerScan = new Thread(new lookingForLoggers());
		mLoggerResponse = new Thread(new processLoggerResponses());

		// If they are real start them.
        if (mLoggerScan != null)
            mLoggerScan.start();
        
        if (mLoggerResponse != null)
        	mLoggerResponse.start();
	}
	
    /**
     * Start discovering the loggers
     *
     */
    public static void startDiscovery()
    {
    	// Save a copy of the llogger without udp if there is one
    	Logger noUdp = Loggers.getLoggerNoUdp();
    	
    	// The list empty each time we discover
    	Loggers.getInstance().forgetAllLoggers();
    	Loggers.getInstance().resetKeepAlives();
    		
        if (EasySense.EasySenseFeature.featureBluetooth.isEnabled())
            BtCommunication.startDiscovery();
        
        if (EasySense.EasySenseFeature.featureStaticLoggerIP.isEnabled())
        {
        	// The manually addressed logger was saved before the list was cleared, so a rescan
        	// keeps the address already entered; when there was none, a placeholder named "Enter
        	// address" with no address is added.
        	if (noUdp == null)
	    		Loggers.getInstance().addLoggerAndNotifyListeners(new LoggerWithoutUDP("Enter address", null));
	    	else
	    		Loggers.getInstance().addLoggerAndNotifyListeners(noUdp);
        }
    	
    	// The flag is set last, so the threads start broadcasting and reading only once the list
    	// has been reset.
    	mScanning = true;
    }
	
    /**
     * Stop discovering the loggers
     *
     */
    public static void stopDiscovery()
    {
    	if (EasySense.EasySenseFeature.featureBluetooth.isEnabled())
    		BtCommunication.stopDiscovery();
    	
    	// The UDP threads stay alive; clearing the flag makes the broadcast thread idle and the
    	// reply thread drain the socket and then sleep.
    	mScanning = false;
    }
 
    // Convert a string to a byte array.
    public static byte[] stringToBytes(String str) 
    {
        byte[] b = new byte[str.length()];
        for (int i = 0; i < str.length(); i++)
            b[i] = (byte) (str.charAt(i) & 0xFF);
       
        return b;
    }
    
    public InetAddress getBroadcastAddressFromNetworkInterface() 
    {
      // Null when no suitable IPv4 interface address is found or that address has no broadcast
      // address.
      InetAddress ret = null;
      InterfaceAddress iaddr = getInterfaceAddressFromNetworkInterface();
      if (iaddr != null)
    	  ret = iaddr.getBroadcast();
      return ret;
    }
    
    /**
     *  Get the first interface details found.
     * @return InterfaceAddress
     */
    public static InterfaceAddress getInterfaceAddressFromNetworkInterface() 
    {
        // Walks the interfaces in order and returns the first IPv4 InterfaceAddress of the first
        // interface that has both a non-loopback address and an IPv4 entry; the found flag carries
        // the break out through all three loops, and null comes back when nothing matches or the
        // interfaces can't be read.
        InterfaceAddress ret = null;
        boolean found = false;
        try {
            for (Enumeration<NetworkInterface> enumNetworks = NetworkInterface.getNetworkInterfaces();
            		                            enumNetworks.hasMoreElements();) {
                NetworkInterface networkInterface = enumNetworks.nextElement();
                for (Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                		                      enumInetAddress.hasMoreElements();) {
                    InetAddress inetAddress = enumInetAddress.nextElement();
                    networkInterface.getInetAddresses();
                    if (!inetAddress.isLoopbackAddress()) {
                      Iterator<InterfaceAddress> iterator = networkInterface.getInterfaceAddresses().iterator();
                      while (iterator.hasNext()) 
                      {
                        InterfaceAddress interfaceAddress = iterator.next();
                        InetAddress address = interfaceAddress.getAddress();
                        if (isIPV4(address)) 
                        {
                          found = true;
                          ret = interfaceAddress;
                          break;
                        }
                      }
                      if (found) break;  // Found need to break out of here.
                      }
                  if (found) break; // Found need to break out of here.
                }
            if (found) break; // Found need to break out of here.
            }
        } 
        catch (SocketException e) 
        {
        		e.printStackTrace();
        }
        return ret;
     }

    protected static boolean isIPV4(InetAddress i)
    {
    	return i instanceof Inet4Address;
    }
    
    public static String getOurIpAddress() throws IOException
    {
    	String s = null; 
    	InterfaceAddress iAddress = getInterfaceAddressFromNetworkInterface();
    	
    	if (iAddress != null)
    	{
    		InetAddress a = iAddress.getAddress();
    		if (a != null)
    		{
    			String temp = a.toString().substring(1); // String off the /
    			if (isIPV4(a))
    				s = temp;
    		}
    	}
    	return s;
    }
    
    public static int getBroadcastPort()
    {
    	return EasySense.UdpMessages.getBroadcastPort();
    }
    public static String getOurSSID() throws IOException
    {
    	String s = "Not connected"; 
    	if (mWiFi != null)
    	{
    		WifiInfo info = mWiFi.getConnectionInfo();
    		if (info != null)
    		{
    			// WifiInfo gives an IP of 0 when the device holds no address on the network, which
    			// is reported as not connected.
    			if (info.getIpAddress() != 0)
    			{
    				s = info.getSSID(); 
    			}
    		}
    	}
    	return s;
    }
    
	// Construct broadcast message to broadcast to the local network.
    public boolean broadcastToLoggers(DatagramSocket s)
	{
    	// Returns true only when the socket exists, a broadcast address was found and the send did
    	// not throw.
    	boolean bOk = false;
    	
    	if (s != null)
    		bOk = true;
    	
		if (bOk)
		{
			EasySense.discoveryMessage("broadcastToLoggers");
			
		    InetAddress address = getBroadcastAddressFromNetworkInterface();
			if (address != null)
				bOk = true;
			else
				bOk = false;
			
			if (bOk)
			{
			    // The search text is converted one byte per char and sent to the broadcast address
			    // on the shared UDP port; replies come back to this socket's local port, where the
			    // reply thread reads them.
			    byte[] sendData = stringToBytes(EasySense.UdpMessages.loggerSearch.getString());
			         
			    // Create a packet 
			    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, getBroadcastPort());

			    // Send it
				try {
					s.send(sendPacket);
				} catch (IOException e) {
					bOk = false;
				}
			}
		}
		return (bOk);
	}
    
    // Process the Logger response
    public void processLoggerResponse(String text)
	{
		// A reply counts only if it begins with the here-I-am text and has a fifth character,
		// which is taken as the field separator; quoting it keeps separators such as '.' or '|'
		// literal in the split.
		if (text.startsWith(EasySense.UdpMessages.loggerHereIam.getString()) && text.length() > 4) // UDP packet acknowledgement
		{
			String sp = text.substring(4, 5);
			// Split according the separator
			String[] fields = text.split(Pattern.quote(sp));
			// Correct length ?
			if (fields.length > 3)
			{
				// Needs at least four fields: field 3 is the name used to match loggers and field
				// 2 is passed as a new logger's address. A name already listed only has its
				// activity refreshed, so a repeated reply does not add it again.
				String loggerName = fields[3];
				Zones.logDiscovery.message("Found logger:" + loggerName);
				Logger l = Loggers.findLogger(loggerName);
				if (l != null)
				{
					l.activity();
					Zones.logDiscovery.message(loggerName + " activity");
				}
				else
					Loggers.getInstance().addLoggerAndNotifyListeners(new Logger(loggerName, fields[2]));
			}
			else
				Zones.logDiscovery.message("Logger split " + fields.length + " fields.");
		}
	}

    // Function to clear UDP responses waiting on the socket. Do this on change of scanning.
    public static void clearPendingResponses(DatagramSocket s) throws IOException, InterruptedException
    {
    	boolean moreResponses = true;
		
    	int packetsCleared = 0;
    	// Each receive waits at most 1 ms, so the loop ends at the first gap in queued packets;
    	// any IOException other than a timeout propagates to the caller.
    	DatagramPacket p = new DatagramPacket(LoggerDiscovery.message, LoggerDiscovery.message.length);
    	
		while (moreResponses)
		{
			try 
			{
				s.setSoTimeout(1);
				s.receive(p);
				packetsCleared += 1;
			} 
			catch (SocketTimeoutException io) 
			{
				// Timed out in 1ms so no more responses waiting
				moreResponses = false;
			}
		}
		Zones.logDiscovery.message("Cleared " + packetsCleared);
    }
    
    public void waitForLoggerUdpResponse(DatagramSocket s) throws IOException
    {
        // Reads at most one packet and blocks up to a second; a timeout or other read error is
        // swallowed, so the reply thread simply loops and tries again.
        DatagramPacket p = new DatagramPacket(LoggerDiscovery.message, LoggerDiscovery.message.length);
        
        try 
        {
        	// Set timeout to 1s.
            s.setSoTimeout(1000);
            s.receive(p);
            // Decoded with the platform default charset over only the bytes actually received.
            String text = new String(message, 0, p.getLength());
        	processLoggerResponse(text);   	 
        } 
        catch (IOException io) 
        {
        }
    }
    
    // Broadcast and process UDP responses from the loggers until a receive times out.
    public String getLoggerUdpResponse(DatagramSocket s) throws IOException
	{
    	// Unlike the reply thread, this broadcasts once, then keeps reading into its own buffer
    	// until the first timeout or error, giving each logger a second to answer; it always
    	// returns null.
    	boolean moreResponses = true;
    	if (broadcastToLoggers(s))
    	{
        	while (moreResponses)
        	{
        		
                byte[] message = new byte[15000];
                DatagramPacket p = new DatagramPacket(message, message.length);
                
                try 
                {
                    s.setSoTimeout(1000);
                    s.receive(p);
                    String text = new String(message, 0, p.getLength());
                	processLoggerResponse(text);   	 
                } 
                catch (IOException io) 
                {
                	moreResponses = false;
                }
        	}
    	}
    	return null;
	}

	
	// Thread to actually scan for loggers.
    private class lookingForLoggers implements Runnable 
    { 
        @Override
        public void run() 
        {
            while (true) 
            {
            	// Pruning runs before each broadcast, so loggers judged inactive are removed
            	// before the next search goes out.
            	if (mScanning)
            	{
            		// Need to manage non-active loggers
            		Loggers.manageActivity();
            		broadcastToLoggers(mBroadcastDatagramSocket);
            	}
            	
            	// Sleeps about a second whether or not scanning is on, which sets the broadcast
            	// rate.
            	SystemClock.sleep(1000L);
            }
            
        }
    }
    
    // Thread to look for responses. Constantly looking in case there are late
    // responses.
    private class processLoggerResponses implements Runnable 
    { 
        @Override
        public void run() 
        {
        	boolean lastScanning = mScanning;
            while (true) 
            {
            	// When scanning starts or stops, replies queued before the change are discarded so
            	// they aren't taken as fresh activity.
            	if (lastScanning != mScanning)
            	{
            		try 
            		{
						LoggerDiscovery.clearPendingResponses(mBroadcastDatagramSocket);
					} catch (IOException | InterruptedException e) 
					{
					}
            		lastScanning = mScanning;
            	}
            	// While scanning, the one-second receive timeout paces the loop; otherwise the
            	// sleep keeps it from spinning.
            	if (mScanning)
                try 
                {
					waitForLoggerUdpResponse(mBroadcastDatagramSocket);
				} catch (IOException e) 
				{
					Zones.logDiscovery.message("UDP Exception");
				}
            	else
            		SystemClock.sleep(1000L);
            }
        }
    }
}
