package com.quaderen.easysense;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Static state shared by every caller, so only one logger connection and one packet stream can be
 * in progress at a time. The constructor must run before connectDevice, clear or writePacket,
 * because they use the queues it creates.
 */
public class BtCommunication {
	static Context mContext;
	protected static Handler mHandler = new Handler(Looper.getMainLooper());
	protected static BluetoothAdapter mBluetoothAdapter = null;
	protected static BluetoothGattCharacteristic mNonAckCharacteristic = null;
	protected static BluetoothGatt mBluetoothGatt = null;
	/**
	 * Used as the packet ID when a packet is built. It is written into a single header byte, so
	 * only the low 8 bits go over the air.
	 */
	protected static int mPacketNumber = 0;   // number of the next packet to be transmitted
	protected static BlockingQueue<byte[]> mFromLoggerPacketQ = null;
	protected static BlockingQueue<byte[]> mToLoggerPacketQ = null;
	protected static BlockingQueue<byte[]> mConnectionQ = null;
	protected static BtCommunication mBtCommunication = null;
	protected static Object mSyncConnect = new Object();
	protected static boolean mIsConnected = false;
	
	// the service and characteristic where we write our packets 
	// these are on all our BLE logger loggers
	public static final UUID NONACK_PACKET_SERVICE_UUID = UUID.fromString("66215992-cebb-4e2a-912d-720154727a54");
	public static final UUID NONACK_PACKET_CHARACTERISTIC_UUID = UUID.fromString("dcd78097-d0aa-40fa-b8c2-8884be35b61f");
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	// the services we want to discover on the devices (required for discovery)
	// we actually can't search for the name.
	protected static UUID[] mServices = { NONACK_PACKET_SERVICE_UUID };
	
	// how long to wait for messages on the discovering
	protected static int SCAN_PERIOD = 500;

	// callback for bluetooth devices we discover
    private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        	// An unnamed device is known by its address, as the logger list looks loggers up by name.
        	EasySense.btMessage("Found " + device.getName());
        	EasySense.btMessage(device.toString());
			String loggerName = device.getName();
			if (loggerName == null)
				loggerName = device.getAddress();
			Loggers.getInstance();
			Logger l = Loggers.findLogger(loggerName);
			if (l != null) {
				// This is an exact class match, so a subclass of LoggerBTLE with the same name is
				// neither refreshed nor replaced.
				if (l.getClass() == LoggerBTLE.class) {
					LoggerBTLE bleLogger = (LoggerBTLE) l;
					bleLogger.activity();
					bleLogger.updateBluetoothDevice(device);
				}
			}
			else  {
				// Runs only when no logger of that name is known, so repeated scan results for one
				// device add it once.
				Loggers.addLoggerAndNotifyListeners(new LoggerBTLE(loggerName, device));
			}
        }
    };

	protected static LoggerBTLE mLoggerConnecting = null;
	public static BluetoothDevice mConnectingTo = null;
	public static int mConnectionTries = 0;

	public static ArrayList<byte[]> mLatestPacketsRx = new ArrayList<byte[]>();
	static BtPacket mReceivingPacket = new BtPacket();
	static boolean mDiscovering = false;
	static ArrayList<BtPacket> mPacketLog = new ArrayList<BtPacket>();

	protected boolean mBleAvailable = false;

	// gets the bluetooth adapter and creates the packet and connection queues
	BtCommunication(Context context) {
		mContext = context;
		BluetoothManager bluetoothManager =
				(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// Each of these queues is bounded at 100 entries. put blocks when a queue is full, and add
		// throws.
		mFromLoggerPacketQ = new ArrayBlockingQueue<byte[]>(100);
		mToLoggerPacketQ = new ArrayBlockingQueue<byte[]>(100);
		mConnectionQ = new ArrayBlockingQueue<byte[]>(100);
		mBtCommunication = this;
	}

	/**
	 * is bluetooth available and turned on?
	 */
	public static boolean isAvailable(Context context) {
		boolean available = false;
		BluetoothManager bluetoothManager =
				(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			BluetoothAdapter adapter = bluetoothManager.getAdapter();
			if (adapter != null)
				available = adapter.isEnabled();
		}
		return available;
	}

	// start discovering
	public static void startDiscovery() {
		if (mBluetoothAdapter != null) {
			// Stopping first means the scan callback is never registered twice when discovery is
			// restarted.
			stopDiscovery();
			scanLeDevice(true);
		}
	}
	
	public static void stopDiscovery() {
		if (mBluetoothAdapter != null) {
			scanLeDevice(false);
		}
	}
	
	protected static void scanLeDevice(final boolean enable) {
		if (enable) {
			mBluetoothAdapter.startLeScan(mServices, mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

     /** can call in GATT callback
      * Note - this probably doesn't work - removeBond isn't published
      */
	public static void unPairDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		}
		catch(Exception e) {}
	}
	
	/**
	 * connect to a device
	 * Whether we have connected can be polled with isConnected().
	 */
	public static void connectDevice(BluetoothDevice device, LoggerBTLE logger) {
        // Tears down any previous GATT and empties all three queues. Otherwise a stale result in
        // mConnectionQ would end the wait below straight away.
        disconnectDevice(device);
        clear();
		mLoggerConnecting = logger;
		scanLeDevice(false);// stop scanning
		mConnectingTo = device;
		// Used by onError133: up to 3 reconnect attempts after the first try before it gives up
		// with status 0x85.
		mConnectionTries = 3;

		/**
		 * there seems to be issues with connecting to gatt from the main thread.
		 * So we connect from the main thread after a delay, and wait for the
		 * connection result on a separate thread.
		 *
		 */
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBluetoothGatt = mConnectingTo.connectGatt(mContext, false, mGattCallback);
			}
		}, 500);
		Thread w = new Thread(new waitForconnection());
		w.start();
		try {
			// Blocks the caller until the wait thread ends: at most about 25 s, or sooner when
			// onDescriptorWrite or onConnectionDone puts a result.
			w.join();
		} catch (InterruptedException e) {
		}
		Zones.logBle.message("Joined connection thread");
	}

	/**
	 * disconnect from a device that is currently connected
	 */
	public static void disconnectDevice(BluetoothDevice device) {
		EasySense.btMessage("disconnectDevice");
		// Takes a local copy because mBluetoothGatt may be replaced before the posted runnable
		// runs.
		final BluetoothGatt temp = mBluetoothGatt;
		if (temp != null) {
            if (mNonAckCharacteristic != null)
                temp.setCharacteristicNotification(mNonAckCharacteristic, false);
		    mHandler.post(new Runnable() {
			public void run() {
				temp.disconnect();
				// Cleared only after disconnect has actually been issued on the main thread, not
				// when this method returns.
				mIsConnected = false;
			}
		});
		}
	}

	/**
	 * @return whether we are connected
	 */
	public static boolean isConnected() {
		return mIsConnected;
	}
	
	// wait up to 25 seconds for the result of the connection
	static public void waitForConnect() throws InterruptedException {
		// The result byte is discarded. Callers learn the outcome through isConnected(), not
		// through this method.
		mConnectionQ.poll(25000, TimeUnit.MILLISECONDS);
	}

	public static void clear() {
		// discard any messages 
		mConnectionQ.clear();
		// discard any messages to TX
		mToLoggerPacketQ.clear();
		// discard any messages to RX
		mFromLoggerPacketQ.clear();
	}
	
	protected static void dumpBytes(String prefix, byte[] b) {
        StringBuilder builder = new StringBuilder();
        builder.append(prefix).append(":");
        int hex;
        for (int i = 0; i < b.length; i++) {
            hex = b[i] & 0xff;
            builder.append(Integer.toHexString(hex)).append(" ");
        }
        EasySense.btMessage(builder.toString());
    }
	
	// this is the place where the packet received should be placed
	protected static void addPacketFromLogger(byte[] packet) {
		try {
			mFromLoggerPacketQ.put(packet);
		} catch (InterruptedException e) {
		}
	}
	
	// get the first packet that we received, wait up to 5 seconds
	public static byte[] getPacket() throws InterruptedException {
		byte[] ret = mFromLoggerPacketQ.poll(5, TimeUnit.SECONDS);
		if (ret != null) {
		    Zones.logBle.message("getPacket " + ret.toString());
            byte[] b = new byte[ret.length];
            System.arraycopy(ret, 0, b, 0, ret.length);
            // A copy is kept, so callers who change the returned array do not alter this history
            // of the last 5 packets.
            mLatestPacketsRx.add(b);
            if (mLatestPacketsRx.size() > 5)
                mLatestPacketsRx.remove(0);
            }
		return ret;
	}
	
	protected static synchronized void logPacket(BtPacket p) {
		mPacketLog.add(p);
		// Keeps only the newest 50 packets, both sent and received.
		if (mPacketLog.size() > 50)
			mPacketLog.remove(0);
	}

	static protected class waitForconnection implements Runnable {

		@Override
		public void run() {
			try {
				BtCommunication.waitForConnect();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			EasySense.btMessage("Waited for connect");
		}

	}
	
	public static synchronized String getPacketLog() {
		StringBuilder s = new StringBuilder();
		
		for (int p = 0; p < mPacketLog.size(); p++) {
			BtPacket packet = mPacketLog.get(p);
			BtFragment[] frags = packet.getFragments();

			s.append("Packet ").append(p).append("\r\n");
			for (int f = 0; f < frags.length; f++) {
				s.append(String.format("    Fragment %d: ", f));
				BtFragment frag = frags[f];
				byte [] rawData = frag.getRawData();
				for (int l = 0; l < rawData.length; l++) {
					// A negative byte is sign-extended by %02X, so 0x85 prints as 0xFFFFFF85.
					s.append(String.format(" 0x%02X", rawData[l]));
				}
				s.append("\r\n");
			}
		}
		
		return s.toString();
	}
	
	/**
	 * May run up to 5 s after discovery. Notifications are enabled on mBluetoothGatt, not on the
	 * gatt argument.
	 */
	public void onServicesProbablyDiscovered(BluetoothGatt gatt, int status) {
		List<BluetoothGattService> services = gatt.getServices();
		BluetoothGattService service = gatt.getService(NONACK_PACKET_SERVICE_UUID);
		EasySense.btMessage("onServicesProbablyDiscovered = " + services.size());
		if (service != null) {
			EasySense.btMessage(service.toString());
			mNonAckCharacteristic = service.getCharacteristic(NONACK_PACKET_CHARACTERISTIC_UUID);
			if (mNonAckCharacteristic != null) {
				mNonAckCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

				// I believe the following are a pair. the first enables notifications on the client
				// and the second informs the server that we have enabled notification
				// this presumably allows us to receive messages
				mBluetoothGatt.setCharacteristicNotification(mNonAckCharacteristic, true);
				BluetoothGattDescriptor descriptor = mNonAckCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
				// Writing the CCCD makes the logger send notifications. Its completion in
				// onDescriptorWrite is what signals a finished connection.
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			}
    }
	}

     public static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			final boolean connected = newState == BluetoothGatt.STATE_CONNECTED;
			String connectedString = (connected ? ">> connected" : "<< disconnected");
			Zones.logBle.message("onConnectionStateChange status=" + status + connectedString);
            final BluetoothGatt laterGatt = gatt;
            // Clears the flag only on a fresh connect, so one delayed discovery is allowed per
            // connection.
            if (newState == BluetoothGatt.STATE_CONNECTED && !mIsConnected)
				mDiscovering = false;

			if (newState == BluetoothGatt.STATE_CONNECTED) {
				mIsConnected = true;
				BluetoothDevice device = gatt.getDevice();
				Zones.logBle.message("connected with bond state " + device.getBondState());

				// Service discovery waits 2 s after the connect, and the mDiscovering guard stops
				// a second connect event in that window from starting it twice.
				int discoverDelay = 2000;
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!mDiscovering) {
							mDiscovering = true;
							laterGatt.discoverServices();
							Zones.logBle.message("Discovering services");
						}
					}
				}, discoverDelay);
			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				Zones.logBle.message("STATE_DISCONNECTED");
				// The logger is found while the link still counts as up, so that it can be stopped
				// and disconnected below.
				Logger l = Loggers.getConnectedLogger();
				mIsConnected = false;
				// Status 133 is handled as a connect failure and retried, not as a normal
				// disconnect.
				if (status == 133) {
					onError133();
				} else {
					if (l != null) {
						l.stopLogging();
						l.disconnect();
					}
					if (mNonAckCharacteristic != null)
						mBluetoothGatt.setCharacteristicNotification(mNonAckCharacteristic, false);
					if (mBluetoothGatt != null) {
						if (mNonAckCharacteristic != null) {
							mBluetoothGatt.setCharacteristicNotification(mNonAckCharacteristic, false);
							mNonAckCharacteristic = null;
						}
						refreshDeviceCache();   // may not be necessary, but it is in practice
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Delayed 600 ms after the refresh, and run on the main thread, as
								// the inline comment says. It closes the GATT of the link that went
								// down, which a new connection may since have replaced.
								laterGatt.close();    // close has to be in the main thread
								mIsConnected = false;
							}
						}, 600);
					}
				}
                mIsConnected = false;
			}
		}

		public void onError133(){
			EasySense.SystemCounters.cBle133Errors.action();  // increment the error counter
			Zones.logBle.message("!!!!! 133 !!!!!");
			// Closes the failed GATT before a new one is created, so the failed handle is not
			// reused.
			mBluetoothGatt.close();
			// 133 error - GATT error, try calling the connect again
			if (mConnectionTries > 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mBluetoothGatt = mConnectingTo.connectGatt(mContext, false, mGattCallback);
						// The count goes down only when the retry actually runs, so 3 failures
						// after the first try give up.
						mConnectionTries--;
					}
				});
			}
			else
                onConnectionDone((byte) 0x85);  // give up
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
				super.onServicesDiscovered(gatt, status);
				// Reset here so writes are ignored until the characteristic is found again.
				mNonAckCharacteristic = null;
				if (status == BluetoothGatt.GATT_SUCCESS) {
					Zones.logBle.message("onServicesDiscovered");
					// Set here as well as on connect, so isConnected() is true before
					// notifications are enabled.
					mIsConnected = true; // we are finally connected
					BluetoothGattService service = gatt.getService(NONACK_PACKET_SERVICE_UUID);
					if (service != null) {
						mBtCommunication.onServicesProbablyDiscovered(gatt, status);
						Zones.logBle.message("Found our service without delay");
					} else {
						// need to do a post delay here because not all services seem to be discovered
						mHandler.postDelayed(new Runnable() {
												 @Override
												 public void run() {
													 mBtCommunication.onServicesProbablyDiscovered(gatt, status);
												 }
											 },
								5000);
						Zones.logBle.message("Found our service with delay");
					}
				}

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}

		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			EasySense.btMessage("onDescriptorWrite");
			byte[] ok = new byte[1];
			ok[0] = 0;
			try {
				// Any descriptor write completion counts as success (0), whatever its status.
				mConnectionQ.put(ok); // tell the connecting thread that we are now connected
			} catch (InterruptedException e) {
			}
		}

		public void onConnectionDone(byte status) {
			byte[] ok = new byte[1];
			ok[0] = status;
			try {
				mConnectionQ.put(ok); // pass the connection result to the connecting thread
			} catch (InterruptedException e) {
			}
		}
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != 0)
				Zones.logBle.message("onCharacteristicWrite status=" + status);
			// either get next fragment and write it out or end of packet which calls back
			byte[] newWriteFragment = null;
			try {
				// An empty queue means the packet is finished. The very short wait keeps the
				// binder callback thread from blocking.
				newWriteFragment = mToLoggerPacketQ.poll(1, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
			if (newWriteFragment != null)
				writeFragmentToCharacteristic(newWriteFragment); // write out the next fragment
			else {
				EasySense.SystemCounters.cBlePacketsSent.action();
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			Zones.logBle.message("+onCharacteristicChanged");
			// we received a fragment which forms part of the current receiving packet
			// the last fragment (continuity) is already stashed in the receiving packet
			BtFragment thisFragment = new BtFragment(data);
			// A rejected fragment drops the partial packet and starts a new one. That second add
			// succeeds only if this is fragment 0.
			if (!mReceivingPacket.addFragment(thisFragment)) {
				// fragment out of sequence: drop the partial packet and start again with this fragment
				mReceivingPacket = new BtPacket();
				mReceivingPacket.addFragment(thisFragment);
			}
			
			// do we have a full packet?
			if (mReceivingPacket.isFullPacket()) {
				// Blocks this callback thread if 100 packets are queued and unread.
				addPacketFromLogger(mReceivingPacket.getPayload());
				BtCommunication.logPacket(mReceivingPacket);
				EasySense.SystemCounters.cBlePacketsRx.action();
				mReceivingPacket = new BtPacket();
			}
			Zones.logBle.message("-onCharacteristicChanged");
		}
	};

	public static boolean refreshDeviceCache() {
		try {
			BluetoothGatt localBluetoothGatt = mBluetoothGatt;
			// refresh is a hidden method, so we find it by reflection
			Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
			if (localMethod != null) {
				boolean booleanValue = (Boolean) localMethod.invoke(localBluetoothGatt);
				Zones.logBle.message("Refresh device cache" + booleanValue);
				return booleanValue;
			}
		} catch (Exception e) {
			Zones.logBle.message("An exception occurred while refreshing device");
		}
		return false;
	}

	// write one fragment out on the characteristic
	protected static void writeFragmentToCharacteristic(byte[] fragmentData) {
		if (mNonAckCharacteristic != null && mBluetoothGatt != null) {
            // Set again on every write, since the characteristic may have been fetched fresh after
            // a rediscovery.
            mNonAckCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mNonAckCharacteristic.setValue(fragmentData);
            mBluetoothGatt.writeCharacteristic(mNonAckCharacteristic);
        }
	}
	
	/**
	 * write a packet out: the first fragment is written directly, the rest are
	 * queued in mToLoggerPacketQ
	 * @param payload the packet to write
	 */
	public static void writePacket(byte[] payload) {
		BtPacket btp = new BtPacket(payload, mPacketNumber);
		BtCommunication.logPacket(btp);
		mPacketNumber++;
		// Empties the TX queue, and also any unread received packets and connection results,
		// before this packet's fragments are queued.
		clear();
		// we need to add these to a list of fragments which are to be written out on the characteristic 
		
		Zones.logBle.message("writePacket " + payload.toString());
		BtFragment[] fragments = btp.getFragments();
		
		// make a list of all the fragments we need to write out
		if (fragments.length > 1) {
			for (int i = 1; i < fragments.length; i++) {
				BtFragment f = fragments[i];
				mToLoggerPacketQ.add(f.getRawData());
			}
		}
		// now we do the first fragment, which will callback when written and continue the sending of the other fragments
		writeFragmentToCharacteristic(fragments[0].getRawData());
	}
}
