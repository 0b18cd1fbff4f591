/*
 * Drives the app's action bar menu: a single shared instance holds the Menu, decides each item's
 * visibility from a table of connection and recording states, and turns item selections into
 * dialog fragments or direct logger actions. doPopup handles a selection; it hides the menu, runs
 * the chosen action, and then either shows a popup through invokePopup or restores the menu.
 * Visibility changes go either straight to the stored Menu through prepareMenu(Menu) or indirectly
 * through a message that updateMenu posts to the EasySense handler. Recording starts through
 * startTheLog or startRecording, which clear or keep samples before telling the connected logger
 * to log. ProgressDisplay is a separate helper that shows an indeterminate dialog whose text
 * follows property change events.
 */
package com.quaderen.easysense;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

public class EasysenseMenu {
	/**
	 * Shared instance, null until getInstance(Menu) first runs; getInstance() returns it as it is,
	 * so callers of the no-argument form get null before that.
	 */
	private static EasysenseMenu mInstance = null;
	/**
	 * Static, so every construction replaces the menu used by doPopup and doMenuUpdate;
	 * getInstance(Menu) constructs only once, so menus passed to it later are not stored.
	 */
	private static  Menu mMenu = null;
	/**
	 * Master switch: when false, prepareMenu(Menu) hides every mapped item whatever the table
	 * says.
	 */
	private static boolean mMenuVisible = true;
	/**
	 * Context of the most recent doPopup call, null until then; doPopup uses it for string lookups
	 * and alert dialogs.
	 */
	private static Context mLatestContext = null; 
	public static Context getLatestContext()
	{
		return mLatestContext;
	}
	public EasysenseMenu(Menu menu)
	{
		mMenu = menu;
	}
	
	int mStackLevel = 0;

	/**
	 * One row of the visibility table: a menu item id, an enable array per connection status and
	 * the recording status the item needs.
	 */
	class MenuItemMap
	{
		int mId = 0;
		/**
		 * Indexed by EasySense.ConnectionStatus.getInt(); each row in mMap has three entries, so
		 * that index must stay in 0..2.
		 */
		boolean [] mEnables = null;
		boolean mIfRecording = false; 
		EasySense.RecordingStatus mRecordStatus = EasySense.RecordingStatus.rDontCare;
		MenuItemMap(int id, boolean[] enables, EasySense.RecordingStatus recordingStatus)
		{
			mId = id;
			mEnables = enables;
			mRecordStatus = recordingStatus;
		}
		
		public EasySense.RecordingStatus getRecordingStatus()
		{
			return mRecordStatus;
		}
		
		public int getId()
		{
			return mId;
		}
		public boolean [] getEnables()
		{
			return mEnables;
		}
	}
	
	/**
	 * An item is shown only when its column for the current connection status is true and the
	 * recording status matches its row; for example action_stop shows only at status index 0 while
	 * recording, and action_openin, action_openincsv, action_print and action_test_record are
	 * never shown by this table.
	 */
	MenuItemMap[] mMap = new MenuItemMap[] {
		// visibility per connection status, indexed by ConnectionStatus.getInt()
	    new MenuItemMap(	R.id.action_stop,
		    				new boolean[]		{		true ,			false , 			false,  }, EasySense.RecordingStatus.rRecording),
		new MenuItemMap(	R.id.action_new_recording,
								    			new boolean[]		{		true ,			false , 			false,  }, EasySense.RecordingStatus.rNotRecording),
	    new MenuItemMap(	R.id.action_play,
	    							new boolean[]		{		true ,			false , 			false,  }, EasySense.RecordingStatus.rNotRecording),
	    new MenuItemMap(	R.id.action_options,
	    							new boolean[]		{		true ,			true , 			true,  }, EasySense.RecordingStatus.rNotRecording),
	    new MenuItemMap(	R.id.action_tools,
	    							new boolean[]		{		true ,			true , 			true,  }, EasySense.RecordingStatus.rNotRecording),
	    new MenuItemMap(	R.id.action_email,
	    	    				new boolean[]		{		true ,			true , 			true,  }, EasySense.RecordingStatus.rNotRecording),
	    new MenuItemMap(	R.id.action_openin,
	    							new boolean[]		{		false ,			false , 			false,  }, EasySense.RecordingStatus.rNotRecording),
	    new MenuItemMap(	R.id.action_openincsv,
	    	    	    			new boolean[]		{		false,			false , 			false,  }, EasySense.RecordingStatus.rNotRecording),
	    new MenuItemMap(	R.id.action_print,
    	    						new boolean[]		{		false,			false , 			false,  }, EasySense.RecordingStatus.rNotRecording),
	    new MenuItemMap(	R.id.action_open,
	    							new boolean[]		{		true ,			true , 			true,  }, EasySense.RecordingStatus.rNotRecording),
	    new MenuItemMap(	R.id.action_connect,
								new boolean[]		{		true ,			true , 			true,  }, EasySense.RecordingStatus.rNotRecording),
	    new MenuItemMap(	R.id.action_test_record,
								new boolean[]		{		false ,			false , 			false,  }, EasySense.RecordingStatus.rNotRecording),
	    new MenuItemMap(	R.id.action_retrieve,
								new boolean[]		{		true ,			false , 			false,  }, EasySense.RecordingStatus.rNotRecording),

	};
		
	
	// Singleton
	public synchronized static EasysenseMenu getInstance()
	{
		return mInstance;
	}
	/**
	 * Creates the instance with the given menu on the first call only; after that m is not used
	 * and the existing instance is returned.
	 */
	public synchronized static EasysenseMenu getInstance(Menu m)
	{
		if (mInstance == null)
		{
			mInstance = new EasysenseMenu(m);
		}
		return mInstance;
	}
	
	/**
	 * Stores the flag and requests a refresh through the handler; getInstance() must already
	 * return an instance here.
	 */
	public static void setMenuVisible(boolean visible)
	{
		mMenuVisible = visible;
		getInstance().prepareMenu();
	}

	/**
	 * The dialog is always built, but it is shown only when no graph tool is active and no
	 * recording is in progress; otherwise it is dropped.
	 */
	public void doSensorBoxPopup(FragmentManager fragmentManager, int channel)
	{
		DialogFragment newFragment = PopupSensorScale.newInstance();
		((PopupSensorScale)newFragment).setChannel(channel);
		if (EasySense.getGraphTool() == GraphFragment.GraphTool.tNone &&
			EasySense.getRecordStatus() == EasySense.RecordingStatus.rNotRecording)
			invokePopup(fragmentManager, newFragment);
	}


/**
 * Records the context, hides all mapped items first, then runs every branch whose id matches.
 * Branches that only act (home, email, stop, play) leave newFragment null, so the menu is made
 * visible again at the end; when a popup is built it is shown and the menu stays hidden until
 * setMenuVisible(true) or a later doPopup that builds no popup.
 */
public void doPopup(FragmentManager fragmentManager, Context c, int id)
{	 
	DialogFragment newFragment = null;
	mLatestContext = c;
	mMenuVisible = false;
	prepareMenu(mMenu);
	if (id == R.id.action_home)
	{
		goHome();
	}
	
	if (id == R.id.action_yaxis)
	{
		Interface.updateProgress("Test","Test");
		newFragment = PopupSensors.newInstance(mStackLevel);
	}

	if (id == R.id.action_new_recording)
	{
		EasySense.CodeTimer timer = EasySense.newCodeTimer("prepare NR");
		// Progress is posted and the thread sleeps briefly before the graph is reset; then the
		// connected logger, if any, has its configuration read so that channel colours and
		// recording details match it.
		Interface.updateProgress(mLatestContext.getString(R.string.SSL_OPEN_BUSY_TITLE),"Contacting logger");
		SystemClock.sleep(100);
		Interface.reset();
		Interface.resetGraphTitle();
		Interface.clearAllSamples();
		Interface.redraw();
		Loggers.getInstance();
		Logger logger = Loggers.getConnectedLogger();
		if (logger != null)
		{
			logger.readLoggerConfiguration();					
			Interface.updateChannelColors();				
			RecordingDetails.reset();
			Interface.prepareForNewData();
			Interface.redraw();	
		}	
		timer.log();
		// Timing edits start here, once for the whole wizard, so that Back to the main page
		// keeps them.
		TimingVariableList.startEditing();
		newFragment =  PopupNewRecording.newInstance(mStackLevel);
	}

	if (id == R.id.action_open)
	{
		newFragment =  PopupFileOpen.newInstance(mStackLevel);
	}
	
	if (id == R.id.action_email)
	{
		ActionSendToRequest(c);
	}
	if (id == R.id.action_openin)
	{
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Here is your file");

			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					"This is an email from an Android test app");
			c.startActivity(Intent.createChooser(sendIntent, "Send file to:"));
	}
	if (id == R.id.action_connect)
	{		
		newFragment = PopupConnect.newInstance(mStackLevel);
	}

	if (id == R.id.action_stop)
	{
		Loggers.getInstance();
		Loggers.stopRecording();
	}
	if (id == R.id.action_about)
	{
		newFragment = PopupInfo.newInstance(mStackLevel);
	}
	if (id == R.id.action_tools)
	{
		newFragment = PopupTools.newInstance();
	}
	if (id == R.id.action_options)
	{
		newFragment = PopupOptions.newInstance(mStackLevel);
	}
	if (id == R.id.action_test_record)
	{
		newFragment = PopupRecordingTest.newInstance();
	}
	if (id == R.id.action_xaxis)
	{
		newFragment = PopupXaxis.newInstance();
	}
	if (id == R.id.action_title)
	{
		newFragment = PopupTitle.newInstance();
	}
	if (id == R.id.action_retrieve)
	{
		Interface.updateProgress(mLatestContext.getString(R.string.SSL_OPEN_BUSY_TITLE),"Contacting logger");;
		Interface.showProgress();
		newFragment = PopupRetrieve.newInstance();
	}
	if (id == R.id.action_play)
			{
				// Snapshot mode with samples on screen and overlay off asks the user first; timing
				// mode appends when samples exist, so a second run in timing mode adds to the
				// first; any other case starts a fresh log.
				if (Interface.getProgramMode().equals(EasySense.ProgramMode.kSnapshotMode) &&
					(Interface.getMaxActualNumberOfSamples() > 0) &&   // screen is NOT clear
					!EasySense.isOverlayOn() )
				{
					new AlertAddToSnapshot(mLatestContext);
				}
				else
				if (Interface.getProgramMode().equals(EasySense.ProgramMode.kTimingMode) )
				{
					boolean append = false;
					if (Interface.getMaxActualNumberOfSamples() > 0)
					{
						append = true;
					}
					else
						append = false;
					
					startTheLog(append);
				}
				else
				{
					startTheLog(false);
				}
			
		
	}
	
	// With no popup to show, visibility is restored and the refresh goes through updateMenu rather
	// than straight to mMenu.
	if (newFragment != null)
	{
		invokePopup(fragmentManager,newFragment);
	}
	else
	{
		mMenuVisible = true;
		prepareMenu();	
	}
	

 }

/**
 * Starts logging on the connected logger, which must be non-null. With append false, recording
 * details and data buffers are reset first. With overlay on, the live channel advances only if
 * samples already exist, so the new run lands on a fresh channel; with overlay off, overlay
 * channels are removed when the first live channel is above 0, and samples are cleared unless
 * appending.
 */
public static void startTheLog(boolean append)
{
	Loggers.getInstance();
	Logger logger = Loggers.getConnectedLogger();				
	if (append == false)
	{
		RecordingDetails.prepareToRecord();
		Interface.prepareForNewData();
	}
	if (EasySense.isOverlayOn())
	{
		if (Interface.getMaxActualNumberOfSamples() > 0)
			Interface.advanceLiveChannel(true);
	}
	else
	{
		if (Interface.getFirstLiveChannel() > 0)
			Interface.removeOverlayChannels();
		
		if (append == false)
		{
			Interface.clearAllSamples();
		}
	}
	Interface.redraw();
	logger.startLogging(null,append);
}
	
	/**
	 * All popups share the tag "dialog", so at most one is kept: the previous one is removed in
	 * the same transaction that shows the new one, and that transaction goes on the back stack.
	 */
	public void invokePopup(FragmentManager fragmentManager, DialogFragment newFragment)
	{
	    // DialogFragment.show() will take care of adding the fragment
	    // in a transaction.  We also want to remove any currently showing
	    // dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag("dialog");
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);
		newFragment.show(ft, "dialog");
	}
	
	protected void goHome()
	{
		EasysenseActivity.goHome();
		
	}

	/**
	 * Like startTheLog(false) but without the overlay handling: it always prepares, clears all
	 * samples and starts a new log on the connected logger.
	 */
	public void startRecording()
	{
			Loggers.getInstance();
			Logger logger = Loggers.getConnectedLogger();				
			RecordingDetails.prepareToRecord();
			Interface.prepareForNewData();
			Interface.clearAllSamples();
			Interface.redraw();
			logger.startLogging(null,false);
	}
	
	public void stopRecording()
	{
		Loggers.getInstance().abortRecording();			
	}
	
	/**
	 * Indirect refresh: updateMenu posts to the handler instead of changing mMenu here.
	 */
	public void prepareMenu()
	{
		updateMenu();
	}	
	
	/**
	 * Sets the home item's visibility from the home screen feature flag and that of every mapped
	 * item found in m. A mapped item is shown when mMenuVisible is true, its enable entry for the
	 * current status is true, the recording status matches and, for play,
	 * EasySense.isReadyToRecord() holds; ids missing from m are skipped.
	 */
	public void prepareMenu(Menu m)
	{
		EasySense.ConnectionStatus status = EasySense.getStatus();
		MenuItem home = m.findItem(R.id.action_home);
		
		if(home != null)
		{
			home.setVisible(EasySense.EasySenseFeature.featureHomeScreen.isEnabled());
		}
	
		for (int i=0; i < mMap.length; i++)
		{
			int id = mMap[i].getId();

			MenuItem item = m.findItem(id);
			if (item != null)
			{
				// for connect...
				if (id == R.id.action_connect && EasySense.getRecordStatus().is(EasySense.RecordingStatus.rNotRecording))
				{
					// 2 and 0 are MenuItem.SHOW_AS_ACTION_ALWAYS and SHOW_AS_ACTION_NEVER, so the
					// connect item sits in the bar only while disconnected; while recording its
					// placement is left unchanged.
					if (EasySense.getStatus() == EasySense.ConnectionStatus.sNotConnected)
						item.setShowAsAction(2);
					else
						item.setShowAsAction(0);
				}
				
				if(mMenuVisible)
				{
					boolean [] enables = mMap[i].getEnables();
					boolean rEnable = EasySense.getRecordStatus().is(mMap[i].getRecordingStatus());
					// hide play if not ready to record
					if (id == R.id.action_play && !EasySense.isReadyToRecord())
					{
						rEnable = false;
					}
					// Example: play at status index 0, not recording and ready to record gives
					// true && true, so it is visible; the same while recording gives rEnable false
					// and hides it.
					item.setVisible(enables[status.getInt()] && rEnable);
				}
				else
					item.setVisible(false);
			}
		}		
	}
	
		
	
	/**
	 * Applies visibility directly to the stored menu, unlike prepareMenu(), which goes through the
	 * handler.
	 */
	public void doMenuUpdate()
	{
		prepareMenu(mMenu);
	}
	
	/**
	 * Sends a message whose bundle maps "EasySense" to "Menu" through EasySense.getHandler(), then
	 * calls EasySense.updateTable().
	 */
	public void updateMenu()
	{
		Message msg = EasySense.getHandler().obtainMessage();
	    Bundle b = new Bundle();
		b.putCharSequence("EasySense", "Menu");
		msg.setData(b);
		EasySense.getHandler().sendMessage(msg);
		EasySense.updateTable();
	}
	

	/*
	 *  ActionSendToRequest
	 *  
	 *  Invoked from the menubar, this offers a chooser of the apps which can
	 *  receive the loaded data file.
	 */
	protected void ActionSendToRequest(Context c) {
		String filePath = Interface.getLoadedFilePath();
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "EasySense");
		sendIntent.setType("text/plain");
		// Sends only when a file path is set and samples exist; otherwise the user gets the
		// no-data alert.
		if ((filePath != null) && (Interface.getMaxActualNumberOfSamples() > 0))
		{
			File file = new File(filePath);
			// The authority string must match a FileProvider declared for the app, or
			// getUriForFile throws.
			Uri u = FileProvider.getUriForFile(c, "com.quaderen.easysense.fileprovider", file);
	
			ArrayList<Uri> uris = new ArrayList<Uri>();
			uris.add(u);
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			// The receiving app may read the file through the content URI.
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				// FLAG_ACTIVITY_NEW_TASK lets the chooser start even when c is not an Activity;
				// when no app can receive the data, the ActivityNotFoundException becomes an
				// alert.
				c.startActivity(Intent.createChooser(sendIntent, "Send file to:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} catch (ActivityNotFoundException ex)
			{
				new AlertUser(c,AlertUser.Alert.aNoAppToSendTo);
			}
		}
		else
		{
			new AlertUser(c,AlertUser.Alert.aNoDataAvailable);
		}
	}

	/*
	 * Progress indicator infra structure
	 */
	public class ProgressDisplay implements PropertyChangeListener   
	{

		/**
		 * Text shown in the dialog, replaced by newMessage and by each property change event.
		 */
		String mMessage = null;
		Context mContext = null;
		ProgressDialog mDialog = null;
		/**
		 * Bound to the context's main looper so that updateMessage can change the dialog text from
		 * any thread.
		 */
		Handler mHandler = null;

		ProgressDisplay(String message, Context context)
		{
			mMessage = message;
			mContext = context;
			mDialog = new ProgressDialog(mContext);
			mHandler = new Handler( mContext.getMainLooper() );
		}
		/**
		 * Shows an indeterminate dialog that cannot be cancelled, with the current message.
		 */
		public void show()
		{
			mDialog.setMessage(mMessage);
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.show();
		}
		
		/**
		 * hide keeps the dialog for a later show, while propertyChange dismisses it instead.
		 */
		public void hide()
		{
			mDialog.hide();
		}
		
		public void runOnUiThread(Runnable r)
		{
		    mHandler.post(r);
		}
		
		public void newMessage(String message)
		{
			mMessage = message;
			show();
		}
		/**
		 * Posts the text update to the main looper; the Thread wrapper serves only as the Runnable
		 * that the handler runs.
		 */
		public void updateMessage()
		{
			  runOnUiThread(new Thread(new Runnable()
			  {
				    @Override
				    public void run()
				    {
				    	mDialog.setMessage(mMessage);
				    }
			  }));

		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			mMessage = event.getPropertyName().toString();
			if (event.getNewValue().toString().equals("YES"))
			{
				mDialog.dismiss();
			}
			else
				updateMessage();
		}   
	}
}
