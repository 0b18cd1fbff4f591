package com.quaderen.easysense;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * 
 * This is the view that allows the user to select the experiment.
 *
 */
public class TimingSelectExperimentView extends TimingTabView {
	/**
	 * Chooses an experiment in three steps, each narrowing the next: timing type, then where, then
	 * apparatus.
	 */
	LinearLayout mApparatusViewHolder = null;
	
	Timing.TimingType mTimingType = Timing.TimingType.kTime;
	Timing.Where mWhere = null;
	Timing.Apparatus mApparatus = null;
	ApparatusView mCurrentApparatusView = null;
	
	
	
	
	
	Context mContext;
	
	/**
	 * The View for the spinner that chooses the type of experiment
	 * 
	 *
	 */
	public class SelectExperimentTypeSpinnerView extends Spinner implements Spinner.OnItemSelectedListener {
		
		/**
		 * Constructs the view
		 */
		SelectExperimentTypeSpinnerView(Context c) {
			super(c);
			mContext = c;
			
			//This sets the strings to the list of options from the spinner
			String[] s = Timing.TimingType.getStrings(mContext);
			//this adds the strings from the string array and then creates a  simple drop down list
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_dropdown_item,s);
			//sets the view to use the spinner array
			setAdapter(spinnerArrayAdapter);
			//sets the on item selected listiner
			setOnItemSelectedListener(this);
		}
		
		/**
		 * Sets the timing type of the spinner 
		 */
		public void setTimingType(Timing.TimingType t) {
			int position=0;
			//gets all the timing types
			 Timing.TimingType[] types = Timing.TimingType.values();
			 //this will loop for how many different types of timing type there are
			 for (int i=0; i<types.length; i++) {
				 //if types[i] is equal to t then sets position to be i
				 if (types[i].equals(t)) {
					 position = i;
					 break;
				 }
			 }
			 //sets the selected option for the spinner
			 this.setSelection(position);
		}

		/**
		 * This method is called when an item from the spinner is selected
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			
			
			// Positions match the order of TimingType.values(), which is also the order of the
			// displayed strings.
			Timing.TimingType t = Timing.TimingType.values()[position];
			//checks if the type of timing that has been selected is equal to the current timing type
			if (! (t.equals(mTimingType)) ) {
				//changes to the selected time type
				mTimingType = t;
				//updates the where
				updateWhere();
			}
			//if it is the same then it is not updated 
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	
	/**
	 * The View for the spinner that displays where 
	 *
	 */
	public class SelectExperimentWhereSpinnerView extends Spinner implements Spinner.OnItemSelectedListener {
		Timing.Where[] mWheres = null;
		
		/**
		 * constructor
		 */
		SelectExperimentWhereSpinnerView(Context c) {
			super(c);
			mContext = c;
			
			setStrings();
			
			this.setOnItemSelectedListener(this);
		}
		/**
		 * sets the timing type the spinner is working with
		 */
		public void setTimingType(Timing.TimingType t) {
			mTimingType = t;
			setStrings();
		}
		
		

		/**
		 * Sets the strings in the view 
		 */
		public void setStrings() {
			String[] s=getStrings();
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item,s);
			this.setAdapter(spinnerArrayAdapter);

			
			int position=0;
			boolean inList=false;
			
			
			
			//if there is something in the list and an apparatus is set
			if ((mWheres != null) && (mApparatus!=null)) {
				//checks to see if it is in the array and finds out what it's position is
				for (int i=0; i<mWheres.length; i++) {
					
					//if the where is in the array then inList becomes true and position becomes i
					if (mWheres[i].equals(mWhere)) {
						position = i;
						inList = true;
						break;
					}
				
				}
				//if it is not in the list then position becomes 0 
				if (!inList) position=0;
				//sets the selection to position
				this.setSelection(position);
				//sets the mWhere variable to position in the array
				mWhere = mWheres[position];
			} 
		
		}
		/**
		 * gets the strings for the items in the view
		 * @return the array of string that the items will be
		 */
		public String[] getStrings() {
			// Also refreshes mWheres, so the index passed to onItemSelected matches the strings
			// shown.
			mWheres = Timing.TimingExperimentType.getWheresForTimingType(mTimingType);
			String[] s = new String[mWheres.length];
			for (int i=0; i< mWheres.length; i++) {
				s[i]=mWheres[i].getString(mContext);
			}
			return s;
		}

		/**
		 * This method is called when an item is selected from the spinner
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions index mWheres, which getStrings keeps in step with the adapter.
			Timing.Where w = mWheres[position];
			if (!w.equals(mWhere)) {
				mWhere = w;
				refreshApparatus();
			} 
			
			
			
		}
		

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	
	/**
	 * The view for the spinner that represents the type of apparatus being used
	 *
	 */
	public class SelectApparatusSpinnerView extends Spinner implements Spinner.OnItemSelectedListener {
		Timing.Apparatus[] mApparati = null;
		ArrayAdapter<String> mAdapter;
		/**
		 * constructs the view
		 */
		SelectApparatusSpinnerView(Context c) {
			super(c);
			mContext = c;
			
			mAdapter = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_dropdown_item);
			
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			
			this.setAdapter(mAdapter);
			
			setStrings();
			this.setOnItemSelectedListener(this);
		}

		/**
		 * sets the timing type and refreshes the options
		 */
		public void setTimingType(Timing.TimingType t,Timing.Where w) {
			mTimingType = t;
			setStrings();
		}
		
		/**
		 * Sets the strings in the view for each item
		 */
		public void setStrings() {
			String[] s=getStrings();
			this.setEnabled(s!=null);
			// GONE hides the spinner and frees its space in the layout.
			this.setVisibility((s==null)?GONE:VISIBLE);
			
			mAdapter.clear();
			if (s!= null) {
				mAdapter.addAll(s);
			}
			
			int position=0;
			boolean inList=false;
			
			
			
			//if there is something in the list and an apparatus is set
			if ((mApparati != null) && (mApparatus!=null)) {
				for (int i=0; i<mApparati.length; i++) {
					if (mApparati[i].equals(mApparatus)) {
						position = i;
						inList = true;
						break;
					}
				}
				if (!inList) position=0;
				this.setSelection(position);
				mApparatus = mApparati[position];
			}
			if (mApparati == null) mApparatus = Timing.Apparatus.None;
			
		}
		/**
		 * Updates the apparatus spinner
		 */
		public void updateApparatus() {
			setStrings();
		}
		
		/**
		 * gets the strings that are going to be in the view
		 * @return string[] of the Strings
		 */
		public String[] getStrings() {
			//gets the apparatus options, excluding none
			mApparati = Timing.TimingExperimentType.getApparatusOptionsExcludingNone(mTimingType, mWhere);
			String[] s=null;
			//if apparati isnt null then s creates a new String object
			if (mApparati!=null) {
				s = new String[mApparati.length];
				for (int i=0; i< mApparati.length; i++) {
					s[i]=mApparati[i].getString(mContext);
				}
			}
			return s;
			
			
			
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions index mApparati, refreshed together with the adapter strings.
			Timing.Apparatus a = mApparati[position];
			if (!a.equals(mApparatus)) {
				mApparatus = a;
				refreshApparatus();
			} 
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	SelectExperimentTypeSpinnerView mExperimentType;
	SelectExperimentWhereSpinnerView mExperimentWhere;
	SelectApparatusSpinnerView mExperimentApparatus;
	
	/**
	 * The view that allows the user to choose the experiment that will take place, and the apparatus for that experiment
	 */
	TimingSelectExperimentView(Context c)   {
		
		super(c);
		mContext = c;
		
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		
		
		
		// The returned text size is not used.
		ViewHelper.getSmallTextSize(c);
		
		
		
		// The where spinner reads mTimingType when it is built, so the fields must be set before
		// these spinners.
		mExperimentType = new SelectExperimentTypeSpinnerView(c);
		mExperimentWhere = new SelectExperimentWhereSpinnerView(c);
		mExperimentApparatus = new SelectApparatusSpinnerView(c);
		mApparatusViewHolder = ViewHelper.newHorizontalLayout();
		
		
		addView(mExperimentType);
		
		addView(mExperimentWhere);

		addView(mExperimentApparatus);
		addView(mApparatusViewHolder);
		
	}
	
	/**
	 * updates everything in the experiment
	 */
	public void updateExperiment() {
		mExperimentType.setTimingType(mTimingType);
		updateWhere();
	}

	/**
	 * updates the where and refresh for the apparatus
	 */
	public void updateWhere() {
		mExperimentWhere.setTimingType(mTimingType);
		refreshApparatus();
	}
	
	/**
	 * sets the experiment type based on the type passed in and the corresponding values will be used 
	 */
	public void setExperimentType(Timing.TimingExperimentType t) {
		mTimingType = t.getType();
		mWhere = t.getWhere();
		mApparatus = t.getApparatus();
		updateExperiment();
	}
	
	/**
	 * refreshes the apparatus with the proper apparatus that goes with the current timing type
	 */
	public void refreshApparatus() {
		
		
		
		// Updates the apparatus list first, since it may reset mApparatus, which the experiment
		// lookup below depends on.
		mExperimentApparatus.updateApparatus();
		
		mApparatusViewHolder.removeAllViews();
		mCurrentApparatusView = null;
		
		//gets the experiment number for the current type, where and apparatus
		int experimentNumber = Timing.TimingExperimentType.getExperimentNumber(mTimingType, mWhere, mApparatus);
		//gets the experiment type for a given index
		Timing.TimingExperimentType type = Timing.TimingExperimentType.getExperimentTypeFromIndex(experimentNumber);

		Zones.logTiming.message("Experiment Type " + type);
		
		//if the current experiment type does not equal the one that has been found
		if (TimingVariableList.getExperimentType() != type) {
			//sets the experiment type to be type
			TimingVariableList.setExperimentType(type);
			TimingVariableList.adjustChannelChoicesForExperiment(type);
		}
		Timing.getDataColumnsForExperiment(type);
		
		// A null apparatus hides the holder; an apparatus whose view is null leaves the holder
		// shown but empty.
		mApparatusViewHolder.setVisibility((mApparatus==null)?View.GONE:View.VISIBLE);

		if (mApparatus!=null) {
			//fills  mcurrent apparatus with what the apparatus should be. if none then none
			mCurrentApparatusView = mApparatus.getNewView(mContext,type);
		}
		if (mCurrentApparatusView!= null) {
			mApparatusViewHolder.addView(mCurrentApparatusView);
		}
		
		
		
	}
	
	/**
	 * This is the visual representation of the number and the units 
	 *
	 */
	public class NumberAndUnitsDetailsView extends LinearLayout {
		
		/**
		 * represents the visual presentation of the numbers and switches for the units
		 */
		NumberAndUnitsDetailsView(Context c, Timing.TimingUnitType t) {
			super(c);
			this.setOrientation(LinearLayout.HORIZONTAL);
			
			this.setGravity(Gravity.CENTER_HORIZONTAL);
			
		}
		
	}
	
}
