/*
 * Wizard step that picks the measuring range of one sensor. setSelectedSensor fixes the sensor and
 * its saved range before the dialog is created. onCreate builds SensorRangeAdapter, which reads
 * the range count and labels from the connected logger. The ranges show as a list of checkboxes,
 * and checking one makes it the current range. On leaving, updateRecordingDetails stores the range
 * in RecordingDetails and writes it to the logger, and Back returns to PopupNrSensors instead of
 * PopupNewRecording.
 */
package com.quaderen.easysense;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.IOException;

public class PopupNrSensorRanges extends PopupNewRecordingMenu
{
	/**
	 * Both stay 0 until setSelectedSensor is called.
	 */
	int mSensorIndex = 0;
	int mCurrentRangeIndex = 0;
	ListView mRangeList = null;
	SensorRangeAdapter mRangeAdapter = null;
	
    /**
     * Sets the static mThisPopup, which the adapter uses to dismiss this dialog. num is ignored.
     */
    static PopupNrSensorRanges newInstance(int num) {
        PopupNrSensorRanges f = new PopupNrSensorRanges();
        mThisPopup = f;
        return f;
    }
    
	/**
	 * Must run before onCreate, because the adapter reads mSensorIndex when it is built.
	 */
	public void setSelectedSensor(int sensorIndex) {
		mSensorIndex = sensorIndex;
		mCurrentRangeIndex = RecordingDetails.getSensorRangeIndex(sensorIndex);
	}
    
    @Override
    public void onBackButtonClicked() {
		updateRecordingDetails();
			
		FragmentManager fm = getFragmentManager();
    	PopupNrSensors f = PopupNrSensors.newInstance(0);
		fm.beginTransaction().add(f, "wizard").commit();
		dismiss();  
	}
    
    @Override
    public void updateRecordingDetails() {   	
    	// The range is stored in RecordingDetails even when no logger is connected. An IOException
    	// skips the log message, the configuration re-read and the colour update.
    	RecordingDetails.setSensorRangeIndex(mSensorIndex, mCurrentRangeIndex);
    	Loggers.getInstance();
    	Logger logger = Loggers.getConnectedLogger();
    	if (logger != null) {
    		try {
				logger.writeSensorRangeIndex((byte)mSensorIndex, (byte)mCurrentRangeIndex);
	    		Zones.logRange.message("Updated sensor " + mSensorIndex + " range to " + mCurrentRangeIndex);
	    		logger.readLoggerConfiguration();
	    		Interface.updateChannelColors();
			} catch (IOException e) {
			}
    	}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
       	try {
			mRangeAdapter = new SensorRangeAdapter();
		} catch (EasysenseException e) {
			// On failure the dialog is dismissed and mRangeAdapter stays null.
			this.dismiss();
		}
	}
	
	public class SensorRangeAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {   
		Logger mLogger = null;
		int mRangeCount = 0;
		String[] mRangeStrings = null;
		
		SensorRangeAdapter () throws EasysenseException {
	   		Loggers.getInstance();
	   		mLogger = Loggers.getConnectedLogger();	   		
	   		// With no logger the adapter keeps mRangeCount 0 and mRangeStrings null, so getCount
	   		// is 0 and getView is never called.
	   		if (mLogger == null) {
	   			Popup.mThisPopup.dismiss();
	   			return;
	   		}	 
			readSensorRangeDetails();
		}
		
		protected void readSensorRangeDetails() {		
	   		
			mCurrentRangeIndex = RecordingDetails.getSensorRangeIndex(mSensorIndex);
			mRangeCount = 0;
			try {
				mRangeCount = mLogger.readSensorProperty((byte)mSensorIndex, Logger.SensorProperty.kSensorNoOfRanges);
				
				// A count of 0 or 1 becomes a single entry named after the sensor. For example, 3
				// ranges read labels for indices 0, 1 and 2.
				if (mRangeCount != 0 && mRangeCount != 1) {		
					mRangeStrings = new String[mRangeCount];
					for (int i = 0; i < mRangeCount; i++) {
						mRangeStrings[i] = mLogger.readSensorRangeString((byte)mSensorIndex, (byte)i);
					}
				}
				else {
					mRangeCount = 1;
					mRangeStrings = new String[mRangeCount];
					mRangeStrings[0] = Interface.getSensorName(mSensorIndex);
				}
			} catch (IOException e) {
				// If reading fails partway through the labels, mRangeCount keeps the read count
				// and the unread slots stay null.
				Popup.mThisPopup.dismiss();
			}
		}
	
		@Override
		public int getCount() {
			return mRangeCount;
		}
	
		@Override
		public Object getItem(int position) {
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			String rangeString = null;
			// Positions past the array get a generated label, and null labels show as "-".
			if (position < mRangeStrings.length) {
				rangeString = mRangeStrings[position];
			}
			else {
				rangeString = "Another range " + position;
			}
			
			if (rangeString == null) 
				rangeString = "-";
			
			// A new checkbox is built for every row without reusing convertView. The row's
			// position is stored in the tag.
			CheckBox checkbox = new CheckBox(mContext);	
			
			checkbox.setChecked(mCurrentRangeIndex == position);
			checkbox.setTag(position);
			checkbox.setText(rangeString);
			checkbox.setOnCheckedChangeListener(this);
			checkbox.setGravity(Gravity.BOTTOM);
			LinearLayout view = newVerticalLayout();
			view.addView(checkbox);
			return view;
		}
	
		@Override
		public void onCheckedChanged(CompoundButton view, boolean b) {
			CheckBox c = (CheckBox)view;
			// Any change, check or uncheck, makes that row the current range. The refresh then
			// redraws the rows so only that one is checked; unchecking the current row leaves it
			// checked.
			mCurrentRangeIndex = (Integer)c.getTag();
		
			mRangeAdapter.notifyDataSetChanged();
			Zones.logRange.message("sensor "+mSensorIndex + "range index set to "+mCurrentRangeIndex);
		}
	 }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
			   
		addTitle(mContext.getString(R.string.POP_NEW_EXP_TITLE));

	    LinearLayout outer = newVerticalLayout();
	    // The same 200 px minimum applies to the list and to the spacer below it.
	    int minimumWidth = 200;
	    LinearLayout minimumWidthLayout = newMinimumWidth(minimumWidth);
	    LinearLayout controlsArea = new NavigationView();
	    mRangeList = new ListView(mContext);    	
	    mRangeList.setMinimumWidth(minimumWidth);
	    int size = ViewHelper.getNarrowestDisplayDimension();
	    // For example, a narrowest dimension of 1080 gives 1080*2/3 = 720 wide and 1080*6/10 = 648
	    // high, using integer division.
	    mRangeList.setLayoutParams(new RelativeLayout.LayoutParams(size * 2/3, size * 6/10));    	    	
    	mRangeList.setAdapter(mRangeAdapter);
    	
    	outer.addView(controlsArea);
    	outer.addView(mRangeList);
    	outer.addView(minimumWidthLayout);
    	addLine(outer);

		return getRootView();
	}
}
