package com.quaderen.easysense;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Global class for EasySense constants, enumerations and logging utilities.
 * 
 */
public class EasySense {

	/** 
	 * EasySense current version.
	 *   
	 *   <p>Name: the app version.
	 *   <p>Revision: the sub-version.
	 */
    final static String mVersion = "Version 1.09($Revision: 501 $)";

	 /** Can't find a nice way to determine the number of channels from the screen size.
     * <p>While this is ridiculously large, it avoids having to change this if more channels are added.
	 */
	final static int numberOfChannels = 100;

	/** 
	 * EasySense test mode flag.
	 * <p>When true displays additional messages and numbers (good for tuning).
	 */
    static boolean mTestMode = false;
    
	/** 
	 * Maximum number of digits that can go in a number edit box.
	 * <p>Should be greater than the legend in order to allow for some change in the legend while a zoom is active.
	 */
    static int mMaximumDigits = 5;
    
	/**
	 * The static instance of EasySense itself.
	 */
	static EasySense mThis = null;

	/**
	 * The control that the graph will need to be redrawn.
	 * <p>Set by user interface (mainly to start with) and reset by graph.
	 */
	static AtomicBoolean mRedrawGraph = null;
	
	/**
	 * The control that there are new samples in the internal data buffers that need to be processed.
	 * <p>Set by communications thread or snapshot thread and reset by data block handler.
	 */
	static AtomicBoolean mNewSamples = null;
	
	/**
	 * The handler for the main EasysenseActivity thread.
	 */
	static EasysenseActivity.EasysenseHandler mHandler = null;	
	
	/**
	 * The table of all the current Fragment handlers.
	 * The handler for each EasySense fragment.
	 */
	static HashMap<EasySenseFragment, Handler> mHandlers = new HashMap<EasySenseFragment, Handler>();
	
	/**
	 * The connection status between EasySense and the logger(s).
	 * <p>Never set this directly, instead use EasySense.setStatus().
	 */
	private static ConnectionStatus mStatus = ConnectionStatus.sNotConnected;
	
	/** This is the lock that protects the connection status. */
	private static ReadWriteLock mStatusLock = new ReentrantReadWriteLock();

	/** 
	 * A status variable for when recording.
	 * <p>Never set this directly, instead use EasySense.setRecordStatus().
	 */
	static RecordingStatus mRecordStatus = RecordingStatus.rNotRecording;
	
	/**
	 * The lock that protects the recording status.
	 */
	private static ReadWriteLock mRecordStatusLock = new ReentrantReadWriteLock(); 

	/**
	 * The developer mode feature flag.
	 * <p>When true the development only features are enabled.
	 */
    static boolean mDevModeFeature = false;
    
	/**
	 * The colours for up to 20 channels.
	 */
    private static int[] sensorColors = { Color.rgb(255, 0, 0), /* Channel 0:  Red */
        							Color.rgb(0, 0, 255),	    /* Channel 1:  Blue */
        							Color.rgb( 0, 232, 0),	    /* Channel 2:  Green */
        							Color.rgb(255, 0, 255),	    /* Channel 3:  Magenta */
        							Color.rgb(192, 192, 0),	    /* Channel 4:  Dark yellow */
        							Color.rgb(255, 128, 0),	    /* Channel 5:  Orange */
        							Color.rgb(176,  98, 255),	/* Channel 6:  Lilac */
        							Color.rgb( 64,  0,   0),	/* Channel 7:  Brown */
        							Color.rgb(128, 128, 128),	/* Channel 8:  Grey */
        							Color.rgb(198, 255, 0),	    /* Channel 9:  Yellowish green */
        							Color.rgb(255, 128, 128),	/* Channel 10: Pinkish orange */
        							Color.rgb(128, 0,   128),	/* Channel 11: Purple */
        							Color.rgb(0,   128, 255),	/* Channel 12: Sky blue */
        							Color.rgb(128, 64,  0),	    /* Channel 13: Rusty brown */
        							Color.rgb(255, 255, 0),	    /* Channel 14: Yellow */
        							Color.rgb(0,   0,   128),	/* Channel 15: Dark blue */
        							Color.rgb(117, 117, 117),	/* Channel 16: Mid grey */
        							Color.rgb( 63, 123, 123),	/* Channel 17: Dull cyan */ 
        							Color.rgb(255, 196, 255),	/* Channel 18: Light pink/lilac */
        							Color.rgb(136, 224, 120),	/* Channel 19: Light green */};

	/**
	 * The width of the border for the main graph.
	 * <p>The border is required to give space for scale numbers and the x axis ruler.  The scale numbers on the left are cut off rather than appearing at the edge though.
	 */
    protected static float mBorder = 8;

	/**
	 * The padding around text in a popup chart.
	 */
    protected static int mPopupBorder = 20;

	/**
	 * The default grid line width.
	 * <p>Used for graph and table lines.
	 */
    protected static int mLineWidth = 4;

	/**
	 * The width of the graph numerical scale ticks.
	 */
    protected static float mTickWidth = 10;

	/**
	 * The text size for main screen labels (i.e. values shown on the axes and legend outside the graph).
	 * <p>It is also used for the graph and table inside legends.
	 */
    protected static float mLabelTextSize = 10;

	/**
	 * The text size for number picker dialogs in px.
	 */
    protected static float mPickerTextSizePx = 16;

	/**
	 * The text size for axis legends only (NOT the numbers on the axes which are also called "axis legends"!).
	 */
    protected static float mAxisLegendTextSize = 9;

	/**
	 * The graph tool that might be shown on the graph.
	 * <p>Default is none.
	*/
    static GraphFragment.GraphTool mGraphTool = GraphFragment.GraphTool.tNone;
    
	/**
	 * Whether the graph grid should be drawn.
	 * <p>Default is on for legibility of the data.
	 */
	static boolean mGridOn = true;

	/**
	 * Overlay mode indicator.
	 * <p>Default is off.
	 */
	static boolean mOverlayOn = false;

	/**
	 * Ready to record indicator (local to easysense).
	 * <p>Default is not ready.
	 */
	static boolean mReadyToRecord = false;

	/**
	 * Draw data points indicator.
	 * <p>Default is to draw lines between the data points.
	 */
	static boolean mDrawPoints = false;

	/**
	 * Draw as bar graph indicator.
	 * <p>Default is other than a bar graph (i.e. false).
	 */
	static boolean mIsBarGraph = false;
	
	/**
	 * The current viewing an overlay indicator.
	 */
	static boolean mIsViewingOverlay = false;
	
	/**
	 * The Android App files directory where the configuration and current log files are kept.
	 */
	static String mFilesDir = null;
	
	/**
	 * The number of communications CRC or retries error messages discarded.
	 */
	static int mCommsRetries = 0;

	/**
	 * The number of graph updates.
	 */
    protected static int mGraphUpdates = 0;
    
	/**
	 * The default format for integers between 0 and 2 digits long.
	 * <p>Time, month, day, etc.
	 */
    protected static String mTwoDigitFormat = "%02d";

	/**
	 * The user name for this email or other personalisation.
	 */
	static String mDeviceOwnerName = "Andoid";
	
	/**
	 * This method is used to add handlers to fragments.
	 * <p>Fragments call this on creation.
	 * @param f - the fragment happening now.
	 * @param h - the handler for the fragment.
	 */
	public static void addHandler(EasySenseFragment f, Handler h)
	{
		// Registering again for the same fragment replaces its earlier handler.
		mHandlers.put(f, h);
	}
	
	/**
	 * This method retrieves the handler for a fragment.
	 * @param f - the fragment handler to be retrieved.
	 * @return the handler for the named fragment.
	 */
	public static Handler getHandler(EasySenseFragment f)
	{
		Handler h = null;
		// A fragment with no handler registered yields null.
		if(mHandlers.containsKey(f))
		{
			h = mHandlers.get(f);
		}
		return h;
	}

	/**
	 * The UDP and TCP socket communications output method.
	 * <br>This is called by the communications module, mostly on the network receive thread.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
	 * @param message - the message to be sent
	 */
    public static void networkMessage(String message)
    {
    	Zones.logNetwork.message(message);
    }
    
	/**
	 * The Graph Fragment output method.
	 * <br>This is called by the fragment module.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
	 * @param message - the message to be sent
	 */
    public static void fragmentMessage(String message)
    {
    	Zones.logFragment.message(message);
    }

	/**
	 * The Range Activity output method.
	 * <br>This is called by the axis ranging module.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
	 * @param message - the message to be sent
	 */
    public static void rangeMessage(String message)
    {
    	Zones.logRange.message(message);
    }

	/**
	 * The X Axis info Activity output method.
	 * <br>This is called by the X Axis module.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
	 * @param message - the message to be sent
	 */
    public static void xaxisMessage(String message)
    {
    	Zones.logX.message(message);
    }

	/**
	 * The User Interface Activity output method.
	 * <br>This is called by the User Interface module.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
	 * @param message - the message to be sent
	 */
    public static void interfaceMessage(String message)
    {
    	Zones.logInterface.message(message);
    }

	/**
	 * The Retrieve Activity output method.
	 * <br>This is called by the Retrieval module.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
	 * @param message - the message to be sent
	 */
    public static void retrieveMessage(String message)
    {
    	Zones.logRetrieve.message(message);
    }

	/**
	 * The Activity Activity output method.
	 * <br>This is called by modules interested in the execution of an activity or the app itself.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
	 * @param message - the message to be sent
	 */
    public static void activityMessage(String message)
    {
    	Zones.logActivity.message(message);
    }

	/**
	 * The Viewer output method.
	 * <br>This is called by the viewer module.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
	 * @param message - the message to be sent.
	 */
    public static void viewerMessage(String message)
    {
    	Zones.logViewer.message(message);
    }
    
	/**
	 * The Trigger output method.
	 * <br>This is called by the trigger module.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
	 * @param message - the message to be sent.
	 */
    public static void triggerMessage(String message)
    {
    	Zones.logTrigger.message(message);
    }
    
	/**
	 * The Table output method.
	 * <br>Called by the table screen module.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
	 * @param message - the message to be sent.
	 */
    public static void tableMessage(String message)
    {
    	Zones.logTable.message(message);
    }
    
    /**
     * The Graph output method.
	 * <br>Called by the graph fragment.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
     * @param message - string to log
     */
    public static void graphMessage(String message)
    {
    	Zones.logGraph.message(message);
    }
    
    /**
     * The Discovery output method.
	 * <br>Called by the discovery module.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
     * @param message - string to log
     */
    public static void discoveryMessage(String message)
    {
    	Zones.logDiscovery.message(message);
    }

    /**
     * The Bluetooth output method.
	 * <br>Called from the bluetooth module.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
     * @param message - string to log
     */
    public static void btMessage(String message)
    {
    	Zones.logBle.message(message);
    }

    /**
     * The Touch output method.
	 * <br>Called from GraphView.
	 * <p>This can be switched on or off by disabling or enabling it in the zones descriptor.
     * @param message - string to log
     */
    public static void touchMessage(String message)
    {
    	Zones.logTouch.message(message);
    }
    
  /**
   * Singleton EasySense get instance pattern.
   * <p>This will avoid the need for passing the context!
   * @return this instance of the grandparent level EasySense singleton.
   */
	public static EasySense getInstance()
	{
		// Creation is not synchronised, so two threads calling this first at the same time could
		// build two instances and replace the flags twice.
		if (mThis == null)
	    {
			mThis = new EasySense();
	    }
	    return mThis;
	 }
    
	/**
	 * This method returns the current handler for message passing back to the main EasySense thread.  
	 * @return The handler for this thread.
	 */
	public static EasysenseActivity.EasysenseHandler getHandler()
	{
		return mHandler;
	}
	
	/**
	 * This method sets the current handler for easysense.
	 * <p>The application provides the handler as its runs and this method captures the handler.
	 * @param h - The handler for the main thread
	 */
	public static void setHandler(EasysenseActivity.EasysenseHandler h)
	{
		mHandler = h;
	}
	
	/**
	 * This method retrieves the handler for the table fragment.
	 * @return the handler for the table fragment or null.
	 */
	public static Handler getTableHandler()
	{
		return getHandler(EasySenseFragment.fTable);
	}	
	
	/**
	 * This method sets the table fragment handler.
	 * @param h - the table fragment handler.
	 */
	public static void setTableHandler(Handler h)
	{
		addHandler(EasySenseFragment.fTable, h);
	}	
	
	/**
	 * This method retrieves the handler for the graph fragment.
	 * @return the handler for the graph fragment or null.
	 */
	public static Handler getGraphHandler()
	{
		return getHandler(EasySenseFragment.fGraph);
	}	
	
	/**
	 * This method sets the graph fragment handler.
	 * <p>Called when the fragment is being created.
	 * @param h - the graph fragment handler.
	 */
	public static void setGraphHandler(Handler h)
	{
		addHandler(EasySenseFragment.fGraph, h);
	}	
	
	/**
	 * This method retrieves the handler for the sensor fragment.
	 * @return The handler for the sensor fragment or null.
	 */
	public static Handler getSensorHandler()
	{
		return getHandler(EasySenseFragment.fSensorH);
	}	
	
	/**
	 * This method sets the sensor fragment handler.
	 * <p>Called when the fragment is being created.
	 * @param h - the sensor fragment handler.
	 */
	public static void setSensorHandler(Handler h)
	{
		addHandler(EasySenseFragment.fSensorH, h);
	}	
	
	/**
	 * This method passes an Easysense internal message to the handler.
	 * <p>The message is sent to the handler registered for the fragment, if there is one.
	 * <p>Sender is EasySense, or can be used from inside a fragment!
	 * @param f - the fragment to notify.
	 * @param m - an internal Easysense message
	 */
	protected static void messageToHandler(EasySenseFragment f, InternalMessage m)
	{
		//Retrieve handler for the fragment
		Handler h = getHandler(f);
		// If no handler has been registered, the message is dropped without any notice.
		if (h != null)
		{
			//Prepare a message
			Message msg = h.obtainMessage();
	        Bundle b = new Bundle();
	        // Receivers read the message by the "EasySense" key, so that key must match on both
	        // sides.
	        b.putCharSequence("EasySense", m.getString());
	        msg.setData(b);
	        //Pass the message direct to the fragment
	        h.sendMessage(msg);
		}
	}
	
	/**
	 * Prepare an Easysense message.
	 * <p>Get an EasySense message ready to send to a table or graph.
	 * <br>Uses the Easysense message enumeration.
	 * <p>Sender is EasySense.
	 * @param h - a handler.
	 * @param m - an Easysense message.
	 * @return a prepared message.
	 */
	protected static Message prepareMessage(Handler h, InternalMessage m)
	{
		//Prepare a message
		Message msg = h.obtainMessage();
        Bundle b = new Bundle();
        b.putCharSequence("EasySense", m.getString());
        msg.setData(b);
		return msg;
	}
	
	/**
	 * This method sends a message to table that will cause the current table to be drawn.
	 */
	public static void updateTable()
	{
		messageToHandler(EasySenseFragment.fTable, InternalMessage.msgRedraw);
	}
	
	/**
	 * This method sends a message to table that will cause the display to skip to the most recent reading.
	 */
	public static void positionTable()
	{
		messageToHandler(EasySenseFragment.fTable, InternalMessage.msgPosition);
	}

	/**
	 * This method sends a message to graphical table that will cause the graph to redraw itself.
	 */
	public static void redrawGraph()
	{
		messageToHandler(EasySenseFragment.fGraph, InternalMessage.msgRedraw);
	}

	/**
	 * Placeholder for updating the currently visible sensor fragment; currently does nothing.
	 */
	public static void redrawSensors()
	{
	}
	
	/**
	 * The flags are created here, so requestGraphUpdate and the other flag methods throw
	 * NullPointerException until getInstance has run once.
	 */
	EasySense()
	{
		mRedrawGraph = new AtomicBoolean(false);
    	mNewSamples = new AtomicBoolean(false);
	}
	
	
//	Data Handler Management
/**
 * This method sets the graph redraw indicator to true.
 */
	public static void requestGraphUpdate()
	{	
		// A compare-and-set is used, so repeated requests before the graph clears the flag
		// collapse into one pending redraw.
		mRedrawGraph.compareAndSet(false, true);
	}
			
/**
 * This returns the redraw status.
 * @return true if the graph should be redrawn, otherwise false.
 */
	public static boolean isGraphRedrawRequested()
	{
		return mRedrawGraph.get();
	}			
	
/**
 * This clears the graph update flag.
 */
	public static void setGraphUpdated()
	{
		// This only clears a flag that is currently set. A request that arrives after this call
		// stays pending for the next redraw.
		mRedrawGraph.compareAndSet(true, false);
	}
	
/**
 * Returns whether or not there are new samples
 * @return true if new samples are available
 */
	public static boolean isNewSamples()
	{
		return mNewSamples.get();
	}
	
/**
 * This sets the new samples flag.
 */
	public static void setNewSamplesAvailable()
	{
		// Setting the flag again while it is already set is a no-op, so the handler sees one
		// pending batch until it resets it.
		mNewSamples.compareAndSet(false, true);
	}
	
/**
 * This resets the new samples flag.
 */
	public static void setNewSamplesProcessed()
	{
		mNewSamples.compareAndSet(true, false);
	}
		
	
/**
 * Return the test mode status.
 * @return true in test mode otherwise false.
 */
	public static boolean inTestMode()
	{
		return mTestMode;
	}
	
/**
 * This method sets the test mode status.
 * <p>This is mainly for use in the test environment.
 * @param test - the enable disable status.
 */
	public static void setTestMode(boolean test)
	{
		mTestMode = test;
	}
	
/**
 * This method sets the recording status.
 * @param s - the new recording status.
 */
	public static void setRecordStatus(RecordingStatus s)
	{
		// The menu is rebuilt outside the lock, so it reads the status through the getter rather
		// than while holding the write lock.
		mRecordStatusLock.writeLock().lock();
		mRecordStatus = s;
		mRecordStatusLock.writeLock().unlock();
		
		EasysenseMenu.getInstance().prepareMenu();
	}
	
	
/**
 * This method gets the recording status.
 * <p>The status is copied in a reader locked section before being used later.
 * @return the current recording status.
 */
	public static RecordingStatus getRecordStatus()
	{
	    RecordingStatus s;
	
	    mRecordStatusLock.readLock().lock();
		s = mRecordStatus;
		mRecordStatusLock.readLock().unlock();
	
	    return s;
	}
	
/**
 * This method sets the Connection status.
 * <p>Also updates the menu as the connected options can then be shown/hidden and updates the interface as the chart colours may need to change.
 * @param s - the new connection status.
 */
	public static void setStatus(ConnectionStatus s)
	{
		// The lock is released before the menu and interface are refreshed. Those calls then take
		// the read lock through getStatus without waiting on this writer.
		mStatusLock.writeLock().lock();
		mStatus = s;
		mStatusLock.writeLock().unlock();
		
		EasysenseMenu.getInstance().prepareMenu();
		Interface.redraw();
	}
	
/**
 * This method gets the Connection status.
 * <p>The status is copied in a reader locked section before being used later.
 * @return the current connection status.
 */
	public static ConnectionStatus getStatus()
	{
	    ConnectionStatus s;
	
		mStatusLock.readLock().lock();
		s = mStatus;
		mStatusLock.readLock().unlock();
	
	    return s;
	}
	
//User Interface Defaults and Constants
	
/**
 * This method retrieves the colour for a particular channel.
 * @param channel - the channel (number 0 to number of channels)
 * @return the colour for the channel, or black if there is no colour for it
 */
	public static int getChannelColor(int channel)
	{
		int c = Color.BLACK;
		// Channels from 20 up get black. A negative channel would throw
		// ArrayIndexOutOfBoundsException, because only the upper bound is checked.
		if (channel < sensorColors.length)
		{
			c = sensorColors[channel];
		}
		return c;
	}
	
/**
 * This method gets the grid color.
 * @return the grid color
 */
	public static int getGridColor()
	{
		return Color.BLACK;
	}


/**
 * This method gets the grid line thickness.
 * @return the grid line thickness
 */
	public static int getGridLineThickness()
	{
		return 2;
	}

/**
 * This method gets the popup background colour
 * <p>Slightly greyed off to make it a bit easier on the eye.
 * @return the popup background colour
 */
	public static int getPopupBackgroundColor()
	{
		return Color.LTGRAY;
	}
	
/**
 * The border for the main graph.
 * <p>The border is required to give space for scale numbers and the x axis ruler.  The scale numbers on the left are cut off rather than appearing at the edge though.
 * @param border -	the border width in pixels
 */
	public static void setBorder(float border)
	{
		mBorder = border;
	}
	
/**
 * The border for the main graph.
 * <p>The border is required to give space for scale numbers and the x axis ruler.  The scale numbers on the left are cut off rather than appearing at the edge though.
 * @return the border width in pixels
 */
	public static float getBorder()
	{
		return mBorder;
	}
	
/**
 * The border for a popup.
 * <p>The border is to avoid the number/text running to the edge of the graph.
 * @return the border width in pixels
 */
	public static int getPopupBorder()
	{
		return mPopupBorder;
	}
	
/**
 * The grid line width.
 * @return the grid line width
 */
	public static int getLineWidth()
	{
		return mLineWidth;
	}
	
/**
 * The line width.
 * @param width - the new line width.
 */
	public static void setLineWidth(int width)
	{
		mLineWidth = width;
	}
	
/**
 * The numerical scale width.
 * @param width - the new tick width.
 */
	public static void setTickWidth(float width)
	{
		mTickWidth = width;
	}
	
/**
 * The width of the graph numerical scale ticks.
 * @return the tick width
 */
	public static float getTickWidth()
	{
		return mTickWidth;
	}
	
/**
 * The text size for main screen labels (i.e. values shown on the axes and legend outside the graph).
 * <br>Also used for the graph and table inside legends.
 * @param size - the text size
 */
	public static void setLabelTextSize(float size)
	{
		mLabelTextSize = size;
	}
	
/**
 * The text size for main screen labels (i.e. values shown on the axes and legend outside the graph).
 * <br>Also used for the graph and table inside legends
 * @return the text size
 */
	public static float getLabelTextSize()
	{
		return mLabelTextSize;
	}
	
/**
 * This method sets the text size for number picker dialogs.
 * @param size - the new picker text size
 */
	public static void setPickerTextSizePx(float size)
	{
		mPickerTextSizePx = size;
	}

/**
 * This method gets the text size for number picker dialogs.
 * <p>This is returned in px.
 * @return the current number picker text size
 */
	public static float getPickerTextSizePx()
	{
		return mPickerTextSizePx;
	}
	
/**
 * The text size for axis legends only (NOT the numbers on the axes which are also called "axis legends"!).
 * @param size - the new text size
 */
	public static void setAxisLegendTextSize(float size)
	{
		mAxisLegendTextSize = size;
	}
	
/**
 * This method returns the text size for axis legends (NOT the numbers on the axes).
 * @return  The text size.
 */
	public static float getAxisLegendTextSize()
	{
		return mAxisLegendTextSize;
	}
	
/**
 * This method sets the current graph analysis mode.
 * @param t - the tool
 */
	public static void setGraphTool(GraphFragment.GraphTool t)
	{
		mGraphTool = t;
	}
	
/**
 * This method gets the current graph analysis mode.
 * @return the tool
 */
	public static GraphFragment.GraphTool getGraphTool()
	{
		return mGraphTool;
	}
	
/**
 * This method sets the grid on status.
 * @param on - the grid on indicator
 */
	public static void setGridOn(boolean on)
	{
		mGridOn = on;
	}
	
/**
 * This method returns the grid on status.
 * @return the grid on indicator
 */
	public static boolean isGridOn()
	{
		return mGridOn;
	}

	
/**
 * This method sets the overlay on status.
 * @param on - the overlay on indicator
 */
	public static void setOverlayOn(boolean on)
	{
		mOverlayOn = on;
	}
	
/**
 * This method returns the overlay on status.
 * @return the overlay on indicator
 */
	public static boolean isOverlayOn()
	{
		return mOverlayOn;
	}


/**
 * This method sets the ready to record status.
 * @param ready - the ready to record indicator
 */
	public static void setReadyToRecord(boolean ready)
	{
		mReadyToRecord = ready;
	}
	
/**
 * This method returns the ready to record status.
 * @return the ready to record indicator
 */
	public static boolean isReadyToRecord()
	{
		return mReadyToRecord;
	}
			
			
/**
 * This method sets the draw data markers only status.
 * @param draw - the draw data markers only indicator
 */
	public static void setDrawPoints(boolean draw)
	{
		mDrawPoints = draw;
	}
	
/**
 * This method returns the draw data markers only status.
 * @return true if you want to draw the data points only
 */
	public static boolean isDrawPoints()
	{
		return mDrawPoints;
	}
	
			
/**
 * This method sets the draw as a bar graph status.
 * @param bar - the draw as a bar graph status
 */
	public static void setBarGraph(boolean bar)
	{
		mIsBarGraph = bar;
	}
	
/**
 * This method returns the draw as a bar graph status.
 * @return true if you want to draw this as a bar graph
 */
	public static boolean isBarGraph()
	{
		return mIsBarGraph;
	}
	

/**
 * This method sets or clears the viewing an overlay status.
 * <p>When true the current display should be the result of dropping the overlays onto the current graph setup.
 * @param viewing - true if the current graph is an overlay
 */
	public static void setViewingOverlay(boolean viewing)
	{
		mIsViewingOverlay = viewing;
	}
	
/**
 * This method returns the viewing an overlay status.
 * <p>Only true when connected as a viewer.
 * @return - the viewing an overlay status for the current graph
 */
	public static boolean isViewingOverlay()
	{
		boolean viewing = false;
		// The viewing-overlay flag is only reported while connected as a viewer. In any other
		// status it reads false whatever was set.
		if (EasySense.getStatus() == ConnectionStatus.sConnectedAsViewer)
		{
			viewing = mIsViewingOverlay;
		}
		return viewing;
	}
	
/**
 * This method sets the Android App files director where the configuration and any current log files are kept.
 * @param s - the files directory for EasySense.
 */
	public static void setFilesDir(String s)
	{
		mFilesDir = s;
	}

/**
 * This method gets the Android App files director where the configuration and any current log files are kept.
 * @return the files directory the app is working in.
 */
	public static String getFilesDir()
	{
		return mFilesDir;
	}
	
/**
 * This method returns the EasySense version string.
 * @return the version string.
 */
	public static String getVersion()
	{
		return mVersion;
	}

/**
 * This method gets the communications retries/CRC failure count.
 * @return the number of errors discarded.
 */
	public static int getCommsRetries()
	{
		return mCommsRetries;
	}
	
/**
 * This method adds to the communications retries/CRC failure count.
 * @param count - the number of errors discarded.
 */
	public static void addCommsRetries(int count)
	{
		// There is no synchronisation here, so updates made at the same time from more than one
		// thread may be lost.
		mCommsRetries +=count;
	}
	
/**
 * This method is called by the graph when it has completed an update.
 * <p>It increments the graph update count.
 */
	public static void graphUpdating()
    {
    	mGraphUpdates++;
    }
    
/**
	* This method returns the number of times the graph has completed an update.
	* @return -	the number of graph updates
	*/
	public static int getGraphUpdateCount()
	{
		return mGraphUpdates;
	}
 
 /**
  * This method creates a new code timer on the EasySense singleton.
  * <p>Simply add a string and then log the overall time when complete.
  * @param name - the name logged with the elapsed time.
  * @return the new timer.
  */
 	public static CodeTimer newCodeTimer(String name)
 	{
 		// CodeTimer is an inner class, so it needs an enclosing instance. This is why the
 		// singleton is used.
 		return getInstance().new CodeTimer(name);
 	}

/**
 * This method builds a file name from a calendar as day_month_year hours:minutes:seconds.
 * @param cal - the calendar to use, or null.
 * @return the file name, or "undefined" if there is no calendar.
 */
	public static String getFileNameFromCalendar(Calendar cal)
	{
		StringBuilder b = new StringBuilder();
		if (cal == null)
		{
			b.append("undefined");
		} else
		{
			// The year is cut to two digits, for example 2024 gives 24, and a midnight time gives
			// a name like 05_03_24 00:00:00.
			int yearOfCentury = cal.get(Calendar.YEAR) % 100;
			b.append(String.format(mTwoDigitFormat, cal.get(Calendar.DAY_OF_MONTH))).append("_");
			// Calendar.MONTH counts from zero, so 1 is added to get January as 01.
			b.append(String.format(mTwoDigitFormat, cal.get(Calendar.MONTH) + 1)).append("_");
			b.append(String.format("%02d", yearOfCentury)).append(" ");
			b.append(String.format(mTwoDigitFormat, cal.get(Calendar.HOUR_OF_DAY))).append(":");
			b.append(String.format(mTwoDigitFormat, cal.get(Calendar.MINUTE))).append(":");
			b.append(String.format(mTwoDigitFormat, cal.get(Calendar.SECOND)));
		}
		return b.toString();
	}
	
/**
 * This method takes an error message and gives the user an email route to someone who might be able to do something about it.
 * @param text - the message to include.
 */
	public static void sendEmail(String text) 
	{   
		Context context = EasysenseMenu.getLatestContext();
		ArrayList<CharSequence> strings = new ArrayList<CharSequence>();
		strings.add(text);
		
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "EasySense Error Reporting");
		sendIntent.setType("text/plain");
		// EXTRA_TEXT is given as a CharSequence list to match ACTION_SEND_MULTIPLE.
		sendIntent.putExtra(Intent.EXTRA_TEXT, strings);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});

		try
		{
		    // NEW_TASK is needed because the context may not be an Activity.
		    context.startActivity(Intent.createChooser(sendIntent, "Send to:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(context, "Sorry No email Application was found", Toast.LENGTH_SHORT).show();
		}
	}

/**
 * This method reads the device owner name from the user profile.
 * <p>The default name is kept if the profile has no name.
 * @param context - the context used to query the profile.
 */
	public static void setDeviceOwnerName(Context context)
	{
		Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
		// A null cursor means the profile could not be queried, and the default name is kept.
		if (c == null)
		{
			return;
		}
		if (c.moveToFirst())
		{
			// getColumnIndex returns -1 when the column is missing, and getString(-1) would then
			// throw.
			String owner = c.getString(c.getColumnIndex("display_name"));
			if (owner != null)
			{
				mDeviceOwnerName = owner;
			}
		}
		c.close();
	}

/**
 * This method returns the device owner name.
 * @return the device owner name.
 */
	public static String getmDeviceOwnerName()
	{
		return mDeviceOwnerName;
	}

	/**
	 * Holder for the snapshot request flag.
	 */
	public static class Snapshot {
		static boolean mRequested = false;

		public static void request()
		{
			mRequested = true;
		}

		public static boolean isRequested()
		{
			return mRequested;
		}

		public static void resetRequest()
		{
			mRequested = false;
		}
	}

 /**
  * A public inner class which supports per zone debug activities.
  * <p>It is designed to support a time and reporting protocol as follows
  * <ol>
  * <li>Create the timer when starting an activity such as a save or a retrieve.
  * <li>Get the timer to log completion.
  * </ol>
  * 
  * <p>The elapsed time in milliseconds is written to the activity zone along with the name.
  *
  */
 	public class CodeTimer {
 		long mStart = 0;
 		long mEnd = 0;
 		String mString = "";

 		public CodeTimer(String s)
		{
			mString = s;
			mStart = System.currentTimeMillis();
		}
 		
 		public void log()
 		{
 			// The elapsed time is in milliseconds. It is measured at each call to log, so calling
 			// it again reports a longer time.
 			Zones.logActivity.message(mString + " in " + Long.toString(System.currentTimeMillis() - mStart));
 		}
 	}

   
    
/**
 * The controller commands, each with an index, a command code and whether a done response is required.
 * <pre>
 * Command                            Code (decimal)
 * kNewModeNotification              0
 * kNewLevelNotification             1
 * kNewFilenameNotification          2
 * kKeepAliveNotification            3
 * kViewerBusyNotification           4
 * kNewGraphSetupNotification        16
 * kNewGraphDataBlockNotification    17
 * kStartLogNotification             18
 * kStopLogNotification              19
 * kNewSamplesNotification           20
 * kEasylogRatioNotification         21
 * kUpdateValuesNotification         22
 * kNewSnapshotNotification          23
 * kAllDataSentNotification          24
 * kNewTimestampDataBlockNotification25
 * kTimingNewSetupNotification       48
 * kTimingNewDataNotification        49
 * kTimingAllDataSentNotification    50
 * kTimingStartLogNotification       51
 * kTimingStopLogNotification        52
 * kTimingNewSampleNotification      53
 * kTimingUpdateValuesNotification   54
 * kInvalidNotification              153
 * </pre>
 * <p>Unknown codes map to kInvalidNotification.
 */
	public enum ControllerCommand {
		kNewModeNotification(0, 0,true),
		kNewLevelNotification(1,1,true),
		kNewFilenameNotification(2,2,true),
		kKeepAliveNotification(3,3,false),
		kViewerBusyNotification(4,4,true),
		kNewGraphSetupNotification(5,0x10,true),
		kNewGraphDataBlockNotification(6,0x11,true),
		kStartLogNotification(7,0x12,true),
		kStopLogNotification(8,0x13,true),
		kNewSamplesNotification(9,0x14,false),
		kEasylogRatioNotification(10,0x15,true),
		kUpdateValuesNotification(11,0x16,false),
		kNewSnapshotNotification(12,0x17,true),
		kAllDataSentNotification(13,0x18,true),
		kNewTimestampDataBlockNotification(14,0x19,true),
		kTimingNewSetupNotification(15,0x30,true),
		kTimingNewDataNotification(16,0x31,true),
		kTimingAllDataSentNotification(17,0x32,true),
		kTimingStartLogNotification(18,0x33,true),
		kTimingStopLogNotification(19,0x34,true),
		kTimingNewSampleNotification(20,0x35,false),
		kTimingUpdateValuesNotification(21,0x36,true),
		/**
		 * The index 15 repeats kTimingNewSetupNotification's index. Only the code 0x99 (153
		 * decimal) is used for lookup, so the index has no effect on getCodeFor.
		 */
		kInvalidNotification(15,0x99,true);

		int mIndex = 0;
		int mCommand = 0;
		boolean mDoneRequired = false;
		
		ControllerCommand(int index, int command, boolean doneRequired)
		{
			mIndex = index;
			mCommand = command;
			mDoneRequired = doneRequired;
		}
		
		public int getCode()
		{
			return mCommand;
		}
		

		/**
		 * Unknown codes fall back to kInvalidNotification, so callers never get null. The lookup
		 * is keyed on the wire code (for example 0x10 = 16 gives kNewGraphSetupNotification), not
		 * on the index.
		 */
		public static ControllerCommand getCodeFor(int code)
		{
			ControllerCommand cmd = lookup.get(code);
			if (cmd == null)
			{
				cmd = kInvalidNotification;
			}
			return cmd;
		}
		
		/**
		 * Built once in the static block below. If two constants ever share a code, the later one
		 * in declaration order replaces the earlier one.
		 */
		private static final Map<Integer, ControllerCommand> lookup = new HashMap<Integer, ControllerCommand>();
		
		static {
			// Enum constants are created before this static block runs, so every constant is
			// present when the map is filled.
			for (ControllerCommand c : EnumSet.allOf(ControllerCommand.class))
			{
				lookup.put(c.getCode(), c);
			}
		}
	}
	
	/**
	 * This controls the type of plot: line or bar.
	 *
	 */
	enum PlotType {
		plotLine(R.string.POP_OPTIONS_S4,"Line"),
		plotBar(R.string.POP_OPTIONS_S5,"Bar");
		
		static PlotType mCurrentPlotType = plotLine;
		
		String mSslFileText;
		
		int mResourceId;
		
		PlotType(int resourceId, String sslFileText)
		{
			mResourceId = resourceId;
			mSslFileText = sslFileText;
		}
		
		public int getResourceId()
		{
			return mResourceId;
		}

		static PlotType get()
		{
			return mCurrentPlotType;
		}
		
		static void set(PlotType p)
		{
			mCurrentPlotType = p;
			Zones.logX.message("Plot type " + p);
		}

		public String getSslFileText()
		{
			return mSslFileText;
		}
	}

	/**
	 * A public class for managing unsigned 16 bit integers.
	 * <p>There are immediate concerns with overflow!
	 *
	 */
	public class Uint16 {
		/** The internal value of the 16 bit integer. */
		protected int mValue = 0;
		
		/** A simple mask to make class code look a little neater. */
		protected final int mask16 = 0xffff;
		
		Uint16(int value)
		{
			mValue = value;
			// The mask keeps the low 16 bits, so a negative value such as -1 becomes 0xFFFF.
			applyMask();
		}
		
		public int getValue()
		{
			return mValue;
		}
		
		/** Protected method to strip the integer untill it is a 16 bit unsigned integer. */
		protected void applyMask()
		{
			mValue &= mask16;
		}
		
		/** Add to this integer.
		 * <p>The result wraps round at 16 bits.
		 * @param u - the number to add.
		 */
		public void add(Uint16 u)
		{
			// Adding wraps at 16 bits, for example 0xFFFF + 2 gives 1.
			mValue += u.getValue();
			applyMask();
		}
	}

	
/**
 * This is class exception for EasyLog module
**/
	public class AppException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public AppException(String message)
		{
		    super(message);
		}
	}
	
	/**
	 * The main modes the logger can be in.
	 * <p>As modes change so do elements of the Interface class.
	 * <p>The following items are set up using the mode in the Interface class :
	 * <ol>
	 * <li>X Axis mode (xAxisScale xReading or xAxisScale xTime) and, for readings, the number of samples.
	 * <li>Interval, Log Interval and Duration.
	 * <li>Plot Type (line or bar). */
	public enum ProgramMode {
		kHomeMode(0, null, null, xAxisScale.xTime, null, 0, PlotType.plotLine),
		kWorkroomMode(1, null, null, xAxisScale.xTime, null, 0, PlotType.plotLine),
		kMetersMode(2, null, null, xAxisScale.xTime, null, 0, PlotType.plotBar),
		kTimingMode(3, "Timing", new TS(TimeSpan.Units.us,1), xAxisScale.xReading, new TS(TimeSpan.Units.ms,100), 10, PlotType.plotBar),
		kDisplayMode(4, "Graph_DisplayOnly", null, xAxisScale.xTime, null, 0, PlotType.plotLine),
		/**
		 * The start interval is read once, when the enum is initialised, and converted to
		 * microseconds.
		 */
		kEasylogMode(5, "Graph_EasyLog", new TS(TimeSpan.Units.us,TimeSpan.newEasylogStartInterval().getUs()), xAxisScale.xTime, null, 0, PlotType.plotLine),
		kManualMode(6, "Graph_Timebase", new TS(TimeSpan.Units.ms,500), xAxisScale.xTime, new TS(TimeSpan.Units.s,10), 0, PlotType.plotLine),
		kSnapshotMode(7, "Graph_Snapshot", new TS(TimeSpan.Units.ms,1), xAxisScale.xReading, null, 10, PlotType.plotBar),
		kScopeMode(8, null, null, null, null, 0, null),
		kPictogramMode(9, null, null, null, null, 0, null),
		kCountingMode(10, null, null, null, null, 0, null),
		kDisplayOnlyMode(11, null, null, null, null, 0, PlotType.plotLine); 
		
		private static final Map<Integer, ProgramMode> lookup = new HashMap<Integer, ProgramMode>();
		
		int mValue = 0; //Interacting with the controller
		String mString = null;
		TS mDefaultInterval = null;
		xAxisScale mScale; 
		int mDefaultNumberSamples = 0;
		TS mDefaultDuration = null;
		PlotType mPlotType = null;
		
		
		static {
			// The set of modes is fixed once, when the class is loaded. Changing a feature later
			// does not add or remove modes from the lookup.
			for (ProgramMode c : EnumSet.allOf(ProgramMode.class))
			{
				boolean validMode = true; //Set to true by default as the most are valid
				// Timing mode is only reachable by code when featureTiming is enabled. Otherwise
				// getProgramModeFor(3) returns null.
				if(c.equals(kTimingMode)) { validMode = EasySenseFeature.featureTiming.isEnabled(); } //Simple match
				if (validMode) {lookup.put(c.getInt(), c);}
			}
		}
		
		/**
		 * Returns null for any unknown code and for modes left out of the lookup, so callers must
		 * check the result.
		 */
		public static ProgramMode getProgramModeFor(int code)
		{
			return lookup.get(code);
		}
		
		ProgramMode(int mode, String sslString, TS defaultInterval, xAxisScale scale, TS defaultDuration, int numberSamples, PlotType plotType)
		{
			mValue = mode;
			mString = sslString;
			mDefaultInterval = defaultInterval;
			mScale = scale;
			mDefaultNumberSamples = numberSamples;
			mDefaultDuration = defaultDuration;
			mPlotType = plotType;
		}
		
		public int getInt()
		{
			return mValue;
		}
		
		public String getString()
		{
			return mString;
		}
		
		public TS getDefaultInterval()
		{
			return mDefaultInterval;
		}
		
		
		public TS getDefaultDuration()
		{
			return mDefaultDuration;
		}
		

		//Set variables like the x Axis Scaling, interval, log interval to be consistent with the mode.
		public void setUp()
		{
			//Set up the X Axis Scale
			if (mScale != null) 
			{
				xAxisScale.setXaxisScale(mScale);
				// The sample count is only applied to reading-scaled modes. Time-scaled modes keep
				// the current count.
				if (mScale.equals(xAxisScale.xReading))
				{
					Interface.setNumberOfSamples(mDefaultNumberSamples);
				}
			}
			
			// Set up the work values here
			if (mDefaultInterval != null)
			{
				// The interval must be set before the log interval, because the log interval is
				// derived from it.
				Interface.setIntervalInMicroSeconds(mDefaultInterval.getUs());
				Interface.setLogIntervalFromIntervalInMicroSeconds();
			}
			
			if (mDefaultDuration != null)
			  {
			    Interface.setLogDuration(mDefaultDuration);	
			  }

			if (mPlotType != null)
			{
				PlotType.set(mPlotType);
			}
			
			//Finally set the snapshot samples
			Interface.setNumberOfSnapshotSamples(true);
		}
	}
	
/**
 *	EasySense data mode in the controller to cope with timestamp etc.
 *  <p>Each mode also records whether all tools can be applied to it.
 */
	public enum DataModeType {
		kTimestamp("Timestamp",0, false),
		kDiscrete("Discrete",1,false),
		kContinuous("Continuous",2,true),
		kNone("None",99,false);
		
		private static final Map<Integer, DataModeType> lookup = new HashMap<Integer, DataModeType>();
		
		/** A string representation of this item for printing. */
		private String stringValue;
		
		/** A default integer equivalent for this item for quick comparisons with reading mode values set from the logger. */
		private int intValue;
		
		/** A flag set to indicate all tools allowed - true if set, otherwise false. */
		private boolean mAllowAllTools = false; 
		
		static {
			for (DataModeType c : EnumSet.allOf(DataModeType.class))
			{
				lookup.put(c.toInt(),c);
			}
		}

		/**
		 * Private enumeration constructor for new data mode as an enumeration/string/integer.
		 * <p>The boolean is to allow all tools (true) or not (false).
		 * @param text
		 * @param value
		 * @param allowComplexTools 
		 */
		private DataModeType(final String text,final int value, boolean allowComplexTools)
		{
			this.stringValue = text;
			intValue = value;
			mAllowAllTools = allowComplexTools;
		}
		
		@Override
		/**
		 * This method returns the string version of the data mode.
		 */
		public String toString()
		{
			return stringValue;
		}


		/*
	 * This method returns the integer version of the data mode.
	 */
		public int toInt()
		{
			return intValue;
		}

		
	/**
	 * This method returns the Data Mode for a particular integer code.
	 * @param code - the integer for which a Data Mode XML attribute is required.
	 * @return the mode
	 */
		public static DataModeType getDataModeFor(int code)
		{
			// Returns null for codes that are not 0, 1, 2 or 99.
			return lookup.get(code);
		}
		
		
		/**
		 * This method returns whether all tools can be applied to this data mode.
		 * @return true if all tools are allowed, otherwise false.
		 */
			public boolean allowsAllTools()
			{
				return mAllowAllTools;
			}
	}

/**
 *	EasySense supported logger types
 *	<p>Each type holds its logger id, number of channels, fast logging capability, name and timing resolution.
 */
	public enum LoggerType {
		/**
		 * The last argument is the timing resolution in seconds, for example 4e-06 is 4
		 * microseconds per tick.
		 */
		lVision(0, 32, 4, FastLogMode.lStreaming, "Vision", 4e-06),
		lVlog4Wifi(1, 29, 4, FastLogMode.lStandard, "Vlog4", 5.33333333e-06),
		lVlog8Wifi(2, 31, 8, FastLogMode.lStandard, "Vlog8", 5.33333333e-06),
		/**
		 * This shares value 1 and the name with lVlog4Wifi but has its own logger id (41 rather
		 * than 29). getInt alone cannot tell the WiFi and BLE variants apart.
		 */
		lVlog4Ble(1, 41, 4, FastLogMode.lStandard, "Vlog4", 5.33333333e-06), //Aliased value
		lVlog8Ble(2, 42, 8, FastLogMode.lStandard, "Vlog8", 5.33333333e-06), //Aliased value
		lVuPlus(3, 33, 5, FastLogMode.lNone, "Vu+", 5.33333333e-06),
		lVuPlusBle(4, 34, 5, FastLogMode.lNone, "Vu+", 5.33333333e-06),
		lVHub4WiFi(5, 36, 4, FastLogMode.lStandard, "VHub4", 3.2e-06),
		lVHub4Ble(6, 37, 4, FastLogMode.lStandard, "VHub4", 3.2e-06),
		lVHub8WiFi(7, 39, 8, FastLogMode.lStandard, "VHub8", 3.2e-06),
		lVHub8Ble(8, 40, 8, FastLogMode.lStandard, "VHub8", 3.2e-06),
		
		lNone(9, 0, 0, FastLogMode.lNone, "None", 1);
		

		public static LoggerType mCurrentLoggerType = lNone;
		
        private int mValue = 0; //A zero based enumeration value.
        
		//Additional methods and variables to give support for variations in logger capabilities
        private int mLoggerId = 0;
        private FastLogMode mFastLogMode = FastLogMode.lNone;
        private int mNumberChannels = 0;
        private String mName;
        
        //Timing resolution
        double mTimingResolution;
        
        public static void setCurrent(LoggerType t)
        {
        	mCurrentLoggerType = t;
        }

        public static LoggerType getCurrent()
        {
        	return mCurrentLoggerType;
        }
        
		LoggerType(int value, int loggerId, int numberChannels, FastLogMode f, String name, double timingResolution)
		{
			mValue = value;
			mLoggerId = loggerId;
			mFastLogMode = f;
			mName = name;
			mNumberChannels = numberChannels;
			mTimingResolution = timingResolution;
		}
				
		public int getLoggerId()
		{
			return mLoggerId;
		}
		
		public int getNumberOfChannels()
		{
			return mNumberChannels;
		}
		
		public FastLogMode getFastLogMode()
		{
			return mFastLogMode;
		}
		
		public int getInt()
		{
			return mValue;
		}
		
		public String getName()
		{
			return mName;
		}
		
		
		public boolean isFastLogCapable()
		{
			boolean m = false;
			if (mFastLogMode != FastLogMode.lNone)
			{
				m = true;
			}
			return m;
		}

/**
	 * This method returns the Logger Type for a logger id.
	 * @param loggerId - the logger id reported by the logger.
	 * @return the logger type, or lNone if the id is unknown
	 */
		public static LoggerType getLoggerType(int loggerId)
		{
	     LoggerType lt = LoggerType.lNone;
	     // The scan goes through every value and keeps the last match rather than stopping at the
	     // first. An unknown id leaves lNone, whose id is 0, so an id of 0 also gives lNone.
	     for (LoggerType c : LoggerType.values())
	     {
	    	if(c.getLoggerId() == loggerId)
	    	{
	    		lt = c;
	    	}
	     }
			
			return lt;
		}
	
/**
 * This method returns the timing resolution
 * <p>To prevent inacuracies in making this micro seconds only, I have made it double!
 * @return the timing resolution
 */
		public double getTimingResolution()
		{
			return mTimingResolution;
		}
	}
	
	/**
	 * EasySense features that can be switched on or off.
	 *
	 */
	public enum EasySenseFeature {
		
		/**
		 * The static Logger IP address entry.
		 * <p>When true this can be typed in on the back of a menu item.
		 */
		featureStaticLoggerIP(true),

		/**
		 * The Snapshot Mode implementation.
		 */
		featureSnapshotMode(true),
		
		/**
		 * The Bluetooth Mode implementation.
		 */
		featureBluetooth(true),
		
		/**
		 * Controller to Viewer UDP Search beacon feature.
		 * <p>When true the array of comms interfaces in Loggers should be populated with Loggers/Viewers that respond to a controller started UDP beacon.
		 */
		featureUdpBeDiscoverable(true),
		
		/**
		 * Performance Screen type functionality.
		 * <p>The idea of this is to better understand what the app is actually doing on a smartphone (memory, threads, processor etc.).
		 */
		featurePerformanceInfo(mDevModeFeature),
		
		/**
		 * Timing screen and log.
		 */
		featureTiming(true),
		
		/**
		 * The next generation home screen.
		 */
		featureHomeScreen(false),
		

		/**
		 * The connection testing screen
		 */
		featureConnectionTest(EasySense.mDevModeFeature),
		
		/**
		 * The debug tracing zones screen
		 */
		featureDebugZones(EasySense.mDevModeFeature),
		
		

		/**
		 * This lone semicolon ends the constant list, so a trailing comma after the last feature
		 * is allowed.
		 */
		;

		/**
		 * The TRUE/FALSE indicator for this.
		 */
		private boolean mImplement = false;
		
		/**
		 * The enumeration constructor.
		 */
		EasySenseFeature(boolean implement)
		{
			mImplement = implement;
		}
		
		/**
		 * The indicator as to whether this feature is implemented.
		 * @return the state of this feauture, true for enabled or false for disabled.
		 */
		public boolean isEnabled()
		{
			return mImplement;
		}
	}

	/**
	 * The fast logging capability of a logger.
	 * <p>In this code fast logging means standard or streaming.
    */
	public enum FastLogMode {
	    lStandard(),
	    lStreaming(),
	    lNone(); // No fast logging
	};
	
	
	/**
	 * The connection type.
	 * <br>Also links to the connection type string.
	 * <br>
	 */
	public enum ConnectionStatus {
		sConnectedAsController(0, R.string.BTN_CONTROLLING),
		sConnectedAsViewer(1, R.string.BTN_VIEWING),
		sNotConnected(2, R.string.BTN_NOT_CONNECTED);

		protected int mConnectionStatus = 0;
		
		/**
		 * The application dependent string ID from the android resource table.
		 */
		protected int mStringId = 0;
		
		ConnectionStatus(int status, int resId)
		{
			mConnectionStatus = status;
			mStringId = resId;
		}
		
		public int getInt()
		{
			return mConnectionStatus;
		}
		
		public int getStringId()
		{
			return mStringId;
		}
		
		public String getStatusString(Context context)
		{
			//Get the id specific string
			StringBuilder status = new StringBuilder();
			status.append(context.getString(getStringId()));
			status.append(" ");
			
			//Get the connected logger details if that is appropriate
			if (this != sNotConnected)
			{
				Loggers.getInstance();
				Logger c = Loggers.getConnectedLogger();
				//Pull out the viewer Ip address or controller name
				if (c != null)
				{
					// An exact class match is used, so subclasses of LoggerWithoutUDP show their
					// name rather than their address.
					if (c.getClass() == LoggerWithoutUDP.class)
					{
						status.append(c.getIpAddress());
					} else
					{
						status.append(c.getName());
					}
				}
			}
			
			return status.toString();
		}
		
	}
	
	/**
	 * The Y axis scaling options.
	 * <br>Also links to the label string for each option.
	 * <br>
	 */
	public enum YaxisScale {
		yDefault(0,R.string.POP_SENSORINFO_S1),
		yMinMaxScale(1,R.string.POP_SENSORINFO_S3),
		yZeroMaxScale(2,R.string.POP_SENSORINFO_S4),
		yUserScale(3,R.string.POP_SENSORINFO_S5);

		int mScale = 0;
		int mMessageResource = 0;
		
		YaxisScale(int scale, int resource)
		{
			mScale = scale;
			mMessageResource = resource;
		}
		
		public int getInt()
		{
			return mScale;
		}
		
		public String getLabel(Context context)
		{
			return context.getString(mMessageResource);
		}
	}

	/**
	 * The recording status of EasySense.
	 * <p>rDontCare matches any status when compared with is().
	 */
	public enum RecordingStatus {
		rRecording(0),
		rNotRecording(1), 
		rDontCare(2);
		
		int mRecordingStatus = 0;
		
		RecordingStatus(int value)
		{
			mRecordingStatus = value;
		}
		
		public int getInt()
		{
			return mRecordingStatus;
		}
		
		public boolean is(RecordingStatus status)
		{
			// rDontCare passed as the argument always matches. A rDontCare receiver only matches
			// rDontCare, so the check is not symmetric.
			boolean x = false;
			x |= (status.getInt() == mRecordingStatus);
			x |= (status == rDontCare);
			
			return x;
		}
	}
	
	/**
	 * An enumeration and associated table to help differentiate between fragments and access them efficiently.
	 * <p>Because the manager is tricky but having a subset in this enumeration helps get them quickly
	 * <br>Refer to FragmentActivity in the Android developer guide for more info.<br>
	 *
	 */
	enum EasySenseFragment{
		
		fGraph(0, "fGraph"), 
		fTable(1, "fTable"), 
		fSensorH(2, "fSensorH"),
		fSensorV(3, "fSensorV"),
		fHome(4, "fHome");

		int mValue;
		String mTag;
		
		EasySenseFragment (int value, String tag)
		{
			mValue = value;
			mTag = tag;
		}
		
		public String getTag()
		{
			return mTag;
		}
	}

	/**
	 * An enumeration of inter thread messages that can be inserted in the handler queues.
	 * <p>The receiving fragment is selected by address.
	 */
	enum InternalMessage{
		
		msgRedraw(0, "Redraw"), 
		msgNewSamples(1, "NewSamples"), 
		msgPosition(2,"Position"),
		msgClear(3,"Clear"),
		msgSelectGraphTool(4,"GraphTool"),
		msgGridOn(5,"GridOn"),
		msgGridOff(6,"GridOff"),
		msgGraphToolOff(7,"AnalysisOff"),
		msgResetScrollAndZoom(8,"ResetScrollAndZoom"),
		msgShowProgress(9,"ShowProgress"),
		msgHideProgress(10,"HideProgress"),
		msgStopLog(11,"StopLog"),
		msgShowAlert(12,"ShowAlert");
		;
		
		int mValue = 0;
		String mString = null;
		InternalMessage(int value, String string)
		{
			mValue = value;
			mString = string;
		}
		
		public String getString()
		{
			return mString;
		}
	}

	/**
	 * Easysense Udp Messages
	 * <p>The contents of the data field in the UDP datagram.
	 *
	 */
	enum UdpMessages {
		loggerSearch ("DHG0"),
		loggerHereIam ("DHG1"),
		loggerRequestConnectionDetails ("DHG2"),
		loggerConnectionDetails  ("DHG3");
		
		String mMsg;
		UdpMessages(String msg)
		{
			mMsg = msg;
		}
		
		public String getString()
		{
			return mMsg;
		}
		
		public static int getBroadcastPort()
		{
			// This is the UDP port used for discovery broadcasts.
			return 8888;
		}
	}
	
	
	/**
	 * This is a placeholder for all system counts that are used for tracing "number of occurrences of ..."
	 * <p>Each counter has an increment method and a getter.
	 * <p>There is no range check on the counters.
	 *
	 */
	enum SystemCounters {
		cGraphRedraw,
		cTableRedraw,
		cSensorRedraw,
		cStartLogToViewer,
		cStopLogToViewer,
		cBlePacketsSent,
		cBlePacketsRx,
		cBle133Errors,
		cBleCalErrors;

		protected int mCounter = 0;

		/**
		 * This is the increment method for all incrementable counters.
		 */
		public void action()
		{
			// This is not atomic and never checked for overflow. It wraps past Integer.MAX_VALUE.
			mCounter++;
		}
		
		/**
		 * This is the get value method for all the incrementable counters.
		 * @return the current count
		 */
		public int getValue()
		{
			return mCounter;
		}
	}

}
