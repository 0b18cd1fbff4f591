/*
 * Tools popup that shows one Record Forever checkbox; while it is checked, a background loop keeps
 * restarting recordings. The checkbox state and the loop thread are static, so they outlive any
 * one popup instance, and a reopened popup shows the current state. The adapter always reports one
 * row and builds a fresh checkbox on each getView call.
 */
package com.quaderen.easysense;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class PopupRecordingTest extends Popup {
	
	/**
	 * Volatile because the UI thread writes it and the loop thread reads it on each pass.
	 */
	protected static volatile boolean		mRecording = false;
	protected static Thread		mRecordThread = null;

	static PopupRecordingTest newInstance() {

		return new PopupRecordingTest();
		
	}
	
	public class TestAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	
	
		TestAdapter() {
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			CheckBox item = ViewHelper.newCheckBoxViewMedium(mContext, 
										"Record Forever", false);
			item.setPadding(10,  10,  10,  10);
			item.setChecked(mRecording);
			item.setOnCheckedChangeListener(this);
		
			return item;
		}

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			mRecording = arg1;
			if (mRecording) {
				// A loop is started unless one still runs: it waits out a recording in progress.
				// Unchecking clears the flag, and the loop ends once its current sleep is over.
				if (mRecordThread == null || !mRecordThread.isAlive()) {
					mRecordThread = new Thread(new TestLogRunner());
					mRecordThread.start();
				}
			}
			else if (mRecordThread != null) {
				mRecordThread.interrupt();
			}
		}

	}
	
	class TestLogRunner implements Runnable
	{

		@Override
		public void run() {
			// When no recording is running, the loop waits 5 s before calling startRecording, then
			// 5 s more before checking again; while one runs, it just rechecks every 5 s.
			while (mRecording) {
				if (EasySense.getRecordStatus() != EasySense.RecordingStatus.rRecording) {
					SystemClock.sleep(5000);
					EasysenseMenu.getInstance().startRecording();
				}
				SystemClock.sleep(5000);
			}
		}
	}
	protected TestAdapter		mInfoAdapter = null;
	protected PopupListView	mTestList = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this fragment instance across configuration changes such as rotation.
        setRetainInstance(true);

        addTitle(mContext.getString(R.string.BTN_TOOLS));
       
        LinearLayout l = newVerticalLayout();

        LinearLayout minWidth = newMinimumWidth(400);
        mInfoAdapter = new TestAdapter();
 	
        mTestList = new PopupListView(mContext);
    	mTestList.setAdapter(mInfoAdapter);
        l.addView(mTestList);
        
        l.addView(minWidth);
	    addLine(l);

	    return getRootView();  
	}

	
}
