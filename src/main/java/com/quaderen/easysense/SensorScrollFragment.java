/*
 * Builds a scrolling strip of square sensor boxes, one for each channel that Interface reports as
 * displayed, for subclasses to place in a horizontal or vertical scroll view.
 * createHorizontalScroll or createVerticalScroll inflates the layout through newView. newView
 * sizes the boxes, makes a fresh SensorListLayout, fills it with redraw and registers the fragment
 * as an Observer of Interface. A redraw notification from Interface arrives in update and reaches
 * redraw through the main-thread Handler, and SensorHandler offers the same path for bundle
 * messages. onDestroyView removes the observer again. Boxes are kept in mSensorViews in the same
 * order as the list's children, so redraw can reuse them by position.
 */
package com.quaderen.easysense;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SensorScrollFragment extends Fragment implements Observer {

	/**
	 * The inflated root is static, so every instance shares it; onCreateView hands it back, so one
	 * of the create...Scroll methods must run before it.
	 */
	private static View mRootView=null;
	private int mSensorBoxHeight=200;
	private int mSensorBoxWidth=200;
	private int mSensorBoxPadding = 0;
	SensorListLayout mSensorList=null;
	Context mContext=null;
	protected Handler mHandler=null;
	
	ArrayList<SensorView>  mSensorViews = new ArrayList<SensorView> ();		
	
	protected void setSensorBoxDimensions(Context context)
	{
		// Boxes are square: a quarter of the narrower screen side, capped at ViewHelper.getDpi().
		// For example, a 1080 px side gives 270, which stays 270 under a cap of 320 but becomes
		// 240 under a cap of 240.
		int width = ViewHelper.getNarrowestDisplayDimension();
		mSensorBoxPadding = ViewHelper.dpToPx(4);
		mSensorBoxWidth = width/4;
		if (mSensorBoxWidth > ViewHelper.getDpi())
		{
			mSensorBoxWidth = ViewHelper.getDpi();
		}
		mSensorBoxHeight = mSensorBoxWidth;
	}
	
    @Override
    public void update(Observable observable, Object arg) 
    {
    	// Any other argument is ignored; only a redraw message rebuilds the boxes.
    	if (arg.equals(EasySense.InternalMessage.msgRedraw))
    	{
        	updateMessage();
    	}
    }	    
    
	private void runUpdateAndWait(Runnable r)
	{
		Thread t = new Thread(r);
		// The Runnable is handed to the main-thread Handler so that redraw touches the views on
		// the UI thread.
		mHandler.post(t);
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void updateMessage()
	{
		runUpdateAndWait(new Runnable(){
			public void run()
			{
				redraw();
			}});
	}
	
	/**
	 * Matches the box list to the channel list by position: the box at index i is reused for
	 * channel i, surplus boxes are dropped from the end and missing ones are created.
	 */
	public void redraw()
	{
    	Context c = mRootView.getContext();
    	int nCount;
    	int [] displayedChannels = null;
    	
    	displayedChannels = Interface.getListOfDisplayChannels();
    	
    	// Before newView has created the list, nothing is drawn.
    	if (mSensorList != null)
    	{
    		nCount = mSensorViews.size();
    		// remove any surplus sensorviews
    		for (int i = displayedChannels.length; i < nCount; i++)
    		{
    			// Removing at index displayedChannels.length on each pass shortens the list by
    			// one, so with 5 boxes and 3 channels index 3 is removed twice, leaving 3.
    			SensorView s = mSensorViews.get(displayedChannels.length);
    			mSensorViews.remove(s);
    			mSensorList.removeView(s);
    		}
    		// show/update each one	
    		for (int i = 0; i < displayedChannels.length; i++)
    		{    					
    			int nChannel = displayedChannels[i];
    			SensorView s;
    			
    			if (i < mSensorViews.size())
    			{
    				s = mSensorViews.get(i);
    			}
    			else
    			{
    				// create a new box on-the-fly if needed
    				s = new SensorView(c, getFragmentManager(), Color.WHITE, mSensorBoxWidth, mSensorBoxHeight, mSensorBoxPadding, nChannel);
    				mSensorViews.add(s);
    				mSensorList.addView(s);
    			}
    			
    			// New and reused boxes alike are refreshed here, which also moves a reused box
    			// onto a different channel.
    			s.update(nChannel);
    		}
    	}
	}
	
	
	//--------------------------------------------------------------------------
	private SensorListLayout newSensorList(Context c, int orientation)
	{
		SensorListLayout sensorList;

    	sensorList = new SensorListLayout(c);
    	sensorList.setOrientation(orientation);
    	
    	return sensorList;
	}
	
	public View newView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout, int orientation)
	{
    	mRootView = inflater.inflate(layout,container, false);
    	super.onCreate(savedInstanceState);
    	Context c = mRootView.getContext();
    	mContext = c;
    	setSensorBoxDimensions(c);    	
    	// Boxes of an earlier view belong to its list: the new list gets boxes of its own
    	mSensorViews.clear();
    	mSensorList = newSensorList(c, orientation);
    	redraw();
    	
    	// The first redraw above runs directly on the calling thread, and the observer is
    	// registered only after mHandler exists, so update never reaches a null Handler.
    	mHandler = new Handler(mContext.getMainLooper());
    	Interface.getInstance().addObserver(this);
    	
    	return mSensorList;
    }
	

    public View createHorizontalScroll(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View sensorList = newView(inflater, container, savedInstanceState, R.layout.fragment_sensorscroll_h, LinearLayout.HORIZONTAL);
    	
    	LinearLayout.LayoutParams layoutParamsList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);  

    	// The scroll view comes from the inflated layout, and the sensor list returned by newView
    	// becomes its child.
    	HorizontalScrollView allSensorsView = (HorizontalScrollView) mRootView.findViewById(R.id.viewSensorScrollH);
    	
    	// Set the scroll view's height to the height of the sensor boxes.
    	ViewGroup.LayoutParams layoutParamsContainer = allSensorsView.getLayoutParams();
    	layoutParamsContainer.height=mSensorBoxHeight;
    	allSensorsView.setLayoutParams(layoutParamsContainer);
    	
    	allSensorsView.addView(sensorList, layoutParamsList);
    	
    	return mRootView;
	}

    public View createVerticalScroll(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View sensorList = newView(inflater, container, savedInstanceState, R.layout.fragment_sensorscroll_v, LinearLayout.VERTICAL);
    	
    	LinearLayout.LayoutParams layoutParamsList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
     	    	
    	ScrollView allSensorsView = (ScrollView) mRootView.findViewById(R.id.viewSensorScrollV);
    	
    	// Set the scroll view's width to the width of the sensor boxes.
    	ViewGroup.LayoutParams layoutParamsContainer = allSensorsView.getLayoutParams();
    	layoutParamsContainer.width=mSensorBoxWidth;
    	allSensorsView.setLayoutParams(layoutParamsContainer);
    	
    	allSensorsView.addView(sensorList, layoutParamsList);
    	
    	return mRootView;
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the root built by an earlier create...Scroll call; subclasses override this to
        // do that building.
        return mRootView;
    }	    	 

    // The view registered in newView stops hearing from Interface with it
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Interface.getInstance().deleteObserver(this);
    }
    
    class SensorListLayout extends LinearLayout
    {
    	public SensorListLayout(Context context)
    	{
    		super(context);
    	}
    }
    class SensorHandler extends  android.os.Handler
    {
        long mMessageCount=0;
    	
        public SensorHandler(Looper mainLooper) {
			super(mainLooper);
		}

    	@Override
    	public void handleMessage(Message inputMessage)
    	{
    		super.handleMessage(inputMessage);
    	 
    		// The text under the key "EasySense" selects the action: only the redraw string
    		// triggers redraw, while mMessageCount counts every message handled.
    		CharSequence s = inputMessage.getData().getCharSequence("EasySense");
    	
    		if (s.toString().equals(EasySense.InternalMessage.msgRedraw.getString()))
    		{
    			redraw();
    		}
    	 
    		mMessageCount++;
    	}
    }
    
    
}
