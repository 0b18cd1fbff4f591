/*
 * Wizard step that picks a recording duration, as a number plus a time unit, and a sampling
 * interval. The static mCurrentDuration and mCurrentInterval hold the working values. onCreate
 * loads them from RecordingDetails, and updateRecordingDetails writes them back when the user
 * navigates away. CompoundPicker builds three pickers and listens to all of them. Every change
 * goes through onValueChange, which derives the unit, then the duration, then refills the
 * sample-rate list for that duration and reads the interval back. All pickers count from 1, so
 * list index = value − 1.
 */
package com.quaderen.easysense;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PopupNrSampleRateAndDuration extends PopupNewRecordingMenu
{
	/**
	 * Static, because the static nested DurationAndSampleRatePicker reads mCurrentDuration in
	 * getUnitIndex. The defaults of 1 s and 1 ms are replaced in onCreate.
	 */
	static TS mCurrentDuration = new TS(TimeSpan.Units.s, 1);
	static TS mCurrentInterval = new TS(TimeSpan.Units.ms, 1);
	
    /**
     * The num argument is ignored.
     */
    static PopupNrSampleRateAndDuration newInstance(int num) {    	
    	return new PopupNrSampleRateAndDuration();
    }
       
	@Override
    public void updateRecordingDetails() {
		RecordingDetails.setDuration(mCurrentDuration.getCopy());
		RecordingDetails.setInterval(mCurrentInterval.getCopy());
		// Outside fast logging the start trigger is cleared to none and start-on-condition is
		// turned off. In fast logging both are left as they are.
		if (!RecordingDetails.isFastLogging()) {
			RecordingDetails.setStartCondition(Logger.TriggerCondition.none);
			RecordingDetails.setStartOnCondition(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reloaded each time the dialog is created, so the pickers open on the saved values rather
		// than on those from an earlier instance.
		mCurrentDuration = RecordingDetails.getDuration().getCopy();
		mCurrentInterval = RecordingDetails.getInterval().getCopy();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		   
		addTitle(mContext.getString(R.string.POP_NEW_EXP_TITLE));

	    LinearLayout outer = newVerticalLayout();
	    // The navigation row sits above the pickers, and both scroll together.
	    LinearLayout controlsArea = new NavigationView();
	    LinearLayout picker = new CompoundPicker(mContext);
	    outer.addView(controlsArea);
	    outer.addView(picker);
        ScrollView s = new ScrollView(mContext); 
        s.addView(outer);
    	addLine(s);
		return getRootView();
	}

	private class CompoundPicker extends LinearLayout implements NumberPicker.OnValueChangeListener {
    
        NumberPicker mUnitPicker = null;
        DurationLengthPicker mNumberPicker = null;
        SampleRatePicker mSamplePicker = null;
        TextView mNumberSamples = null;
        /**
         * Taken only in onValueChange, where it holds the write lock for the whole recomputation.
         */
        private ReadWriteLock mChangeLock = new ReentrantReadWriteLock();
       
        public CompoundPicker(Context context) {      
            super(context); 
            
            setOrientation(LinearLayout.VERTICAL);
            LinearLayout l = newHorizontalLayout(); 
            LinearLayout boxSampleRate = newBox();
           
            float rateWidth = LogDurations.SamplingRates.getTextBoxWidthForSampleRates(context);
            // Width = left padding + widest rate text + right padding + picker text size, rounded.
            // For example, paddings of 10 and 10, text 80.4 and size 30 give round(130.4) = 130
            // px.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams
        			(Math.round(boxSampleRate.getPaddingLeft() + rateWidth + boxSampleRate.getPaddingRight()+EasySense.getPickerTextSizePx()), 
        			LayoutParams.WRAP_CONTENT);
        			
    		boxSampleRate.setLayoutParams(p);
          
            LinearLayout boxDuration = newBox();
           
            TextView durationText = newTextViewMedium(mContext.getString(R.string.POP_NEW_EXP_S5));
            boxDuration.addView(durationText);
            // Takes the medium text size from a throwaway view and applies it to durationText
            // explicitly in pixels.
            float medium = newTextViewMedium(" ").getTextSize();
            durationText.setTextSize(TypedValue.COMPLEX_UNIT_PX,medium);

	        boxSampleRate.addView(newTextViewMedium(mContext.getString(R.string.POP_NEW_EXP_S6)));

            LinearLayout d = newHorizontalLayout();
            boxDuration.addView(d);

            LinearLayout boxPadding = newDividerWithPadding(10);
            boxPadding.addView(boxDuration);
            l.addView(boxPadding);
          
            boxPadding = newDividerWithPadding(10);
            boxPadding.addView(boxSampleRate);
         
            l.addView(boxPadding);
            // The number picker and the unit picker share row d; the number is added first, so it
            // shows on the left.
            mNumberPicker = new DurationLengthPicker(mContext, d);       
            mUnitPicker = new TimeUnitPicker(mContext, d);
          
            mSamplePicker = new SampleRatePicker(mContext, boxSampleRate, new TS(TimeSpan.Units.s,1)); 
            addView(l);

            // d is reused for a new row under the pickers that holds the sample-count text.
            d = newHorizontalLayout();
            mNumberSamples = new TextView(mContext);
            d.addView(mNumberSamples);
            addView(d);
            
            mNumberPicker.setOnValueChangedListener(this);
            mUnitPicker.setOnValueChangedListener(this);
            mSamplePicker.setOnValueChangedListener(this);
            // The picker argument and the values are never read. This call fills the derived
            // duration, interval and label before the user touches anything.
            onValueChange(null,1,1);
        }

        @Override
        public void onValueChange(NumberPicker picker,int oldVal,int newVal) {
    		mChangeLock.writeLock().lock();

		 	 // Value 2 gives index 1, which is s when ms is allowed and m when it is not.
		 	 int unitIndex = mUnitPicker.getValue() - 1;
		 	 TimeSpan.Units u = DurationAndSampleRatePicker.getTimeUnitsFromIndex(unitIndex);
		 	 // The duration list changes with the unit, so it is refreshed before the number
		 	 // picker's value is read. A shorter list resets the value to 1.
		 	 mNumberPicker.updateUnits(u);

        	 int index = mNumberPicker.getValue(); 
        	 TS t = LogDurations.Durations.getDurationForIndex(u, index - 1);
        	 
        	 // Only a non-null duration replaces mCurrentDuration and refills the rate list;
        	 // otherwise the previous duration stays.
        	 if (t != null) {
        		 mCurrentDuration.setTo(t);
        		 mSamplePicker.update(mCurrentDuration);
        	 }
        	 
        	 TS interval = mSamplePicker.getInterval(mCurrentDuration);
        	 
		 	 // A null interval leaves mCurrentInterval and the label unchanged.
		 	 if (interval != null) {
		 		 mCurrentInterval = interval.getCopy();
                 StringBuilder s = new StringBuilder();
		 		 s.append(mContext.getString(R.string.POP_LOGGING_S8)).
		 		 	append(" ").append(mCurrentDuration.dividedBy(interval));
		 		 // The fast-logging suffix is added only when the interval is below the threshold,
		 		 // compared in microseconds.
		 		 if (interval.getUs() < LogDurations.SamplingRates.getFastThreasholdInMicroseconds()) {
		 			 s.append(" ").append(mContext.getString(R.string.POP_LOGGING_S9));
		 		 }
		 		 mNumberSamples.setText(s.toString());
		 	 }
	         mChangeLock.writeLock().unlock();
        }
        
        LinearLayout newBox() {
        	return newDividerWithPadding(10);
        }
    }

    private class SampleRatePicker extends DurationAndSampleRatePicker {
    	float mWidth;
           
        SampleRatePicker(Context c, LinearLayout l, TS duration) { 
            super(c,l); 
            // Minimum width of 100 px.
            mWidth = 100;
            setMinimumWidth(Math.round(mWidth));
        }

        /**
         * The rate list depends on both mCurrentDuration and the number of sensors that are on.
         */
        public void setStrings() {
        	String[] strings = LogDurations.SamplingRates.getSampleRateStrings(mCurrentDuration, RecordingDetails.getNumberOfOnSensors());  
        	setDisplayedValues(strings);
        	updateStrings(strings);
        		 	
        	ArrayList<LogDurations.SamplingRates> list = 
        		LogDurations.SamplingRates.getRatesForDuration(mCurrentDuration, false, 
        		RecordingDetails.getNumberOfOnSensors());
        	
        	boolean bFound = false;
        	int itemIndex = 0;
        	// The loop does not stop at a match, so the last equal interval wins.
        	for (int i = 0; i < list.size(); i++) {
        		LogDurations.SamplingRates s = list.get(i);
        		if (s.getInterval().equalTo(mCurrentInterval)) {
        			itemIndex = i;
        			bFound = true;
        		}
        	} 
        	 
        	// The value is left untouched when nothing matches or the match is the first entry;
        	// otherwise index i maps to value i+1.
        	if (bFound && itemIndex != 0) {
        		setValue(itemIndex+1);
        	}
        }
                  
        /**
         * Only the labels are replaced. The selection is kept unless updateStrings resets it
         * because the list shrank.
         */
        public void update(TS duration) {  	   	
        	String[] s = LogDurations.SamplingRates.getSampleRateStrings(duration, RecordingDetails.getNumberOfOnSensors());
        	updateStrings(s);
        }
 
        public TS getInterval(TS duration) {
        	// Converts the 1-based picker value to a 0-based rate index.
        	int index = getValue() - 1;
        	TS t = LogDurations.SamplingRates.getRateForDurationAndIndex(duration, index, true);      		
        	if (t != null) {
        		t = t.getCopy();
        	}
        	return t;
        }

    }

    private class DurationLengthPicker extends DurationAndSampleRatePicker {
        
        DurationLengthPicker(Context c, LinearLayout l) { 
            super(c,l); 
        }

        public void setStrings() {
           	String[] durations = LogDurations.Durations.getDurationStrings(mCurrentDuration.getUnits());    
        	// With no durations for the unit the picker is left unchanged. Otherwise the entry
        	// equal to mCurrentDuration is selected, and with no match spinnerValue stays 0, which
        	// selects the first entry.
        	if (durations.length > 0) {
        		setDisplayedValues(durations);
        		updateUnits(mCurrentDuration.getUnits());
        		
        		int spinnerValue = 0;
        		
	        	ArrayList<TS> d = LogDurations.Durations.getDurationsForUnit(mCurrentDuration.getUnits());
	        	for (int i = 0; i < d.size(); i++) {
	        		if (d.get(i).equalTo(mCurrentDuration))
	        			spinnerValue = i;
	        	}
          		
        		setValue(spinnerValue + 1);
        	}
        }
        
        public void updateUnits(TimeSpan.Units u) {
        	String[] s = LogDurations.Durations.getDurationStrings(u);
        	updateStrings(s);
        }
    }

    /**
     * Lists each allowable unit and selects the one that mCurrentDuration uses.
     */
    public class TimeUnitPicker extends DurationAndSampleRatePicker {    	
        TimeUnitPicker(Context c, LinearLayout l) { super(c,l); }
        
        public void setStrings() {   
        	String[] s = getUnitStrings();
        	// For example, with ms, s, m and h allowed and a duration in minutes, max becomes 4
        	// and the value 3.
        	setMaxValue(s.length);
        	setValue(getUnitIndex());
        	setDisplayedValues(s);
        }
       
    }
    
    /**
     * Base class for all three pickers. Its constructor rebuilds the static mAllowableTimeUnits,
     * so all pickers share the list computed by the one constructed last.
     */
    public static abstract class DurationAndSampleRatePicker extends PopupPicker {    	
        static TimeSpan.Units[] mTimeUnits = new TimeSpan.Units[] {TimeSpan.Units.ms, TimeSpan.Units.s, TimeSpan.Units.m, TimeSpan.Units.h};
        static TimeSpan.Units[] mAllowableTimeUnits = null;
       
        DurationAndSampleRatePicker(Context c, LinearLayout l) { 
        	super(c, l, ViewHelper.getSmallTextSize(c)); 
        	ArrayList<TimeSpan.Units> allowableTimeUnits = new ArrayList<TimeSpan.Units>(); 	
        	boolean isFastCapable = Loggers.isConnectedLoggerFast();
        	for (int i = 0; i < mTimeUnits.length; i++) {
        		TimeSpan.Units u = mTimeUnits[i];
        		// ms is offered only when the connected logger is fast capable; s, m and h are
        		// always kept.
        		if (isFastCapable || !u.equals(TimeSpan.Units.ms)) 
        			allowableTimeUnits.add(u);
        	}  
        	
        	mAllowableTimeUnits = new TimeSpan.Units[allowableTimeUnits.size()];
        	mAllowableTimeUnits = allowableTimeUnits.toArray(mAllowableTimeUnits);
        }
        
        /**
         * NumberPicker needs the displayed array to cover the whole min–max range. When the list
         * shrinks, the value is first set to 1 and max is lowered, so the shorter array still
         * fits. For example, 10 entries at value 8 going to 5 entries ends at value 1, max 5. When
         * the list grows, the array is set before max is raised.
         */
        @Override
        public void updateStrings(String[] strings) {
        	int oldLength = 0;
        	if (getDisplayedValues() != null)
        		oldLength = getDisplayedValues().length;
        	
        	if (oldLength > strings.length) {
        		setValue(1);
            	setMaxValue(strings.length);
        	}
        	setMinValue(1);
        	setDisplayedValues(strings);
        	setMaxValue(strings.length);
        	setWrapSelectorWheel(true);
        }
        
		/**
		 * Returns the 1-based position of the duration's unit, or 1 when the unit is absent or the
		 * list is null. For example, ms on a non-fast logger falls back to s.
		 */
		public int getUnitIndex() {		
		  	int index = 0;
	    	if (mAllowableTimeUnits != null) {
	    		for (int i = 0; i < mAllowableTimeUnits.length; i++) {
	    			if (mCurrentDuration.getUnits() == mAllowableTimeUnits[i])
	    				index = i;
	    		}
	    	}
	    	return index+1;
		}
		        
        /**
         * Takes a 0-based index with no range check.
         */
        public static TimeSpan.Units getTimeUnitsFromIndex(int i) {
        	return mAllowableTimeUnits[i];
        }
        
        public static String[] getUnitStrings() {
        	ArrayList<String> strings = new ArrayList<String>();
        	for (int i = 0; i < mAllowableTimeUnits.length; i++) {
        		TimeSpan.Units u = mAllowableTimeUnits[i];		
        		// Makes the long unit name plural by adding "s".
        		strings.add(u.getLongUnits() + "s");
        	}
        	
    		String[] s = new String[strings.size()];
    		s = strings.toArray(s);
    		return s;
        }
        
        abstract public void setStrings();
    }
}
