/*
 * Runs a TCP server that accepts viewer connections on the default viewer port and streams
 * experiment state and recorded data to them. Each accepted socket becomes an EasyDataClient with
 * its own sender thread and a queue of up to 100 messages. The client's constructor fills that
 * queue with the current mode, the experiment setup, the file name and any data already logged, so
 * a viewer that joins late catches up. The rest of the program calls the static methods, which
 * build byte messages with ControllerViewerMessage and broadcast them to every listed client while
 * holding a shared lock. Each client thread drains its queue to the socket, waits for a 4-byte
 * reply after certain messages, and removes itself from the list when the connection fails.
 */
package com.quaderen.easysense;

import android.os.SystemClock;

import com.quaderen.easysense.EasySense.ControllerCommand;
import com.quaderen.easysense.EasySense.DataModeType;
import com.quaderen.easysense.EasySense.ProgramMode;
import com.quaderen.easysense.Timing.TimingExperimentType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class EasyDataServer implements Runnable
{
	/**
	 * Shared instance handed out by getInstance; it is a separate object from mServerComms, which
	 * startNewServer creates for the accept thread.
	 */
	static EasyDataServer mServer = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static EasyDataServer getInstance()
	{
		if (mServer == null)
		{
			mServer = new EasyDataServer();
		}
		return mServer;
	}
	
	/**
	 * Creates the static list only if it is absent; the static field initializer has already made
	 * one, so every instance shares the same list.
	 */
	public EasyDataServer()
	{
		if (mClientList == null) mClientList = new EasyClientList();		
	}
		
	/**
	 * Map of connected viewers, guarded by the outer class's static mClientListLock; because
	 * broadcast holds that lock for its whole loop, two broadcasts never interleave and every
	 * client's queue receives them in the same order.
	 */
	public static class EasyClientList
	{
		// Keyed by the viewer's address and port, so two viewers on one host are both kept.
		private Map<SocketAddress, EasyDataClient> mClientList = new HashMap<SocketAddress, EasyDataClient>();
		public boolean isInList()
		{
			return false;
		}
		
		/**
		 * A second connection from the same remote address and port replaces the earlier entry
		 * rather than adding one.
		 */
		public void addClient(EasyDataClient c)
		{
			mClientListLock.writeLock().lock();
			mClientList.put(c.mSocket.getRemoteSocketAddress(), c);
			mClientListLock.writeLock().unlock();
		}
		
		/**
		 * Takes no lock itself; the outer static removeClient wraps it in the write lock. A null
		 * remote address leaves the map unchanged.
		 */
		public void removeClient(EasyDataClient c)
		{
			SocketAddress address = c.mSocket.getRemoteSocketAddress();
			
			if (address != null)
			{
				mClientList.remove(address);
			}
		}
		
		/**
		 * Interrupts each client's thread and then empties the map under the write lock; each
		 * thread closes its own streams and socket when it leaves its loop, so sockets can stay
		 * open briefly after this returns.
		 */
		public void removeAllClients()
		{
			mClientListLock.writeLock().lock();
			for (EasyDataClient c:mClientList.values())
			{
				c.getInetAddress();
				c.close();
			}
			mClientList.clear();
			mClientListLock.writeLock().unlock();
		}
		
		public int getNumberOfClients()
		{
			return mClientList.size();
		}
		
		/**
		 * Puts the same array into every client's queue, so the array must not be changed after
		 * broadcasting. Each put blocks while that client's 100-slot queue is full, and the write
		 * lock stays held meanwhile, which stalls every other broadcast, add and remove until that
		 * client's thread drains a slot or socketHasClosed clears its queue.
		 */
		public void broadcast(byte[] msg)
		{
			mClientListLock.writeLock().lock();
			for (EasyDataClient c:mClientList.values())
			{
				c.queueMessage(msg);
			}
			mClientListLock.writeLock().unlock();
		}
		
	}
	
	/**
	 * One connected viewer: owns the socket, its buffered streams, the sender thread and the
	 * outgoing queue. The constructor queues catch-up messages, and run sends them and everything
	 * broadcast afterward.
	 */
	public class EasyDataClient implements Runnable
	{
		Socket mSocket = null;
		byte[] mRxBuffer = null;
		BufferedInputStream mInputStream = null;
		BufferedOutputStream mOutputStream = null;
		Thread mThread = null;
		/**
		 * Bounded at 100 messages; puts beyond that block, which is what makes a broadcast wait on
		 * a slow viewer.
		 */
		protected BlockingQueue<byte []> mTxQueue = new ArrayBlockingQueue<byte []>(100);
		
		
		/**
		 * The thread is started before the queue is filled, so when the catch-up data runs past
		 * 100 messages the blocked puts are drained instead of waiting forever. The server adds
		 * this client to the list only after the constructor returns, so broadcasts made while the
		 * catch-up messages are queued do not reach it.
		 */
		public EasyDataClient(Socket socket)
		{
			mSocket = socket;
			try
			{
				// Two-second read timeout: the idle read in run ends with SocketTimeoutException
				// instead of blocking for good, so the loop can check its queue and interrupt flag
				// again.
				mSocket.setSoTimeout(2000);
				// Disables Nagle's algorithm so small notifications go out at once instead of
				// being batched.
				mSocket.setTcpNoDelay(true);
				mSocket.setKeepAlive(false);
				// Relative weights for short connection time, low latency and high bandwidth, in
				// that order; the platform may ignore them.
				mSocket.setPerformancePreferences(2, 0, 1);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			mRxBuffer = new byte[10];
			openStreams();
			mThread = new Thread(this);
			mThread.start();
			
			try
			{
				mTxQueue.put(prepareNewModeNotification());
				// Timing mode queues the timing setup and, if samples exist, the file name and raw
				// timing blocks; newTimingDatablock appends its own timing all-data-sent message.
				// Other modes queue the graph setup and, if samples exist, the file name, the data
				// blocks and an explicit kAllDataSentNotification.
				if (Interface.getProgramMode().equals(EasySense.ProgramMode.kTimingMode))
				{
					mTxQueue.put(prepareNewTimingExperimentNotification());
					if (Interface.getMaxActualNumberOfSamples() > 0)
					{
						mTxQueue.put(prepareNewFilenameNotification());
						newTimingDatablock(mTxQueue);
					}
				}
				else
				{
					mTxQueue.put(prepareNewGraphExperimentNotification());
					if (Interface.getMaxActualNumberOfSamples() > 0)
					{
						mTxQueue.put(prepareNewFilenameNotification());
						// Chooses timestamped blocks in snapshot mode and plain blocks otherwise.
						newValuesBlockForNewClient(mTxQueue);
						mTxQueue.put(prepareMessageWithZeroData(ControllerCommand.kAllDataSentNotification));
					}
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Blocks while this client's queue is full; if interrupted, the message is dropped after
		 * the stack trace is printed.
		 */
		public void queueMessage(byte [] msg)
		{
			try
			{
				mTxQueue.put(msg);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns false if either stream fails to open, leaving that stream null.
		 */
		protected boolean openStreams()
		{
			boolean bOk = true;
			try
			{
				mInputStream = new BufferedInputStream(mSocket.getInputStream());
				mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
			}
			catch (SocketTimeoutException s)
			{
				bOk = false;
				s.printStackTrace();
			}
			catch (IOException e)
			{
				bOk = false;
				e.printStackTrace();
			}
			return bOk;
		}
		
		/**
		 * Only sets the interrupt; the thread itself closes the streams and the socket in
		 * closeStreams once its loop ends.
		 */
		public void close()
		{
			mThread.interrupt();
		}
		
		/**
		 * Closes input, then output, then the socket, nulling each field after it is closed.
		 * Returns true even when closing throws.
		 */
		protected boolean closeStreams()
		{
			try
			{
				if (mInputStream != null)
				{
					mInputStream.close();
					mInputStream = null;
				}
				if (mOutputStream != null)
				{
					mOutputStream.close();
					mOutputStream = null;
				}
				mSocket.close();
				mSocket = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return true;
		}
		
		public InetAddress getInetAddress()
		{
			return mSocket.getInetAddress();
		}
		
		/**
		 * Called on the client's own thread when a write fails, a read reports end of stream, or a
		 * read fails with anything other than a timeout.
		 */
		public void socketHasClosed()
		{
			// Sets this thread's interrupt flag, so the next poll throws InterruptedException or
			// the loop condition fails, and the loop ends.
			mThread.interrupt();
			// Frees a broadcast that waits on this client's full queue while holding the lock
			// that removeClient needs.
			mTxQueue.clear();
			removeClient(this);
		}
		
		/**
		 * Each pass waits up to one second for a queued message. A message is written and flushed,
		 * and if its byte at offset 8 is non-zero, the thread reads a 4-byte reply before going
		 * on. With nothing queued, it does a 4-byte read that either returns data, returns -1 at
		 * end of stream, or times out after two seconds, so an idle pass can take about three
		 * seconds.
		 */
		public void run()
		{
			// Delays the first send by one second; the catch-up messages from the constructor wait
			// in the queue meanwhile.
			SystemClock.sleep(1000);
			boolean bInterrupted = false;
			// Comms loop
            while (!mThread.isInterrupted() && !bInterrupted)
            {
            	// New 4-byte buffer on each pass; only the count returned by read is looked at,
            	// never the bytes.
            	byte [] doneMsg = new byte [4];
            	byte [] msg = null;
                try
                {
                	msg = mTxQueue.poll(1, TimeUnit.SECONDS);
                	if (msg != null)
                	{
	                	try
	                	{
	                		mOutputStream.write(msg);
							mOutputStream.flush();
						}
	                	catch (IOException e)
	                	{
							// The viewer has gone: it is dropped.
							socketHasClosed();
						}
	                	// The byte at offset 8 of the message array decides whether this side
	                	// waits for a reply from the viewer before it sends the next message.
	                	if (msg[8] != 0)
	                	{
	                		try
	                		{
		                		// A read that times out throws SocketTimeoutException, which is
		                		// only printed here, so the viewer stays listed; only exactly 4
		                		// bytes count as the reply.
		                		int r = mInputStream.read(doneMsg, 0, 4);
								// -1 means end of stream: the viewer closed its side.
								if (r == -1) socketHasClosed();
		                		if (r == 4) Zones.logServer.message("Viewer done");
							}
		                	catch (IOException e)
		                	{
								e.printStackTrace();
							}
	                	}
                	}
                	else
                	{
                		try
                		{
		                	int read = mInputStream.read(doneMsg, 0, 4);// This read acts as a poll and blocks rather than returning 0
		                	// Any bytes that arrive while idle are read and discarded; -1 means
		                	// the viewer has closed the connection.
		                	if (read == -1)
		                	{
		                		socketHasClosed();
		                	}
		                    Zones.logViewer.message("Read returned " + read);
						}
		                catch (IOException e)
		                {
		                	// A timeout is the idle poll; any other failure means the viewer has gone.
		                	if (!(e instanceof SocketTimeoutException))
		                	{
		                		e.printStackTrace();
		                		socketHasClosed();
		                	}
		                }
                	}
                	
                }
                catch (InterruptedException e)
                {
                	// Reached when the poll sees the interrupt set by close or socketHasClosed;
                	// mSocket is still set here because closeStreams runs only after the loop.
                	Zones.logServer.message("Interrupted " + mSocket.isConnected() + " Closed " + mSocket.isClosed());
                	bInterrupted = true;
                }
             }
             // Runs however the loop ended, so the socket is always closed on the client's own
             // thread.
             closeStreams();
		}
	}
	
	/**
	 * Shared by every server instance and by all the static notification methods.
	 */
	protected static EasyClientList mClientList = new EasyClientList();
	/**
	 * Every lock taken on it here is the write lock, so it works as a plain mutual-exclusion lock
	 * over adds, removes and broadcasts.
	 */
	private static ReadWriteLock mClientListLock = new ReentrantReadWriteLock();
	
	/**
	 * Bound in run; stays null until the accept thread reaches that point.
	 */
	protected ServerSocket mServerSocket = null;
	
	protected static EasyDataServer mServerComms = null;
    protected static Thread mServerThread = null;
    
    
	/**
	 * Binds the default viewer port and then accepts without end; a failure on one connection is
	 * logged and the loop carries on, while a failure to bind ends the thread after one log
	 * message. The client constructor can block while queuing more than 100 catch-up messages, and
	 * the next accept waits until it returns.
	 */
	public void run()
	{   
		try
		{
			mServerSocket = new ServerSocket(LoggerCommunication.getDefaultViewerPort());
		
			while (true)
			{
				try
				{
					Socket client = mServerSocket.accept();
					
					EasyDataClient e = new EasyDataClient(client);
					
					mClientList.addClient(e);
				}
				catch (Exception e)
				{
		            Zones.logServer.message("ServerActivity accept exception");
				}
			}
		}
		catch (Exception e)
		{
            Zones.logServer.message("ServerSocket exception");
		}
	}
		
	/** Starts a server thread that accepts viewer connections. */
	
	public static void startNewServer()
	{
	    // Each call makes a new server and thread; a second call would try to bind the same port
	    // again, log "ServerSocket exception" and end that thread.
	    mServerComms = new EasyDataServer();
	    mServerThread = new Thread(mServerComms);
	    mServerThread.start();
	}	
	
	// Interfaces between graph and server
	
	public static int getNumberOfClients()
	{
		return mClientList.getNumberOfClients();
	}
	
	
	/**
	 * Called from a client's own thread; wraps the unlocked list removal in the write lock.
	 */
	public static void removeClient(EasyDataClient c)
	{
		mClientListLock.writeLock().lock();
		mClientList.removeClient(c);
		mClientListLock.writeLock().unlock();
	}
	
	public static void removeAllClients()
	{
		if (mClientList != null)
		{
			mClientList.removeAllClients();
		}
	}
	
	/**
	 * Broadcasts the graph setup. If samples exist, it also sends all logged data (timestamped in
	 * snapshot mode) followed by kAllDataSentNotification.
	 */
	public static void newGraphNotification()
	{
		byte [] msg = prepareNewGraphExperimentNotification();
		mClientList.broadcast(msg);
		
		if (Interface.getMaxActualNumberOfSamples() > 0)
		{
			boolean isSnapshot = Interface.getProgramMode().equals(EasySense.ProgramMode.kSnapshotMode);
			if (isSnapshot)
			{
				newTimestampValuesBlock();
			}
			else
			{			
				newValuesBlock();
			}
			
			allDataSent();
		}
	}
	
	/**
	 * Timing mode sends the timing start message; every other mode goes through startLogging.
	 */
	public static void startExperiment()
	{
		if (Interface.getProgramMode().equals(ProgramMode.kTimingMode))
		{
			startTiming();
		}
		else
		{
			startLogging();
		}
	}
	
	public static void stopExperiment()
	{
		if (Interface.getProgramMode().equals(ProgramMode.kTimingMode))
		{
			stopTiming();
		}
		else
		{
			stopLogging();
		}
	}
	
	/**
	 * Viewers first get the graph setup and any existing data, then the file name, and last the
	 * start message with its speed byte.
	 */
	public static void startLogging()
	{
		newGraphNotification();
		EasySense.SystemCounters.cStartLogToViewer.action();
		
		byte [] msg;
		msg = prepareNewFilenameNotification();
		mClientList.broadcast(msg);
		
		msg = prepareStartLogNotification();
		mClientList.broadcast(msg);
	}
	
	public static void stopLogging()
	{
		EasySense.SystemCounters.cStopLogToViewer.action();
		byte [] msg = prepareStopLogNotification();
		Zones.logServer.message("Stop log");
		mClientList.broadcast(msg);
	}
	
	/**
	 * The ratio is cut to one byte, so a ratio of 300 arrives as 44.
	 */
	public static void easylogRatioChange(int ratio)
	{
		byte [] msg = prepareEasylogRatioNotification(ratio);
		Zones.logServer.message("Ratio");
		mClientList.broadcast(msg);
	}
	
	/**
	 * Splits all data recorded so far into blocks with about 1024 bytes of sample payload each and
	 * puts them on one client's queue. In snapshot mode with 3 channels a sample takes 3*4+8 = 20
	 * bytes, so 1024/20 = 51 samples per block, and 120 samples go out as 51, 51 and 18. The 1024
	 * budget covers only sample bytes; the three header shorts and the message framing come on
	 * top.
	 */
	public static void newValuesBlockForNewClient(BlockingQueue<byte []> txQ)
	{
		int [] onChannels = Interface.getListOfOnChannels();
		int numberOfSamples = Interface.getMaxActualNumberOfSamples();
		byte [] block = null;
		int timestampSize = Interface.getProgramMode().equals(ProgramMode.kSnapshotMode) ? 8 : 0;
		int blockSize = 1024;
		int samplesPerBlock = blockSize / (onChannels.length*4 + timestampSize);
		int samplesThisBlock;
			
		for (int samplesSent = 0; samplesSent< numberOfSamples; )
		{
			samplesThisBlock = samplesPerBlock;
			
			if (samplesThisBlock > numberOfSamples-samplesSent)
			{
				samplesThisBlock = numberOfSamples-samplesSent;
			}
			Zones.logServer.message("DataBlock start "+ samplesSent + " samples " + samplesThisBlock);
			if (timestampSize == 0)
			{
				block = prepareDataBlock(samplesSent, samplesThisBlock, onChannels);
			}
			else
			{
				block = prepareTimestampDataBlock(samplesSent, samplesThisBlock, onChannels);
			}
			try
			{
				// If the put is interrupted, that block is dropped without notice and the loop
				// goes on to the next one.
				txQ.put(block);
			}
			catch (InterruptedException e)
			{
			}
			samplesSent+=samplesThisBlock;
		}
	}
	/**
	 * Broadcast form with no timestamps: 4 bytes per channel, so 5 channels give 1024/20 = 51
	 * samples per block. Nothing is sent when no client is listed. With no channels on, the
	 * divisor is zero and the division throws ArithmeticException.
	 */
	public static void newValuesBlock()
	{
		int [] onChannels = Interface.getListOfOnChannels();
		int numberOfSamples = (int)Interface.getNumberOfSamples();
		byte [] block = null;
		if (mClientList.getNumberOfClients() > 0)
		{
			int blockSize = 1024;
			int samplesPerBlock = blockSize / (onChannels.length*4);
			int samplesThisBlock;
			
			for (int samplesSent = 0; samplesSent< numberOfSamples; )
			{
				samplesThisBlock = samplesPerBlock;
				
				if (samplesThisBlock > numberOfSamples-samplesSent)
				{
					samplesThisBlock = numberOfSamples-samplesSent;
				}
				Zones.logServer.message("DataBlock start "+ samplesSent + " samples " + samplesThisBlock);
				block = prepareDataBlock(samplesSent, samplesThisBlock, onChannels);
				mClientList.broadcast(block);
				samplesSent+=samplesThisBlock;
			}
		}
	}
	/**
	 * Queue form of the timestamped split; it checks the global client count, so nothing reaches
	 * txQ while the list is empty.
	 */
	public static void newTimestampValuesBlockForNewClient(BlockingQueue<byte []> txQ)
	{
		int [] onChannels = Interface.getListOfOnChannels();
		int numberOfSamples = (int)Interface.getNumberOfSamples();
		byte [] block = null;
		if (mClientList.getNumberOfClients() > 0)
		{
			int blockSize = 1024;
			int samplesPerBlock = blockSize / (onChannels.length*4 + 8);
			int samplesThisBlock, samplesSent;
			
			for (samplesSent = 0; samplesSent< numberOfSamples; )
			{
				samplesThisBlock = samplesPerBlock;
				
				if (samplesThisBlock > numberOfSamples-samplesSent)
				{
					samplesThisBlock = numberOfSamples-samplesSent;
				}
				Zones.logServer.message("DataBlock start "+ samplesSent + " samples " + samplesThisBlock);
				block = prepareTimestampDataBlock(samplesSent, samplesThisBlock, onChannels);
				try
				{
					txQ.put(block);
				}
				catch (InterruptedException e)
				{
				}
				samplesSent+=samplesThisBlock;
			}
			if (samplesSent > 0) prepareMessageWithZeroData(ControllerCommand.kAllDataSentNotification);
		}
	}
	/**
	 * Broadcast form of the timestamped split, budgeting 8 bytes per sample for the timestamp;
	 * nothing is sent when no client is listed.
	 */
	public static void newTimestampValuesBlock()
	{
		int [] onChannels = Interface.getListOfOnChannels();
		int numberOfSamples = (int)Interface.getNumberOfSamples();
		byte [] block = null;
		if (mClientList.getNumberOfClients() > 0)
		{
			int blockSize = 1024;
			int samplesPerBlock = blockSize / (onChannels.length*4 + 8);
			int samplesThisBlock;
			
			for (int samplesSent = 0; samplesSent< numberOfSamples; )
			{
				samplesThisBlock = samplesPerBlock;
				
				if (samplesThisBlock > numberOfSamples-samplesSent)
				{
					samplesThisBlock = numberOfSamples-samplesSent;
				}
				Zones.logServer.message("DataBlock start "+ samplesSent + " samples " + samplesThisBlock);
				block = prepareTimestampDataBlock(samplesSent, samplesThisBlock, onChannels);
				mClientList.broadcast(block);
				samplesSent+=samplesThisBlock;
			}
		}
	}
	
	public static void newMode()
	{
		// Send a newMode notification to all 
		byte [] msg = prepareNewModeNotification();
		mClientList.broadcast(msg);
	}
	
	public static void newExperimentNotification()
	{
		if (Interface.getProgramMode().equals(ProgramMode.kTimingMode))
		{
			newTimingExperimentAndData();
		}
		else
		{
			newGraphNotification();
		}
	}
	
	/**
	 * Sends the busy flag together with the title and message strings.
	 */
	public static void setBusyState(String title, String message, boolean busy)
	{
		mClientList.broadcast(prepareSetBusyState(title, message, busy));
	}
	
	/**
	 * The sample values for the given index are read at the time the message is built.
	 */
	public static void newSamples(short sampleNumber)
	{
		byte [] msg = prepareNewSamplesNotification(sampleNumber);
		mClientList.broadcast(msg);
	}
	
	public static void newSnapshot(int sampleNumber, TimeSpan t, float[] samples)
	{
		mClientList.broadcast(prepareNewSnapshotNotification(sampleNumber, t, samples));
	}

	public static void startTiming()
	{
		mClientList.broadcast(ControllerViewerMessage.newMessage(ControllerCommand.kTimingStartLogNotification));
	}
	
	public static void stopTiming()
	{
		mClientList.broadcast(ControllerViewerMessage.newMessage(ControllerCommand.kTimingStopLogNotification));
	}
	
	public static void newTimingSample(int edges, double time)
	{
		mClientList.broadcast(prepareNewTimingSampleNotification(edges, time));
	}
	
	/**
	 * A non-null queue means the blocks go to that one client (catch-up); null means they are
	 * broadcast. With data present samplesPerBlock becomes 117, and each sample is 1 edge byte
	 * plus an 8-byte double, so 250 samples go out as 117, 117 and 16.
	 */
	public static void newTimingDatablock(BlockingQueue<byte []> client)
	{
		final ArrayList<Interface.TimingRawSample> rawData;
		
		rawData = Interface.getRawTimingData();
		
		int numberOfRawSamples = rawData.size();
		int samplesSent, samplesThisBlock;
		int samplesPerBlock = 113;
		byte [] block = null;
		// Blocks are built only when samples exist and there is a target: the given queue, or at
		// least one listed client.
		if ((numberOfRawSamples > 0) && ((EasyDataServer.getNumberOfClients() > 0)||(client != null)) )
		{
			samplesPerBlock+=4;
			
			for (samplesSent = 0; samplesSent < numberOfRawSamples; )
			{
				samplesThisBlock = samplesPerBlock;
				if (samplesThisBlock > numberOfRawSamples-samplesSent) samplesThisBlock = numberOfRawSamples-samplesSent;
				Zones.logServer.message("prepareTimingDatablock start "+ samplesSent + " samples " + samplesThisBlock);
				block = prepareTimingDatablock(samplesSent, samplesThisBlock, rawData);
				if (client != null)
				{
					try
					{
						client.put(block);
					}
					catch (InterruptedException e)
					{
					}
				}
				else
				{
					mClientList.broadcast(block);
				}
				samplesSent+=samplesThisBlock;
			}		
		}
		// Sent whether or not any blocks went out, so even an empty run ends with the timing
		// all-data-sent message.
		block = ControllerViewerMessage.newMessage(ControllerCommand.kTimingAllDataSentNotification);
		
		if (client != null)
		{
			try
			{
				client.put(block);
			}
			catch (InterruptedException e)
			{
			}
		}
		else
		{
			mClientList.broadcast(block);
		}
	}

	
	public static void newTimingSetup()
	{
		mClientList.broadcast(prepareNewTimingExperimentNotification());
	
	}
	
	/**
	 * Does nothing outside timing mode; otherwise it sends the mode, the setup, the file name, and
	 * then the data, which ends with the timing all-data-sent message.
	 */
	public static void newTimingExperimentAndData()
	{
		if (Interface.getProgramMode().equals(ProgramMode.kTimingMode))
		{
			newMode();
			newTimingSetup();
			mClientList.broadcast(prepareNewFilenameNotification());
			newTimingDatablock(null);
		}
	}
	
	/**
	 * Sends the mode before the experiment setup and data, in the same order the client
	 * constructor uses.
	 */
	public static void newFileToViewers()
	{
		newMode();
		newExperimentNotification();
	}
	
	public static void newValues(float[] samples)
	{
		byte [] msg = prepareNewValuesNotification(samples);
		mClientList.broadcast(msg);	
	}	
	
	public static void allDataSent()
	{
		mClientList.broadcast(prepareMessageWithZeroData(ControllerCommand.kAllDataSentNotification));
	}
	public static void allTimingDataSent()
	{
		mClientList.broadcast(prepareMessageWithZeroData(ControllerCommand.kTimingAllDataSentNotification));
	}
		
	/**
	 * The mode goes out as the single byte given by getInt.
	 */
	protected static byte [] prepareNewModeNotification()
	{
		ProgramMode mode = Interface.getProgramMode();
		Zones.logServer.message("newMode " + mode.getString());
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		m.putNextDataByte((byte) mode.getInt());
		
		return m.prepareToSend(ControllerCommand.kNewModeNotification);
	}
	
	/**
	 * The payload is a single speed byte: 0 for standard, 1 for fast logging.
	 */
	protected static byte [] prepareStartLogNotification()
	{
		boolean bFast = Interface.isFastLogging();
		byte speed = 0;// standard
		
		if (bFast) speed = 1;// high speed
		
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		m.putNextDataByte(speed);
		
		return m.prepareToSend(ControllerCommand.kStartLogNotification);
	}
	
	protected static byte [] prepareStopLogNotification()
	{
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		return m.prepareToSend(ControllerCommand.kStopLogNotification);
	}
	
	/**
	 * Payload: channel count short, sample number short, index of the first live channel as a
	 * short, then one float per on channel.
	 */
	protected static byte [] prepareNewSamplesNotification(short sampleNumber)
	{
		float [] samples = Interface.getSamplesForOnChannels(sampleNumber);
		
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		
		// TODO Send a message so that viewer knows that it must reset the number of channels used
		m.putNextDataShort(samples.length);
		
		m.putNextDataShort(sampleNumber);
		m.putNextDataShort(Interface.getIndexOfFirstLiveChannel());
		for (int i=0; i<samples.length; i++)
		{
			m.putNextDataFloat(samples[i]);
		}
		
		return m.prepareToSend(ControllerCommand.kNewSamplesNotification);
	}

	/**
	 * Field order differs from the new-samples message: sample number, timestamp, channel count,
	 * first live channel, then the floats.
	 */
	protected static byte [] prepareNewSnapshotNotification(int sampleNumber, TimeSpan t, float[] samples)
	{
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		m.putNextDataShort(sampleNumber);
		m.putNextDataTimestamp(t);
		m.putNextDataShort(samples.length);
		
		m.putNextDataShort(Interface.getIndexOfFirstLiveChannel());
		for (int i=0; i<samples.length; i++)
		{
			m.putNextDataFloat(samples[i]);
		}
		
		return m.prepareToSend(ControllerCommand.kNewSnapshotNotification);
	}
	
	//============= T I M I N G ===================
	public static byte [] prepareNewTimingSampleNotification(int edges, double time)
	{
		// Edges are cut to one byte, followed by the time as a double.
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		m.putNextDataByte((byte)edges);
		m.putNextDataDouble(time);
		return m.prepareToSend(ControllerCommand.kTimingNewSampleNotification);
	}
	
	/**
	 * Payload: experiment type index byte, six floats (SIC length through picket pitch), picket
	 * increment short, pulley diameter float, spokes and pulley increment shorts, then a count
	 * byte and one 0/1 byte per channel choice.
	 */
	public static byte [] prepareNewTimingExperimentNotification()
	{
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		
		// Timing experiment type
		m.putNextDataByte((byte)TimingExperimentType.getIndexForExperimentType(Interface.getTimingExperimentType()));
	
		// Timing experiment variables
		m.putNextDataFloat(Interface.getDataFloat(Interface.InterfaceData.dataTimingSICLength));
		m.putNextDataFloat(Interface.getDataFloat(Interface.InterfaceData.dataTimingSegLength));
		m.putNextDataFloat(Interface.getDataFloat(Interface.InterfaceData.dataTimingDistanceAtoB));
		m.putNextDataFloat(Interface.getDataFloat(Interface.InterfaceData.dataTimingMassA));
		m.putNextDataFloat(Interface.getDataFloat(Interface.InterfaceData.dataTimingMassB));
		m.putNextDataFloat(Interface.getDataFloat(Interface.InterfaceData.dataTimingPicketPitch));
		m.putNextDataShort(Interface.getDataInteger(Interface.InterfaceData.dataTimingPicketIncrement));
		m.putNextDataFloat(Interface.getDataFloat(Interface.InterfaceData.dataTimingPulleyDiameter));
		m.putNextDataShort(Interface.getDataInteger(Interface.InterfaceData.dataTimingPulleyNumSpokes));
		m.putNextDataShort(Interface.getDataInteger(Interface.InterfaceData.dataTimingPulleyIncrement));

		boolean [] channelChoices = Interface.getTimingChannelChoices();
		Interface.dumpChannelChoices(channelChoices);// =TODO test - remove
		int channelLength = Timing.getDataColumnsForExperiment(Interface.getTimingExperimentType()).getNumberOfColumns();
		// The count is capped by both sources: an experiment with 4 columns and 6 stored choices
		// sends 4 choice bytes.
		int numberChoicesToShare = Math.min(channelLength, channelChoices.length);
		
		// Channel choices
		// next byte is number of channel booleans to follow
		m.putNextDataByte((byte)numberChoicesToShare);
		
		Zones.logServer.message(numberChoicesToShare + " channel choices for viewer");
		
		for (int i=0; i<numberChoicesToShare; ++i)
		{
			m.putNextDataByte((byte)(channelChoices[i]?1:0));
		}
		
		return m.prepareToSend(ControllerCommand.kTimingNewSetupNotification);
	}
	
	/**
	 * Reads rawSamples from startRawData to startRawData+numberSamples-1, which the caller keeps
	 * inside the list. Each sample adds one edge byte and one double.
	 */
	protected static byte [] prepareTimingDatablock(int startRawData, int numberSamples, ArrayList<Interface.TimingRawSample> rawSamples)
	{
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
				
		// startRawData, numberSamples, then edges and time for each sample
		// startRawData is index of first sample (GLOBAL in buffer)
		m.putNextDataShort(startRawData);
		
		// number samples in block : needs to match numberSamples in calculation
		// of how many samples fit into messages calculation in newTimingDatablock()
		m.putNextDataShort(numberSamples);
		
		int endRawData = startRawData + numberSamples;
		for (int i=startRawData; i<endRawData; i++)
		{
			Interface.TimingRawSample r = rawSamples.get(i);
			m.putNextDataByte((byte)r.getEdges());
			m.putNextDataDouble(r.getTime());
		}
		byte [] block = m.prepareToSend(ControllerCommand.kTimingNewDataNotification);
		
		Zones.logServer.message("prepareTimingDatablock " + startRawData + " " + numberSamples + " block length " + block.length);
		
		return block;
	}

	/**
	 * Payload: value count short followed by one float per value.
	 */
	protected static byte [] prepareNewValuesNotification(float[] samples)
	{
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		
		m.putNextDataShort(samples.length);
		for (int i=0; i<samples.length; i++)
		{
			m.putNextDataFloat(samples[i]);
		}
		
		return m.prepareToSend(ControllerCommand.kUpdateValuesNotification);
	}
		
	protected static byte [] prepareEasylogRatioNotification(int ratio)
	{
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		m.putNextDataByte((byte)ratio);
		return m.prepareToSend(ControllerCommand.kEasylogRatioNotification);
	}
	
	/**
	 * Payload is the single file name string.
	 */
	protected static byte [] prepareNewFilenameNotification()
	{
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		m.putNextUnicodeString(Interface.getStartLogTimeOnlyFileName());
		return m.prepareToSend(ControllerCommand.kNewFilenameNotification);
	}

	protected static byte [] prepareSetBusyState(String title, String message, boolean bBusy)
	{
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		byte busy = 0;
		if (bBusy) busy = 1;
		m.putNextDataByte(busy);
		m.putNextUnicodeString(title);
		m.putNextUnicodeString(message);
		return m.prepareToSend(ControllerCommand.kViewerBusyNotification);
	}

	/**
	 * Empty payload; used for the all-data-sent notifications.
	 */
	protected static byte [] prepareMessageWithZeroData(ControllerCommand cmd)
	{
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		return m.prepareToSend(cmd);
	}
	
	/**
	 * Payload: data mode byte, expected sample count short, interval as a long, channel count
	 * byte, then for each described channel its name, units, range min and max floats, decimals
	 * byte and sensor class byte.
	 */
	protected static byte [] prepareNewGraphExperimentNotification()// Notify the clients of an Graph experiment
	{
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();

		m.putNextDataByte((byte)DataModeType.kContinuous.toInt());
		m.putNextDataShort((short) Interface.getNumberOfSamplesExpected());
	
		long interval = Interface.getIntervalInMicroSeconds();
		// Microseconds times 10 gives 100 ns units: 250 µs becomes 2500.
		m.putNextDataLong(interval*10);// Interval in 100ns units
		
		// The patch after prepareToSend writes at this same index, so it relies on this offset
		// being valid in the returned array.
		int indexNumberChannels = m.getCurrentPosition();
		m.putNextDataByte((byte)Interface.getNumberOfChannels());// Dummy - will set later
	
		// TODO sort out variable number of channels discrepancy
		int numberOfChannels=0;
		for (int i=0; i<Interface.getNumberOfChannels(); i++)
		{
			ChannelInfo c = Interface.getChannel(i);
			
			// Only channels that are on and have a sensor are described, so the count can be
			// smaller than getNumberOfChannels; 4 channels with one off give 3.
			if (c.isOn() && !c.isNoSensor())
			{
				m.putNextUnicodeString(c.getName());
				m.putNextUnicodeString(c.getUnits());
				m.putNextDataFloat(c.getRangeMin());
				m.putNextDataFloat(c.getRangeMax());
				m.putNextDataByte((byte)c.getNumberOfDecimals());
				m.putNextDataByte((byte)c.getSensorClass());
				++numberOfChannels;
			}
		}
		
		byte[] msg =  m.prepareToSend(ControllerCommand.kNewGraphSetupNotification);
		
		msg[indexNumberChannels] = (byte)numberOfChannels;// Patch dummy above with actual
		
		return msg;
	}
	
	/**
	 * Payload: start sample, sample count and channel count as shorts, then the samples row by
	 * row, one float per listed channel; 2 channels and 3 samples give 6 floats, 24 bytes.
	 */
	protected static byte [] prepareDataBlock(int startSample, int numberOfSamples, int[] channelList)
	{			
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		
		m.putNextDataShort(startSample);
		m.putNextDataShort(numberOfSamples);
		m.putNextDataShort(channelList.length);

		for ( int i = 0; i < numberOfSamples; i++ )
		{
			for ( int c = 0; c < channelList.length; c++ )
			{
				m.putNextDataFloat(Interface.getDataSample(channelList[c], i+startSample));
			}
		}

		return m.prepareToSend(ControllerCommand.kNewGraphDataBlockNotification);
	}
	
	/**
	 * Same layout as the plain block, except that each row is preceded by its sample's timestamp.
	 */
	protected static byte [] prepareTimestampDataBlock(int startSample, int numberOfSamples, int[] channelList)
	{			
		ControllerViewerMessage m = new ControllerViewerMessage();
		m.clear();
		
		m.putNextDataShort(startSample);
		m.putNextDataShort(numberOfSamples);
		m.putNextDataShort(channelList.length);

		for ( int i = 0; i < numberOfSamples; i++ )
		{
			m.putNextDataTimestamp(Interface.getTimestamp(i+startSample));
			for ( int c = 0; c < channelList.length; c++ )
			{
				m.putNextDataFloat(Interface.getDataSample(channelList[c], i+startSample));
			}
		}

		return m.prepareToSend(ControllerCommand.kNewTimestampDataBlockNotification);
	}
}
