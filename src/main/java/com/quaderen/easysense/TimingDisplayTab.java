/*
 * Holds a TimingDisplayOptionSelection made with no columns and passes each experiment type change
 * on to it.
 */
package com.quaderen.easysense;

import android.content.Context;

public class TimingDisplayTab extends TimingTabView {
	
	TimingDisplayOptionSelection mOptions;
	TimingDisplayTab(Context c) {
		super(c);
		mOptions = new TimingDisplayOptionSelection(c,null);
		addView(mOptions);
		
	}
	
	
	@Override
	public void setExperimentType(Timing.TimingExperimentType t) {
		mOptions.setExperimentType(t);
	}
	
	
}
