/*
 * Builds the display options for a timing experiment: for each active unit type that has a units
 * selector, a labelled block with one spinner for decimal places and one for units. Each spinner
 * starts at the integer stored in TimingVariableList under its InterfaceData key and writes the
 * chosen position back under that key. The choices therefore stay in that edit store until
 * copyToInterface runs.
 */
package com.quaderen.easysense;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class TimingDisplayOptionSelection extends TimingTabView {
	
	private static int mNum=0;
	Timing.TimingDataColumns mColumns;
	
	/**
	 * An entry's index equals its number of decimal places, and that index is what the decimals
	 * spinner stores, e.g. 3 selects "0.000".
	 */
	static String[] mDecimalsStrings = {"0","0.0","0.00","0.000","0.0000","0.00000","0.000000"};

	TimingColumnChanges mNotify = null;
	Timing.TimingUnitType[] mActiveTypes = null;
	int mPadding = 20;
	
	protected Context mContext;
	
	
	
	public void setExperimentType(Timing.TimingExperimentType t) {
		this.removeAllViews();
		mColumns = Timing.getDataColumnsForExperiment(t);
		// Reset first, so a null column set leaves no unit types and adds no rows.
		mActiveTypes = null;
		if (mColumns!=null) mActiveTypes = mColumns.getActiveUnitTypes();
		
		if (mActiveTypes != null) {
			for (int i=0; i<mActiveTypes.length; i++) {
				// A state has no decimals or units to choose.
				if (mActiveTypes[i].getmIndexSelector() == null)
					continue;
				UnitDisplayOptionsView u = new UnitDisplayOptionsView(mContext, mActiveTypes[i]);
				u.setTimingUnitType(mActiveTypes[i]);
				this.addView(u);
			}
		}
	}

	public void setOnColumnChangeListener(TimingColumnChanges t) {
		mNotify = t;
	}
	
	public class UnitDisplayOptionsView extends LinearLayout {
		
		TextView mLabelView;
		SpinnerLine mDecimalsSpinner, mUnitsSpinner;
		
		Timing.TimingUnitType mTimingUnitType = null;
		UnitDisplayOptionsView(Context c,Timing.TimingUnitType t) {
			super(c);
			mLabelView = ViewHelper.newTextViewMedium(c, "");
			this.setOrientation(VERTICAL);
			this.addView(mLabelView);
			mDecimalsSpinner = new SpinnerLine(c, c.getString(R.string.POP_TMG_DEC_TITLE),mDecimalsStrings,t.getNDPselector());
			mDecimalsSpinner.setGravity(Gravity.RIGHT);
			this.addView(mDecimalsSpinner);
			// Options start as null, which disables this spinner until setTimingUnitType supplies
			// the unit names.
			mUnitsSpinner = new SpinnerLine(c, c.getString(R.string.POP_TMG_UNITS_TITLE),null,t.getmIndexSelector());
			this.addView(mUnitsSpinner);
			
			this.addView(ViewHelper.getDivider(mContext));
			setTimingUnitType(t);
			
		}
		public void setTimingUnitType(Timing.TimingUnitType t) {
			mTimingUnitType = t;
			mLabelView.setText(t.getString(mContext));
			// Both spinners are refilled from the stored selections, so a rebuilt view shows
			// values already edited rather than defaults.
			mUnitsSpinner.setValues(t.mOptions, TimingVariableList.getIntData(t.getmIndexSelector()));
			mDecimalsSpinner.setValues(mDecimalsStrings, TimingVariableList.getIntData(t.getNDPselector()));
			}
		
	}
	
	
	public class SpinnerLine extends LinearLayout implements  Spinner.OnItemSelectedListener {
		Spinner mSpinner;
		String mOptions[];
		TextView mPrompt;
		ArrayAdapter<String> mAdapter;
		Interface.InterfaceData mInterfaceData;
		
		
		@SuppressWarnings("unchecked")
		SpinnerLine(Context c,String prompt, String[] options,Interface.InterfaceData interfaceData) {
			super(c);
			this.setOrientation(HORIZONTAL);
			this.setBackgroundColor(Color.WHITE);
			mOptions = options;
			mInterfaceData = interfaceData;
			

			LinearLayout textArea = ViewHelper.newHorizontalLayout(0.9f);
			
			
			mPrompt = ViewHelper.newTextViewMedium(mContext,prompt);
			
			
			textArea.addView(mPrompt);
			textArea.setPadding(0, 20, 20, 20);
			this.addView(textArea);
			
			
			LinearLayout rightArea = ViewHelper.newHorizontalLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			 rightArea.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			mSpinner = new Spinner(mContext);
			mSpinner.setGravity(Gravity.RIGHT);
			 
			rightArea.addView(mSpinner);
			this.addView(rightArea);
			mAdapter = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_dropdown_item);
			// The first read of a key copies its value from Interface into TimingVariableList, so
			// later reads and writes use that copy.
			int position = TimingVariableList.getIntData(interfaceData);
			setValues(mOptions,position);
			
			mSpinner.setAdapter(mAdapter);
			mSpinner.setOnItemSelectedListener(this);
		}
		
		
		public void setValues(String[] s, int selectedPosition) {

			// With no options the spinner is disabled and keeps its old items and selection.
			mSpinner.setEnabled(s!=null);
			if (s!= null) {
				mAdapter.clear();
				mAdapter.addAll(s);
				mAdapter.notifyDataSetChanged();
				mSpinner.setSelection(selectedPosition);
			}
		}


		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Stores the position itself, not the shown text; for decimals the position is the
			// count of places.
			TimingVariableList.setIntData(mInterfaceData, position);

			
		}


		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	}

	public TimingDisplayOptionSelection(Context c, Timing.TimingDataColumns columns) {
		super(c);
		mContext = c;
		mColumns = columns;
		
		
		this.setOrientation(VERTICAL);
		// Columns may be null, as TimingDisplayTab passes; rows are added only by
		// setExperimentType.
		if (mColumns!=null) mActiveTypes = (mColumns.getActiveUnitTypes());
	}
	
	
	
}
