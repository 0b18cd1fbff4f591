/*
 * Shows one row per data column of the chosen timing experiment, each with a label and an on/off
 * switch. setExperimentType rebuilds the rows from the channel choices being edited in
 * TimingVariableList. Toggling a switch writes into the shared mColumnStates array and stores that
 * whole array back as the channel choices, where it stays until copied to Interface.
 */
package com.quaderen.easysense;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

public class TimingColumnSelection extends TimingTabView {
	
	private static int mNum=0;
	Timing.TimingDataColumns mColumns;
	

	TimingColumnChanges mNotify = null;
	boolean[] mColumnStates = null;
	int mPadding = 20;
	protected Context mContext;
	
	public class ColumnOnOffView extends LinearLayout implements Switch.OnCheckedChangeListener {
		ColumnOnOffView(int position) {
			super(TimingColumnSelection.this.mContext);
			this.setOrientation(LinearLayout.HORIZONTAL);
			

			LinearLayout textArea = ViewHelper.newHorizontalLayout(0.9f);
			   
			Timing.TimingDataColumn col = mColumns.getColumns()[position]; 
			TextView label = ViewHelper.newTextViewMedium(mContext, col.getString());
			
			textArea.addView(label);
			textArea.setPadding(20, 20, 20, 20);
			
			

			 LinearLayout rightArea = ViewHelper.newHorizontalLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			 rightArea.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			 
			
			 boolean on=false;
			 boolean changable = true;
			 // A state array shorter than the column list leaves the switch off instead of reading
			 // past its end.
			 if (mColumnStates!=null) {
				 if (position < mColumnStates.length) on = mColumnStates[position];
			 }
			 // A column marked always showing is forced on and its switch disabled, whatever the
			 // stored choice says; the stored entry is not changed here.
			 if (col.isAlwaysShowing()) {
				 changable=false;
				 on=true;
			 }
			 // on/off switch
			 Switch onSwitch = new Switch(mContext);
			 onSwitch.setChecked(on);
			 // The tag carries the column index, so the one listener per row knows which entry of
			 // mColumnStates to update.
			 onSwitch.setTag(Integer.valueOf(position));
			 
			 onSwitch.setOnCheckedChangeListener(this);
			 onSwitch.setGravity(Gravity.BOTTOM);
			 onSwitch.setEnabled(changable);
			 
			 
			 rightArea.addView(onSwitch);
			 this.addView(textArea);
			 this.addView(rightArea);
		}
		   @Override
		   public void onCheckedChanged(CompoundButton buttonView, boolean isOn) {
		      Switch sw = (Switch)buttonView;
		      int sensor = (Integer)sw.getTag();
		      sw.setChecked(isOn);
		      

		      mColumnStates[sensor] = isOn;
		      // Storing the array again matters after setExperimentType padded it, since the
		      // cached choices are still the shorter array.
		      TimingVariableList.setChannelChoices(mColumnStates);

		   }		
		
	}
	public void setExperimentType(Timing.TimingExperimentType t) {
		this.removeAllViews();
		mColumnStates = TimingVariableList.getChannelChoices();
		mColumns = Timing.getDataColumnsForExperiment(t);
		if (mColumns != null) {
			// Every column gets a choice, so that each switch can store its state
			if (mColumnStates.length < mColumns.getNumberOfColumns()) {
				// Example: 3 stored choices for an experiment with 5 columns become a copy of
				// length 5 whose last two entries are false, so those switches start off.
				mColumnStates = Arrays.copyOf(mColumnStates, mColumns.getNumberOfColumns());
			}
			for (int i=0; i<mColumns.getNumberOfColumns(); i++) {
				ColumnOnOffView c = new ColumnOnOffView(i);
				this.addView(c);
			}
		}
	}

	public TimingColumnSelection(Context c) {
		super(c);
		mContext = c;
				
		this.setBackgroundColor(Color.WHITE);
		this.setOrientation(VERTICAL);
		
		
	}
	
	
	
}
