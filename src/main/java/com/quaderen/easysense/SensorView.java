/*
 * A clickable square box that shows one channel's name, latest value and units in three centred
 * text rows. The constructor lays out the box and starts a SensorViewValueUpdater, which refreshes
 * the value and units every 500 ms from Interface. update rebinds the box to a channel and
 * recolours all three rows. Two static counters record the boxes created and the timer refreshes
 * across all boxes.
 */
package com.quaderen.easysense;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SensorView extends LinearLayout implements View.OnClickListener
{

	static int mSensorViewCount = 0;
	static long mSensorViewUpdates = 0;
	TextView mName = null;
	TextView mValue = null;
	TextView mUnits = null;
	LinearLayout mInnerLayout=null;
	protected int mChannelNumber=0;
	SensorViewValueUpdater mUpdater=null;
	Context mContext;
	FragmentManager mFragmentManager;
	
	public SensorView (Context context, FragmentManager fm, int color,  int width, int height, int padding, int nChannelNumber)
	{
		super(context);
		
		// Counts every box ever built; nothing here decrements it.
		mSensorViewCount++;

		mContext=context;
		mFragmentManager=fm;
		mChannelNumber = nChannelNumber;
		mInnerLayout = ViewHelper.newVerticalLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mInnerLayout.setGravity(Gravity.CENTER);
		mInnerLayout.setBackgroundColor(Color.WHITE);
		// The box takes the size given by the caller, and the padding insets the white inner panel
		// within it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		setLayoutParams(lp);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(padding, padding, padding, padding);
		setGravity(Gravity.CENTER);
		
		mName = newTextField(mInnerLayout, mContext, color, false);
		mValue = newTextField(mInnerLayout, mContext, color, true);
		mUnits = newTextField(mInnerLayout, mContext, color, false);

		mName.setText(Interface.getChannelName(mChannelNumber));
		mUnits.setText(Interface.getChannelUnits(mChannelNumber));
		// A dash stands in for the value until the first refresh.
		mValue.setText("-");
		
		mUpdater = new SensorViewValueUpdater();
		mUpdater.startUpdate();
		
		addView(mInnerLayout);
		
		setClickable(true);
		setOnClickListener(this);
	}

	public static int getViewCount()
	{
		return mSensorViewCount;
	}
	public static long getUpdateCount()
	{
		return mSensorViewUpdates;
	}
	
	private TextView newTextField(LinearLayout l, Context context, int c, boolean bLarge)
	{
		TextView t;
		
		// Only the value row uses the large text style; each TextView sits in its own full-width
		// LinearLayout row inside l.
		if (bLarge) t=ViewHelper.newTextViewLarge(context,"");
		else t=ViewHelper.newTextViewMedium(context,"");
		
		t.setTextColor(c);
		
		t.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		t.setGravity(Gravity.CENTER);
		
		LinearLayout innerLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams layoutInner = new LinearLayout.LayoutParams(
	    		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		innerLayout.setLayoutParams(layoutInner);	
		innerLayout.addView(t);
		
		l.addView(innerLayout);

		return t;
	}
	
	protected void setColouredText(TextView t, String s, int color)
	{
		t.setTextColor(color);
		t.setText(s);
	}
	
	public void update(int channel)
	{
		mChannelNumber = channel;
		int color = Interface.getChannelColor(channel);
		
		setColouredText(mName, Interface.getChannelName(mChannelNumber), color);
		setColouredText(mUnits,  Interface.getLatestUnits(mChannelNumber), color);
		
		String value= Interface.getFormattedLatestValue(mChannelNumber);
		// Any formatted value that contains NaN is shown as a dash instead.
		if (value.contains("NaN"))
		{
			value="-";
		}
		setColouredText(mValue, value, color);
	}

	class SensorViewValueUpdater implements Runnable
	{ 
		SensorViewValueUpdater mThis=null;
		SensorViewValueUpdater()
		{
			mThis =this;
		}

		public void startUpdate()
		{
			// The first refresh runs 500 ms after construction; posting to the inner layout makes
			// run execute on the UI thread.
			mInnerLayout.postDelayed(this, 500);
		}


		public void stopUpdate()
		{
			mInnerLayout.removeCallbacks(this);
		}

		public void run() {
			{
				// When getChannelSafe returns null the rows keep their text, but the timer is
				// still rescheduled.
				ChannelInfo c = Interface.getChannelSafe(mChannelNumber);
				if (c != null)
				{
					mValue.setText(c.getFormattedLatestValue());
					mUnits.setText(c.getLatestUnits());
				}
				
				mSensorViewUpdates++;
				// Reposting itself keeps the refresh going every 500 ms until stopUpdate removes
				// the callback.
				mInnerLayout.postDelayed(this, 500);
			}
		}
	};
	
	public void onClick(View v)
	{
        // The sensor popup opens only when no graph tool is active and nothing is being recorded;
        // otherwise the tap is ignored.
        if ((EasySense.getGraphTool() == GraphFragment.GraphTool.tNone) && (EasySense.getRecordStatus() == EasySense.RecordingStatus.rNotRecording))
        {
        	EasysenseMenu.getInstance().doSensorBoxPopup(mFragmentManager, mChannelNumber);;
        }
	}
}
