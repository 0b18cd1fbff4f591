/*
 * Builds the timing setup screen under the given header as three tabs, in order: experiment
 * choice, column switches and display options.
 */
package com.quaderen.easysense;

import android.content.Context;
import android.view.View;

class TimingExperimentTabbingView extends TabbingView {

	TimingExperimentTabbingView(Context c, View headerView) {
		super(c,headerView);
		
		TimingSelectExperimentView ev = new TimingSelectExperimentView(c);
		
		addTab("Experiment", ev,true);
		addTab("Columns", new TimingColumnSelection(c));
		addTab("Display", new TimingDisplayTab(c));

	}
	
	


	
	
}
