/*
 * Popup for editing the timing experiment's variables. Creating the fragment starts an edit
 * session in TimingVariableList. The view shows a scrolling tabbed editor with a Done bar. Done
 * copies the edits to Interface, recalculates timing for the new experiment type, starts a new
 * timing experiment with its data, and dismisses the popup.
 */
package com.quaderen.easysense;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class PopupTimingExperiment extends Popup
{
	static Popup mTimingExperimentPopup = null;
	int mChannel = 0;
	

	static PopupTimingExperiment newInstance() {
		PopupTimingExperiment f = new PopupTimingExperiment();
		// Keeps the latest instance in a static field shared by all instances.
		mTimingExperimentPopup = f;
		return f;
	}

	public void setChannel(int channel) {
		mChannel = channel;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting the edit session here runs once per fragment creation; the Done button later
        // commits it with copyToInterface.
        TimingVariableList.startEditing();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState); 
		addTitle(mContext.getString(R.string.POP_OPTIONS_S7));		
		setBackgroundColorForPopup(Color.LTGRAY);
		// Using the narrower display side keeps the minimum width within the screen in either
		// orientation.
		int min = ViewHelper.getNarrowestDisplayDimension();
		LinearLayout minimumWidth = newMinimumWidth(min);

		ScrollView scrollView = new ScrollView(mContext);
		newControlButton(getString(R.string.BTN_DONE),Gravity.RIGHT);		
		LinearLayout buttonBar = ViewHelper.newHorizontalLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonBar.setGravity(Gravity.RIGHT);
		buttonBar.addView(new ShowDataDoneButton(mContext));
		
		// The tabbing view receives the bar holding the Done button along with the context.
		TimingExperimentTabbingView tabbing = new TimingExperimentTabbingView(mContext, buttonBar);
		scrollView.addView(tabbing);
		addLine(scrollView);
		addLine(minimumWidth);

		return getRootView();
	}
	
	public	class ApparatusListItem extends 	PopupSimpleListItem {
			
	ApparatusListItem(Context c) {
			super(c);
		}

	}

	class ShowDataDoneButton extends Button implements View.OnClickListener {
		
		ShowDataDoneButton(Context c) {
			super(c);
			this.setText(getString(R.string.BTN_DONE));
			this.setGravity(Gravity.CENTER);
			this.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
			this.setTextColor(Color.WHITE);
			this.setBackgroundColor(Color.RED);
			this.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {	
			// The edits must be copied to Interface before timing is recalculated, and both must
			// happen before the new experiment and data are created.
			TimingVariableList.copyToInterface();
			Timing.recalculateForNewExperimentType(xAxisScale.isTimestamp());
            EasyDataServer.newTimingExperimentAndData();
			// The popup this button is in, which a recreated screen may have made without
			// newInstance.
			PopupTimingExperiment.this.dismiss();
		}
	}

}
