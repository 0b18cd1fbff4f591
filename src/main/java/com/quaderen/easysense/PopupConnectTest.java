/*
 * Runs a repeated connect and disconnect test against one chosen logger and shows counts and
 * timing statistics. Creating the non-cancelable view tears down existing connections, starts
 * discovery and lists logger names; picking a UDP or BLE logger hides the list and starts
 * LoggerTestTask on the thread pool. The task loops through connecting, measuring, checking,
 * graphing and disconnecting until Done clears the volatile mTesting flag, publishing progress so
 * updateStrings refreshes the labels on the UI thread, and dismisses the popup at the end.
 * ConnectionTimes holds the shared timing statistics, reset when a test starts.
 */
package com.quaderen.easysense;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;

public class PopupConnectTest extends Popup 
{
	 static PopupConnectTest newInstance(int num) 
	 {
		 return new PopupConnectTest();
	 }

	 /**
	  * Static handle that the test task uses to dismiss the popup when the loop ends.
	  */
	 static PopupConnectTest mThis = null; 
	 
	 Popup.PopupListView mLoggerList = null; 
	 LoggerListAdapter   mLoggerListAdapter = null;
	 
	 private Context					mContext = null;
	 private Loggers					mLoggers = null;
	 private LoggerChangeListener		mChangeListener = null;
	 
	 private LoggerConnectionTestView 	mLoggerTest = null;
	 
	 @Override
	 public void onAttach(final Activity activity) 
	 {
		 super.onAttach(activity);
		 mThis = this;
			
		 Loggers.getInstance(getActivity());
		 Loggers.stopDiscovery();
	 }

	 @Override
	 public void onDestroy()
	 {
		 super.onDestroy();
	     Loggers.stopDiscovery();
	 }
	 
	 @Override
     public void onCancel(final DialogInterface dialog)
     {
         super.onCancel(dialog);
         // Discovery is stopped on any cancel path, matching onDestroy.
         Loggers.stopDiscovery();
     }
	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) 
    {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Back presses and outside touches do not cancel, so Done is the way to end a running
		// test.
		this.setCancelable(false);
		
		mContext = inflater.getContext();

		mLoggers = Loggers.getInstance(mContext);
		
		EasyDataServer.removeAllClients();
		
		Loggers.disconnectAll();
		UdpBeDiscoverable.setDiscoverable(false);
		Loggers.forgetAllLoggers();
		
		addTitle(mContext.getString(R.string.POP_SERVERS_TITLE));
		LinearLayout l;
		
		mLoggerTest = new LoggerConnectionTestView(mContext);
		addLine(mLoggerTest);
		
		l = newHorizontalLayout();
		addLine(l);
		
		//	Add list of logger services
		l = newHorizontalLayout();
		mLoggerList = new Popup.PopupListView(mContext);
		mLoggerListAdapter = new LoggerListAdapter(mContext);
		mLoggerListAdapter.updateData();
		mLoggerList.setAdapter(mLoggerListAdapter);
		mChangeListener = new LoggerChangeListener();
		mLoggers.registerChangeListener(mChangeListener);
		l.addView(mLoggerList);
		addLine(l);
		
		l = newHorizontalLayout();
		// Adds a 500 px left-padded empty row below the list.
		l.setPadding(500,0,0,0);
		addLine(l);
		
		// Clicks are handled by LoggerItemClickListener, not by the adapter's own onItemClick.
		mLoggerList.setOnItemClickListener(new LoggerItemClickListener());
		
		Loggers.startDiscovery();

		mThis = this;

		return getRootView();
    }
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		mLoggers.removeAllListeners();
		mChangeListener = null;
		// A test still running stops with the view it reports to
		if (mLoggerTest != null)
			mLoggerTest.mTesting = false;
    }
	
	class LoggerConnectionTestView extends LinearLayout implements View.OnClickListener
	{
		/**
		 * Both counters are written by the background loop and read by updateStrings on the UI
		 * thread after publishProgress.
		 */
		int mConnectionCount	= 0;
		int mSuccessCount		= 0;
	
		/**
		 * Set on the UI thread by Done and read in the background loop, so it is volatile.
		 */
		volatile boolean mTesting		= true;
		
		/**
		 * The first connection that reports more than zero sensors fixes mSensorCount as the
		 * reference later connections must match.
		 */
		boolean mSensorCountSet = false;
		int		mSensorCount	= 0;
		
		TextView mConnections;
		TextView mSucceeded;
		TextView mSensors;
		TextView mMin;
		TextView mMax;
		TextView mAvg;
		TextView m133;
		
		Button mDoneButton;
	
		LoggerConnectionTestView(final Context c)
		{
			super(c);
			
			this.setOrientation(VERTICAL);
			
			mConnections 	= newTextViewSmall("");
			mSucceeded   	= newTextViewSmall("");
			mSensors     	= newTextViewSmall("");
			mMin         	= newTextViewSmall("");
			mMax         	= newTextViewSmall("");
			mAvg         	= newTextViewSmall("");
			m133			= newTextViewSmall("");
			mDoneButton 	= newControlButton("Done", 5);
			
			addView(mConnections);
			addView(mSucceeded);
			addView(mSensors);
			addView(mMin);
			addView(mMax);
			addView(mAvg);
			addView(m133);
			addView(mDoneButton);
			
			mDoneButton.setOnClickListener(this);
			
			updateStrings();
		}
		
		public void updateStrings()
		{
			mConnections.setText(""+mConnectionCount+" connections");
			mSucceeded.setText(""+mSuccessCount+" succeeded");
			mSensors.setText(""+mSensorCount+" sensors");
			mMin.setText(""+ConnectionTimes.getMinTime()+"ms min");
			mMax.setText(""+ConnectionTimes.getMaxTime()+"ms max");
			mAvg.setText(""+ConnectionTimes.getAvgTime()+"ms avg");
			// Shows the current value of the cBle133Errors counter.
			m133.setText("133:"+EasySense.SystemCounters.cBle133Errors.getValue());
		}
		
		public void setVisible(boolean b)
		{
			this.setVisibility(b?View.VISIBLE:GONE);
		}
		
		public void startTest(Logger l)
		{
			ConnectionTimes.reset();
			
			// The title prefix is "BLE " only for the exact LoggerBTLE class and "WiFi " for any
			// other.
			addTitle((l.getClass().equals(LoggerBTLE.class) ? "BLE " : "WiFi ") + l.getName());
			
			LoggerTestTask testTask = new LoggerTestTask(l); 
			testTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		}

		@Override
		public void onClick(View v) 
		{
			// Only clears the flag; the loop finishes its current iteration, including its sleeps,
			// before the final graph and dismissal.
			mTesting = false;
		}
		
		private class  LoggerTestTask extends AsyncTask<Void,Void,Void>
		{
			AlertUser.Alert	mAlert  = AlertUser.Alert.aNoAlert;
			Logger			mLogger = null;
			
			LoggerTestTask(Logger l)
			{
				mLogger = l;
			}
			
			protected void onProgressUpdate() 
			{
				updateStrings();
			}	
			
			/**
			 * publishProgress() with no values arrives here on the UI thread, which is where the
			 * labels may be touched.
			 */
			@Override
			protected void onProgressUpdate(Void... values) 
			{
				updateStrings();
			}

			@Override
			protected
			void onPostExecute(final Void resutl) 
			{
				// A popup that was destroyed meanwhile has nothing to dismiss
				if (mThis.isAdded())
					mThis.dismiss();
			}

			@Override
			protected 
			void onPreExecute() 
			{
				super.onPreExecute();
				
				ConnectionTimes.reset();
			}

			@Override
			protected
			Void doInBackground(Void... x) 
			{
				Interface.reset();
				Interface.resetFirstLiveChannel();
				Interface.clearAllChannels();
				Interface.prepareForNewData();
				Interface.resetElapsedInMicroseconds();
				
				// Reset to true at the start of each run before the loop reads it.
				mTesting = true;
				Loggers.stopDiscovery();
				
				while (mTesting)
				{		
					if (mLogger != null)
					{			
						try 
						{
							Zones.logError.message("Connecting ");
							// The timed span covers connect() plus reading the sensor count, and
							// stopConnection records that count with the time.
							ConnectionTimes.startConnection();
							mLogger.connect();

							int numberSensors = Interface.getNumberOfSensors();
							ConnectionTimes.stopConnection(numberSensors);

							Interface.redraw();
							
							// E.g. if the first connection reads 3 sensors, a later connection
							// that reads 2 counts as a failure.
							if (mSensorCountSet == false && numberSensors > 0)
							{
								mSensorCountSet = true;
								mSensorCount = numberSensors;
							}
							
							mConnectionCount++;
							
							// If Done was pressed during connect(), the rest of this iteration is
							// skipped and nothing is counted as success or shown.
							if (mTesting)
							{
								if (mLogger.isConnected() && Interface.getNumberOfSensors() == mSensorCount)
								{
		                            mSuccessCount++;								
								}
								else
								{
									Zones.logError.message("Connection failed");
									try
									{
										// A failure plays the default ringtone for 3 seconds; any
										// exception from this is printed so the loop carries on.
										Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
										Ringtone r = RingtoneManager.getRingtone(mContext, notification);
										r.play();
										SystemClock.sleep(3000);
										r.stop();
									}
									catch (Exception e) { e.printStackTrace(); }
								}
								
								//	Update display
								publishProgress();
							
								//	Show graph
								SystemClock.sleep(2000);
								// Pauses of 2, 3 and 5 seconds make each completed iteration last
								// at least 10 seconds beyond the connect time, 13 after a failure
								// with its ringtone.
								ConnectionTimes.showGraph();
								
								//	Disconnect
								SystemClock.sleep(3000);
								Interface.reset();
								Interface.clearAllChannels();
								Interface.redraw();
								mLogger.disconnect();
								SystemClock.sleep(5000);
							} 
						} 
						catch (IOException e1)
						{
							
							e1.printStackTrace();
							// A failed connection counts, and the next try waits as after any other
							mConnectionCount++;
							publishProgress();
							SystemClock.sleep(5000);
						};
					}
				}
				
				// Shows the graph once more after the loop ends.
				ConnectionTimes.showGraph();
				
				return null;
			}		
		}
	}
	
	public class LoggerListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		LayoutInflater 		mInflater = null;
		ArrayList<String> 	mList 	= null;
				
		public LoggerListAdapter (Context c)
		{
			mInflater =  (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			updateData();
		}
		
		 public void updateData()
		 {
			// Holds logger names; a row's position must match the index that Loggers.getLogger
			// uses in LoggerItemClickListener.
			mList = mLoggers.getLoggerList();	
		 }
		
		@Override
		public int getCount() 
		{
			int size = 0;
			if (mList != null) size = mList.size();
			return size;
		}

		@Override
		public Object getItem(int position) 
		{
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Builds a new row on every call without reusing convertView, tagged with its
			// position.
			LinearLayout outer = newVerticalLayout();
			outer.setPadding(10, 10, 10, 10);

			TextView logger = newTextViewMedium(mList.get(position));

			outer.addView(logger);

			outer.setTag(position);

			return outer;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3)
		{
			
		}
	}
	
	public class LoggerChangeListener implements PropertyChangeListener
	{
		@Override
		public void propertyChange(final PropertyChangeEvent arg0) 
		{	
			try
			{
				getActivity().runOnUiThread(new Thread(new Runnable() 
				{
					@Override
					public void run()
					{	            	
						if (mLoggerListAdapter != null) 
						{	
							mLoggerListAdapter.updateData();
							mLoggerListAdapter.notifyDataSetChanged();
						}	
					}
				}));
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	class LoggerItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(final AdapterView<?> adapter, final View v, final int position, final long arg3) 
		{
			// The click position indexes Loggers directly; a null result ignores the click.
			Logger logger = mLoggers.getLogger(position);
			if (logger != null)
			{
				mLoggerList.setVisible(false);
				
				Loggers.stopDiscovery();
	
				// For a logger without UDP and the feature off, the list stays hidden and
				// discovery stays stopped.
				if (logger.supportsUDP() || logger.getClass() == LoggerBTLE.class) 
				{
					mLoggerTest.startTest(logger);
				}
				else if (EasySense.EasySenseFeature.featureStaticLoggerIP.isEnabled())
				{
					// Nothing to test: the list comes back to pick another logger
					mLoggerList.setVisible(true);
					Loggers.startDiscovery();
				}
			}
		}
	
		/**
		 * Clears samples, connects on its own thread and redraws whether or not the connect threw.
		 */
		public class ConnectTask extends Thread
		{
			Context mContext = null;
			Logger	mLogger  = null;
			
			ConnectTask(Context c, Logger l)
			{
				mContext = c;
				mLogger = l;
			}
	
			@Override
			public void run() 
			{
				try 
				{
					Interface.clearAllSamples();
					mLogger.connect();
					Loggers.stopDiscovery();
				}
				catch (IOException e1) 
				{
					
					e1.printStackTrace();
				};
	
				Interface.redraw();
			}
		}
	}
}
