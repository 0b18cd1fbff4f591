package com.quaderen.easysense;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 
 * A type of linear layout that has a standard look. This is used for the timing tabs
 *
 */
public class TimingTabView extends LinearLayout {

	/**
	 * 
	 * @param c the context
	 */
	TimingTabView(Context c)   {
		
		super(c);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.MATCH_PARENT, // width
		LinearLayout.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lp);
	
	
		
	}
	
	/**
	 * Sets the experiment type; does nothing here, subclasses override it to refresh their contents
	 * @param t the experiment type
	 */
	public void setExperimentType(Timing.TimingExperimentType t) {
		
	}

}
