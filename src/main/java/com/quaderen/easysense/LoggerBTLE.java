package com.quaderen.easysense;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * A logger reached over Bluetooth LE. The port and the IP address are kept only for the shared
 * Logger interface and for log output.
 */
public class LoggerBTLE extends Logger
{
	protected BluetoothAdapter mBluetoothAdapter;
	protected BluetoothDevice mBluetoothDevice;
	protected 	Handler mHandler = new Handler();
	protected boolean mIsConnected = false;



    public void updateBluetoothDevice(BluetoothDevice bluetoothDevice)
    {
        mBluetoothDevice = bluetoothDevice;
    }

	public LoggerBTLE(String name, BluetoothDevice bluetoothDevice)
    {
        super(name, "");
        mPort = 8000;
        bController = true;

        mSupportsUDP = false; // set specially for this type of logger
        updateBluetoothDevice( bluetoothDevice);
	}

	public void setLogger(String ipAddress, boolean bController)
	{
		mIpAddress = ipAddress;
		this.bController = bController;
	}

	public boolean connect() throws IOException
	{
		Zones.logBle.message("Connecting  to " + getIpAddress() + ":" + getPort() + " as controller " + isController());

        // Put the interface in a reset state
        Interface.reset();
        Interface.resetIntervalAndDuration();

		BtCommunication.connectDevice(mBluetoothDevice, this);

		// Sleep for 100ms waiting for connection attempt to succeed
		SystemClock.sleep(100);

		// Finish setting up the connection
		boolean bOk = connectionDone();
		// This is set to true even when connectionDone reports failure. isConnected also asks
		// BtCommunication, so it can still report false.
		mIsConnected = true;
		return (bOk);
	}

	public boolean connectionDone()
	{
		boolean bOk = true;

        Zones.logBle.message("Connection done");

		// Setup comms as a controller
		mLoggerComms = new LoggerBleCommunication("", 0);

		// Allow time to connect
		SystemClock.sleep(1000);			// Pause for time for setup

		// Do what needs doing when connected....
		setConnected(BtCommunication.isConnected());
		// Recording status and discoverability are set whenever the link is up. The controller
		// status and the data server are set only after the configuration has been read.
		if (BtCommunication.isConnected())
		{
			bOk = readLoggerConfiguration(); // Read and update configuration
			if (bOk)
			{
                Zones.logBle.message("Read configuration");
				EasySense.setStatus(EasySense.ConnectionStatus.sConnectedAsController);
				EasyDataServer.startNewServer();
			}
			EasySense.setRecordStatus(EasySense.RecordingStatus.rNotRecording);
            UdpBeDiscoverable.setDiscoverable(true);
		}

		return bOk;
	}

	public void disconnect()
	{
		// Clients are removed first, then the status is cleared, then the links are closed.
		EasyDataServer.removeAllClients(); // Remove all clients

		mIsConnected = false;
		setConnected(false);
		EasySense.setStatus(EasySense.ConnectionStatus.sNotConnected);
        UdpBeDiscoverable.setDiscoverable(false);
		
		if (mLoggerComms != null)
		{
			mLoggerComms.disconnect();
		}

		// Make sure the viewer is closed too...
		if (mViewerComms != null)
		{
			mViewerComms.stopCommunication();
		}

		setConnected(false);
	}

	@Override
	public boolean isInactive()
	{
		return (false);
	}
	
    public boolean isConnected()
    {
        boolean connected = mIsConnected;

        if (connected)
        {
            BtCommunication.isConnected();
        }
        // Both this object's flag and the Bluetooth link must report connected.
        return (BtCommunication.isConnected() && mIsConnected);
    }

	public class LoggerBleCommunication extends Logger.LoggerCommunicationAsController implements Runnable
	{
		Thread mRunner = null;
		byte[] mRxBuffer = null;
		byte[] msgLength = new byte[8];
		ByteBuffer lengthBuffer = ByteBuffer.wrap(msgLength);
		int rxCount = 0;

		public LoggerBleCommunication(String ipAddress, int port)
		{
			super(ipAddress, port);

			mRxPacketQ = new ArrayBlockingQueue<byte[]>(100);
			mRxBuffer = new byte[1000];
		}

		public void startCommunication()
		{
			if (mRunner == null)
			{
				mRunner = new Thread(this);
			}
			// Thread.start throws IllegalThreadStateException if this is called a second time on
			// the same thread.
			mRunner.start();
		}

		public boolean isConnected()
		{
			return (BtCommunication.isConnected());
		}

		public void disconnect()
		{
			stopCommunication();
			BtCommunication.disconnectDevice(mBluetoothDevice);
		}

		public void closeStreams() throws Exception
		{
			// Nothing to close
		}

		public void writePacket(LoggerMessage message) throws IOException
		{
			BtCommunication.writePacket(message.getPayloadNoHeader());
		}

		byte[] getRxPacket() throws InterruptedException
		{
			return (BtCommunication.getPacket());
		}

		byte[] waitForPacket(byte[] expectedPacketStart) throws IOException, InterruptedException
		{
			byte[] data;
			data = getRxPacket();

			// Returns null when the packet does not begin with the expected bytes, or is shorter
			// than they are.
			if ((expectedPacketStart != null) && (data != null))
			{
				for (int i = 0; i < expectedPacketStart.length; i++)
				{
					if (i >= data.length || data[i] != expectedPacketStart[i])
					{
						data = null; // error
						break;
					}
				}
			}

			return (data);
		}

		// Send a packet back to the logger
		public boolean sendCommand(LoggerMessage message) throws IOException
		{
			boolean bOk = true;

			message.logDetails();
			writePacket(message);

			// Always returns true. A write failure shows up only as an IOException.
			return(bOk);
		}

		public long getDataLength(byte[] byteCount)
		{
			long length = 0;

			// This has to be unsigned so do some massaging
			for (int i = 0; i < 8; i++)
			{
				long singleByte = byteCount[7 - i] & 0xff;
				length = (256 * length) + singleByte;
			}

			return (length);
		}
		
		public void clearQueue()
		{
			mRxPacketQ.clear();
		}


	}


}
