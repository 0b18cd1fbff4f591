/*
 * Shows a popup that drops any current logger connections, lists the loggers found by discovery
 * and connects to the one the user taps. Creating the view removes server clients, disconnects and
 * forgets all loggers, builds a hidden fixed-IP form and a list fed by LoggerListAdapter, then
 * starts discovery. LoggerChangeListener reloads the adapter on the UI thread whenever Loggers
 * reports a change. Tapping a LoggerView either starts a LoggerConnectTask and dismisses the
 * popup, or, for a logger without UDP when the static-IP feature is on, hides the list and shows
 * the IP form, whose Connect button starts the same task.
 */
package com.quaderen.easysense;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;

public class PopupConnect extends Popup 
{
	 static PopupConnect newInstance(int num) 
	 {
		 return new PopupConnect();
	 }

	 /**
	  * Static handle that the inner click handlers dismiss through; it is set in onAttach and
	  * onCreateView, so it refers to the most recently attached instance.
	  */
	 static PopupConnect mThis = null; 
	 
	 Popup.PopupListView mLoggerList = null; 
	 LoggerListAdapter   mLoggerListAdapter = null;
	 
	 private Context					mContext = null;
	 private Loggers					mLoggers = null;
	 private LoggerChangeListener		mChangeListener = null;
	 
	 private LoggerFixedIpEntry			mFixedIpEntry = null;
	 
	 @Override
	 public void onAttach(final Activity activity) 
	 {
		 super.onAttach(activity);
		 mThis = this;
			
		 // Obtains the Loggers instance with the activity before the static stopDiscovery call, so
		 // discovery stays off until onCreateView starts it again.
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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) 
    {
		super.onCreateView(inflater, container, savedInstanceState);
		mContext = inflater.getContext();

		mLoggers = Loggers.getInstance(mContext);
		
		//	Stop any running comms
		EasyDataServer.removeAllClients();
		// Teardown order: clients are removed, then loggers are disconnected, then the device
		// stops being discoverable and the known loggers are forgotten, so the list starts empty
		// and fills only from the discovery started below.
		Loggers.disconnectAll();
		UdpBeDiscoverable.setDiscoverable(false);
		Loggers.forgetAllLoggers();
		EasysenseMenu.getInstance().doMenuUpdate();
		
		addTitle(mContext.getString(R.string.POP_SERVERS_TITLE));
		LinearLayout l;
		
		l = newHorizontalLayout();
		addLine(l);
		
		//	Add manual IP address entry - hidden until a logger without UDP is chosen
		mFixedIpEntry = new LoggerFixedIpEntry(mContext);
		// The form sits above the list and its constructor hides it until connectLogger is called.
		addLine(mFixedIpEntry);
		
		//	Add list of logger services
		l = newHorizontalLayout();
		mLoggerList = new Popup.PopupListView(mContext);
		mLoggerListAdapter = new LoggerListAdapter(mContext);
		mLoggerListAdapter.updateData();
		mLoggerList.setAdapter(mLoggerListAdapter);
		mChangeListener = new LoggerChangeListener();
		// The listener is registered before startDiscovery so that loggers found right away still
		// refresh the list.
		mLoggers.registerChangeListener(mChangeListener);
		l.addView(mLoggerList);
		addLine(l);
		
		// Minimum width is two thirds of the narrowest screen side, e.g. a narrowest side of 1080
		// gives 720.
		LinearLayout minimumWidth = newMinimumWidth(ViewHelper.getNarrowestDisplayDimension() * 2 / 3);
		addLine(minimumWidth);
		
		Loggers.startDiscovery();

		mThis = this;
		
		return getRootView();
    }
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		// Removes every listener from Loggers, not only mChangeListener.
		mLoggers.removeAllListeners();
		mChangeListener = null;
    }
	
	public class IpAddressEntryView extends LinearLayout
	{
		Popup.PopupEnterInteger[] mIpParts = new Popup.PopupEnterInteger[4];
		
		public class IpAddressPartView extends Popup.PopupEnterInteger
		{
			IpAddressPartView(Context c, int current, int min, int max) 
			{
				super(c, current, min, max);
			}
			
		}
		
		IpAddressEntryView(final Context c)
		{
			super(c);
			this.setOrientation(HORIZONTAL);
			
			for (int i=0; i<mIpParts.length; i++)
			{
				// Each octet field accepts 0 to 255 and starts at 0.
				mIpParts[i] = new IpAddressPartView(mContext,0, 0, 255);
				addView(mIpParts[i]);
				
				if (i != mIpParts.length-1)
				{
					// Separators go only between fields, giving three dots for four fields.
					addView(ViewHelper.newTextViewMedium(c, "."));
				}
			}
		}
		
		public String getIpAddress()
		{
			StringBuilder b = new StringBuilder();
			
			for (int i=0; i<mIpParts.length; i++)
			{
				if (i!=0) b.append(".");
				b.append(mIpParts[i].getValue());
			}
			
			return b.toString();
		}
		
		public void setIpAddress(final String ipAddress)
		{
			if (ipAddress != null)
			{
				String parts[] = ipAddress.split("\\.");
				// Only an address that splits into exactly four parts is applied; null or "10.0.0"
				// leaves the fields unchanged, and a non-numeric part throws NumberFormatException
				// from parseInt after the earlier fields were already set.
				for (int i=0; i<parts.length && parts.length == 4; i++)
				{
					int part = Integer.parseInt(parts[i]);
					mIpParts[i].setValue(part);
				}
			}
		}
	}
	
	public class LoggerFixedIpEntry extends LinearLayout implements View.OnClickListener
	{
		IpAddressEntryView mIpAddressView 	= null;
		CheckBox		   mIsController	= null; //Controller flag passed to the logger on connect
		Button			   mConnect			= null;
		LoggerWithoutUDP   mLoggerNoUdp		= null;
		Context            mContext			= null;
		
		LoggerFixedIpEntry(final Context c)
		{
			super(c);
			this.setOrientation(VERTICAL);
			mContext = c;
			
			ViewHelper.newHorizontalLayout();
			
			mIpAddressView 	= new IpAddressEntryView(c);
			mConnect		= newControlButton("Connect", 1);
			mConnect.setOnClickListener(this);
			
			// The Controller box starts checked.
			mIsController = ViewHelper.newCheckBoxViewMedium(c, "Controller", true);
			
			addView(mIpAddressView);
			addView(mIsController);
			addView(mConnect);
			
			setVisible(false);
		}
		
		public void connectLogger(Logger logger)
		{
			addTitle("Connect to IP address");
			
			// The saved address prefills the fields only when the class is exactly
			// LoggerWithoutUDP; mLoggerNoUdp is assigned only in that case.
			if (logger.getClass() == LoggerWithoutUDP.class)
			{
				mLoggerNoUdp = (LoggerWithoutUDP) logger;
				if (mLoggerNoUdp != null)
				{
					mIpAddressView.setIpAddress(mLoggerNoUdp.getIpAddress());
				}
			}
			
			setVisible(true);
		}
		
		public void setVisible(boolean b)
		{
			this.setVisibility(b?View.VISIBLE:GONE);
		}

		@Override
		public void onClick(View v) 
		{
			String ipAddress = mIpAddressView.getIpAddress();
			
			Zones.logStaticIp.message("IP address entered = "+ipAddress);
			
			// The entered address and controller flag are stored on the logger before the connect
			// task starts, then the popup closes while the connection runs on the thread pool.
			mLoggerNoUdp.setLogger(ipAddress, mIsController.isChecked());
			new LoggerConnectTask(mLoggerNoUdp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
			mThis.dismiss();
		}
	}
	
	public class LoggerView extends LinearLayout implements View.OnClickListener
	{
		Logger		mLogger			= null;
		TextView	mLoggerNameView = null;
		ImageView	mImageView		= null;
		Context     mContext		= null;
		
		LoggerView(final Context context, Logger l)
		{
			super(context);
			mContext = context;
			
			this.setClickable(true);
			this.setOnClickListener(this);
			
			// The icon side equals the medium text size, e.g. 40 px text gives a 40 by 40 icon and
			// pads the name 40 on the left and 10 elsewhere.
			int imageSize = (int) ViewHelper.getMediumTextSize(mContext);
			this.setPadding(10, 10, 10, 10);
			
			mLoggerNameView = ViewHelper.newTextViewMedium(context, "");
			mLoggerNameView.setPadding(imageSize, imageSize / 4, imageSize / 4, imageSize / 4);
			
			mImageView = new ImageView(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSize, imageSize);
			mImageView.setLayoutParams(lp);
					
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setOrientation(LinearLayout.HORIZONTAL);
			addView(mImageView);
			addView(mLoggerNameView);
			
			update(l);
		}
		
		public void update(Logger l)
		{
			mLogger = l;
			String newName = "";
			if (l != null)
			{
				newName = l.getName();
				// Only the exact LoggerBTLE class gets the bluetooth icon; every other class shows
				// wifi.
				mImageView.setImageResource(l.getClass() == LoggerBTLE.class ? R.drawable.bluetooth : R.drawable.wifi);
			}
			// A null logger blanks the name but keeps whatever icon was set before.
			mLoggerNameView.setText(newName);	
		}

		@Override
		public void onClick(View v) 
		{
			// Discovery stops before any branch, so it stays stopped even when the click leads
			// nowhere.
			Loggers.stopDiscovery();
			
			Zones.logDiscovery.message("Connect to "+mLogger.getName());

			// UDP-capable and BLE loggers connect directly; others switch to the IP form only when
			// the static-IP feature is enabled, otherwise the tap only stops discovery and logs.
			if (mLogger.supportsUDP() || mLogger.getClass() == LoggerBTLE.class) 
			{
				new LoggerConnectTask(mLogger).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
				mThis.dismiss();				
			}
			else if (EasySense.EasySenseFeature.featureStaticLoggerIP.isEnabled())
			{
				mLoggerList.setVisible(false);
				mFixedIpEntry.connectLogger(mLogger);
			}
		}	
	}
	
	public class LoggerListAdapter extends BaseAdapter
	{
		LayoutInflater 		mInflater = null;
		ArrayList<Logger> 	mList 	= null;
				
		public LoggerListAdapter (Context c)
		{
			mInflater =  (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			updateData();
		}
		
		 public void updateData()
		 {
			// The adapter keeps the list returned here until the next updateData, so row positions
			// follow that list rather than live Loggers state.
			mList = mLoggers.getLoggerListCopy();	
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
			// Returns the position itself, not the Logger.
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
			Logger l = null;
			
			// Recycled rows from this adapter are always LoggerViews, so the cast holds for any
			// convertView it created.
			LoggerView v = (LoggerView) convertView;
			
			// A position past the end of the held list yields no logger, and null is returned
			// instead of a row.
			if (position < mList.size())
			{
				l = mList.get(position);
			}
				
			if (l != null)
			{
				if (v == null) 
				{
					v = new LoggerView (mContext, l);
				}
				else
				{
					v.update(l);
				}
			}
			else 
			{
				v = null;
			}
			return v;
		}
	}
	
	public class LoggerChangeListener implements PropertyChangeListener
	{
		@Override
		public void propertyChange(final PropertyChangeEvent arg0) 
		{	
			try
			{
				// Change events can arrive off the UI thread, so the reload runs through
				// runOnUiThread; a null activity after detach throws inside the try and is only
				// printed.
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
	
	private class  LoggerConnectTask extends AsyncTask<Void,Void,Void>
	{
		AlertUser.Alert	mAlert  = AlertUser.Alert.aNoAlert;
		Logger			mLogger = null;
		
		LoggerConnectTask(Logger l)
		{
			// Progress is shown from the constructor, on the creating thread, before the task is
			// executed.
			Interface.updateProgress("Please wait", "Contacting logger");
			Interface.showProgress();
			mLogger = l;
		}

		@Override
		protected
		void onPostExecute(final Void resutl) 
		{
			Interface.hideProgress();
			// A logger still not connected here overwrites any earlier alert, so a connect() that
			// returns false usually ends as aLoggerNotAvailable rather than aLoggerCommsFail.
			if (mLogger != null && !mLogger.isConnected())
			{
				mAlert = AlertUser.Alert.aLoggerNotAvailable;
			}
			
			if (mAlert != AlertUser.Alert.aNoAlert) new AlertUser(mContext, mAlert);
		}

		@Override
		protected 
		void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected
		Void doInBackground(Void... x) 
		{
			// Interface state is cleared before connecting so channels and timing from a previous
			// logger do not carry over.
			Interface.reset();
			Interface.resetFirstLiveChannel();
			Interface.resetIntervalAndDuration();
			Interface.clearAllChannels();
			Interface.prepareForNewData();
			Interface.resetElapsedInMicroseconds();
			if (mLogger != null)
			{			
				try {
					Zones.logDiscovery.message("Connecting to "+mLogger.getName());
					// An IOException leaves mAlert untouched; the connection check in
					// onPostExecute then decides the alert.
					if (!mLogger.connect()) mAlert = AlertUser.Alert.aLoggerCommsFail;
					Loggers.stopDiscovery();
				} catch (IOException e1) {
					
					e1.printStackTrace();
				};
			}
			Interface.updateChannelColors();
			RecordingDetails.reset();
			Interface.redraw();

			return null;
		}		
	}
}
