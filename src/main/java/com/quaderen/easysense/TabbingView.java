/*
 * A vertical panel with an optional header, a row of tab buttons and, below them, one content view
 * per tab. Only the selected tab's view is shown and the rest are gone. addTab pairs a TabButton
 * with its TimingTabView, and onClick selects the clicked button and deselects all others.
 */
package com.quaderen.easysense;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

class TabbingView extends LinearLayout implements View.OnClickListener
{
	Button mDoneButton;
	LinearLayout mTabs;
	ArrayList<TabButton> mList = new ArrayList<TabButton>();

	TabbingView(Context c, View headerView)
	{
		super(c);
		
		setOrientation(LinearLayout.VERTICAL);
    	mTabs = ViewHelper.newHorizontalLayout();
    	boolean isLandscape = ViewHelper.isLandscape();
    	// Tabs sit side by side in landscape and stack in portrait.
    	mTabs.setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    	mTabs.setBackgroundColor(Color.WHITE);
    	
    	if (headerView != null)
    	{
    		addView(headerView);
    	}
    	addView(mTabs);
	}
	
	class TabButton extends Button
	{
		TimingTabView mView;
		int mDarkColor;
		
		TabButton(Context c, String s, TimingTabView v)
		{
			super(c);
			
			mDarkColor = ViewHelper.getDarkControlColor(c);
			setBackgroundColor(mDarkColor);
			setTextColor(Color.WHITE);
			setText(s);
			mView = v;
		}
		
		public void selectTab(boolean select)
		{
			int vis;
			
			if (select)
			{
				// Selecting a tab refreshes its view with the current experiment type from
				// TimingVariableList before the view is shown.
				mView.setExperimentType(TimingVariableList.getExperimentType());
			}
			vis = select ?  LinearLayout.VISIBLE : LinearLayout.GONE;
			
			mView.setVisibility(vis);
			setTextColor(select ? Color.WHITE : Color.BLACK);
			setBackgroundColor(select ? mDarkColor  : Color.LTGRAY);
		}
		
		public View getView()
		{
			return mView;
		}
	}

	
	public void addTab(String tag, TimingTabView v, boolean selectedTab)
	{
		TabButton b = new TabButton(ViewHelper.mContext, tag, v);
		
		mList.add(b);
		b.selectTab(selectedTab);
		b.setOnClickListener(this);
		mTabs.addView(b);
		// The content view is added to this panel below the tab row, and stays hidden unless
		// selectedTab is true.
		addView(b.getView());
	}
	public void addTab(String tag, TimingTabView v)
	{
		addTab(tag, v, false);
	}
	
	public void onClick(View v) 
	{
		for (int i = 0; i < mList.size(); i++)
		{
			TabButton b = mList.get(i);
			// The clicked button is selected, and every other button's view is hidden.
			b.selectTab(b.equals(v));
		}
	}
	
	

}
