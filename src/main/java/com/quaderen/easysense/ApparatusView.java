/*
 * Vertical panel of inputs for one kind of timing apparatus: an image, then the fields a subclass
 * adds in addPickers, then mass A and mass B pickers, each bound to an InterfaceData item kept in
 * TimingVariableList. The inner picker classes read their start value from TimingVariableList and
 * write each edit straight back, so stored values change while the user types or picks.
 * setExperiment decides which masses and which image are shown. It also hides the whole panel when
 * the experiment's apparatus differs from the one this panel was built for, so several panels can
 * share a parent with only the matching one visible.
 */
package com.quaderen.easysense;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quaderen.easysense.Interface.InterfaceData;
import com.quaderen.easysense.Timing.Apparatus;
import com.quaderen.easysense.Timing.TimingExperimentType;

import java.util.ArrayList;

public class ApparatusView extends LinearLayout
{
	ArrayList <InterfaceData> mVariables = new ArrayList<InterfaceData>();
	FloatPicker mMassA, mMassB;
	/**
	 * Apparatus of the experiment passed at construction; setExperiment compares each later
	 * experiment's apparatus against it to decide whether this panel is visible.
	 */
	Apparatus mApparatusType = null;

	Context mContext;
	
	ApparatusImage mImageView = null;
	boolean mUsesChannelB;
	boolean mUsesWeight;
	
	ApparatusView(Context c, TimingExperimentType t, Boolean usesB, Boolean usesWeight, Integer resourceNoMass, Integer resourceMass)
	{
		super(c);
		this.setOrientation(LinearLayout.VERTICAL);

		// Must be set before the image and pickers are created, because the inner view classes
		// build themselves with ApparatusView.this.mContext.
		mContext = c;
		mImageView = new ApparatusImage(resourceNoMass, resourceMass, usesWeight);
		this.addView(mImageView);
		mUsesChannelB = usesB;
		mUsesWeight = usesWeight;
		mApparatusType = t.getApparatus();
	
		// addPickers is overridable and runs inside this constructor, before any subclass fields
		// are initialised, so an override may rely only on state set above. Its views land between
		// the image and the mass pickers.
		addPickers();
		mMassA = addFloatPicker(R.string.APP_KE_1_S3,"kg", InterfaceData.dataTimingMassA);
		mMassB = addFloatPicker(R.string.APP_KE_10_S4,"kg", InterfaceData.dataTimingMassB);
	 	setExperiment(t);
	}
	
	public void setExperiment(TimingExperimentType t)
	{
		// Show/hide input option depending on whether or not we use a second channel
		// and show/hide masses
		mUsesChannelB = t.isUsingChannelB();
		mUsesWeight = t.isUsingMass();
		mMassA.setVisibility(mUsesWeight ? VISIBLE : GONE);
		// Mass B needs both mass and a second channel; for example, a mass experiment using only
		// channel A shows mass A alone.
		mMassB.setVisibility(mUsesWeight && mUsesChannelB ? VISIBLE : GONE);

		// Show the correct apparatus image
		mImageView.update(mUsesWeight);

		// Make the visible view the correct one
		boolean visible = t.getApparatus().equals(mApparatusType);
		showApparatusView(visible);
	}
	
	public void addPickers()
	{
	}
	
	public void showApparatusView(boolean visible)
	{
		this.setVisibility(visible ? VISIBLE : GONE);
	}
	
	public ArrayList<InterfaceData> getVariables()
	{
		return mVariables;
	}
	
	public class ApparatusInputItem extends LinearLayout
	{
		ApparatusInputItem()
		{
			super(ApparatusView.this.mContext);
		}
	}
	
	public class ApparatusImage extends ImageView
	{
		Integer mResource, mResourceMass;
		ApparatusImage(Integer resNoMass, Integer resMass, boolean usesMass)
		{
			super(ApparatusView.this.mContext);
			mResource = resNoMass;
			mResourceMass = resMass;
			this.setPadding(20, 40, 20, 40);
			update(usesMass);
		}
		
		public void update(boolean usesMass)
		{
			Integer r = usesMass ? mResourceMass : mResource;
			// A null resource hides the image, which is how a subclass that passes null for both
			// resources shows no picture.
			this.setVisibility(r == null ? GONE : VISIBLE);
			if (r != null)
			{
				this.setImageResource(r);
			}
		}
	}
	public void addImage(Integer resource)
	{
	}

	public void addString(int resource)
	{
		TextView t = ViewHelper.newTextViewSmall(mContext, mContext.getString(resource));
		this.addView(t);
	}
	
	
	public FloatPicker addFloatPicker(int resource, String units, InterfaceData dataItem)
	{
		FloatPicker m = new FloatPicker(resource,units,dataItem);
		this.addView(m);
		return m;
	}
	
	public IntegerPicker addIntegerPicker(int resource, int min, int max, InterfaceData id)
	{
		IntegerPicker i = new IntegerPicker(resource, min, max, id);
		this.addView(i);
		return i;
	}
	
	class FloatPicker extends ApparatusInputItem
	{
		FloatPicker(int resourceId, String units, InterfaceData dataItem)
		{
			super();
			this.setOrientation(LinearLayout.VERTICAL);
			
			this.addView(getStringView(resourceId));

			LinearLayout inner = ViewHelper.newHorizontalLayout();
			inner.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout l = ViewHelper.newHorizontalLayout();
			
			l.addView(ViewHelper.newDummyToCatchFocus());
			
			l.addView(new FloatValueInput(2, dataItem));
			l.addView(ViewHelper.newTextViewSmall(mContext, units));
			
			inner.addView(l);
			this.addView(inner);
		}	
	}

	public TextView getStringView(int resource)
	{
		return ViewHelper.newTextViewSmall(mContext, mContext.getString(resource));
	}
	
	class IntegerPicker extends ApparatusInputItem implements AdapterView.OnItemSelectedListener 
	{
		LengthPicker mIntPicker;
		int mMin;
		InterfaceData mItem;
		IntegerPicker(int labelResource, int min, int max, InterfaceData id)
		{
			super();
			this.setOrientation(LinearLayout.VERTICAL);
			mMin = min;
			mItem = id;
			
			this.addView(ViewHelper.newTextViewSmallFromResource(mContext, labelResource));

			LinearLayout inner = ViewHelper.newHorizontalLayout();
			inner.setGravity(Gravity.CENTER_HORIZONTAL);
			int i = TimingVariableList.getIntData(id);
			mIntPicker = new LengthPicker(min, max,i);
			mIntPicker.setOnItemSelectedListener(this);
	 
			inner.addView(mIntPicker);
			this.addView(inner);
		}	

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) 
		{
			// Spinner positions count from 0 while values start at mMin; with min 1, position 0
			// stores 1 and position 99 stores 100.
			int value = position + mMin;
			
			TimingVariableList.setIntData(mItem, value);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) 
		{
		}
	};	

	class LengthPicker extends Spinner
	{
    	ArrayAdapter<String> mAdapter;
    	int mMin, mMax, mCurrent;
		LengthPicker(int min, int max, int current)
		{
			super(ApparatusView.this.mContext);
	        mMax = max;
			mMin = min;
			mCurrent = current;
			mAdapter = new ArrayAdapter<String>(mContext,android.R.layout.simple_spinner_dropdown_item);

	        mAdapter.clear();
	        setAdapter(mAdapter);
	        mAdapter.addAll(getStrings(mMin, mMax));

	        mAdapter.notifyDataSetChanged();

			// The selection is set after the adapter is filled so that the index exists; a stored
			// value of 5 with min 1 selects position 4.
			setSelection(mCurrent - mMin);
            setGravity(Gravity.RIGHT);
		}
		
		public String[] getStrings(int min, int max) 
	     {
	     	// The range is inclusive: 1 to 100 yields 100 strings, "1" to "100". A max equal to
	     	// min - 1 yields an empty array, and a smaller max throws NegativeArraySizeException.
	     	int numberStrings = max - min + 1;
	     	String [] strings = new String [numberStrings];
	     	
	     	for (int i=0; i<numberStrings; i++) 
	     	{
	     		strings[i] = Integer.toString(min + i); 
	     	}
	     	
	     	return strings;
	     }
	}
	
	class StringPicker extends Spinner
	{
    	ArrayAdapter<String> mAdapter;
    	int mMin, mMax, mCurrent;
		StringPicker(String [] strings, int current)
		{
			super(ApparatusView.this.mContext);

			mAdapter = new ArrayAdapter<String>(mContext,android.R.layout.simple_spinner_dropdown_item);
	        mAdapter.clear();
	        setAdapter(mAdapter);
	        mAdapter.addAll(strings);
	        mAdapter.notifyDataSetChanged();
			// Here current is an index into strings, not a numeric value.
			setSelection(current);
            setGravity(Gravity.RIGHT);
		}
		
		public String[] getStrings(int min, int max) 
	     {
	     	int numberStrings = max - min + 1;
	     	String [] strings = new String [numberStrings];
	     	
	     	for (int i=0; i<numberStrings; i++) 
	     	{
	     		strings[i] = Integer.toString(min + i); 
	     	}
	     	
	     	return strings;
	     }
	}
	
	public class FloatValueInput extends EditText implements TextWatcher, OnFocusChangeListener 
	{
		InterfaceData mDataItem;
		float mValue;
		/**
		 * The value read when the field was created; afterTextChanged falls back to it whenever
		 * the text fails to parse.
		 */
		float mStartValue;
		View mView;
		
		FloatValueInput(int decimals, InterfaceData dataItem)
		{
			super(ApparatusView.this.mContext);
			mView = this;
			mDataItem = dataItem;
			mValue =TimingVariableList.getFloatData(dataItem);
			mStartValue = mValue;
			setText(Float.toString(mValue));
			
			setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// The raw type adds signed and decimal flags to the number class for the soft
			// keyboard, without replacing the key listener chosen by setInputType.
			setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			addTextChangedListener(this);

			setFocusable(true);
			setOnFocusChangeListener(this); 
			// The field starts with the soft keyboard hidden; the keyboard appears only when
			// onFocusChange sees the field gain focus while it is enabled and focusable.
			showOurKeyboard(false);
		}

        protected void showOurKeyboard(final boolean isVisible)
        {
            // Keyboard calls are posted so that they run later on the UI thread, once the view is
            // attached to a window, which is when getWindowToken() has a window to name.
            post(new Runnable(){
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (isVisible)
                        imm.showSoftInput(mView, InputMethodManager.SHOW_IMPLICIT);
                    else
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            });
        }

        @Override
        public void onFocusChange(View v, final boolean hasFocus) {
            if (hasFocus && isEnabled() && isFocusable()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mView, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        }
		
		@Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
	    }
		
		@Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
	    }
		
		@Override
	    public void afterTextChanged(Editable text) 
		{
	    	Editable editable = this.getText();
	    	String s = editable.toString();
	    	
	    	// Empty text stores 0. Text that Float.valueOf rejects, such as "-" or "1.2.3", stores
	    	// mStartValue rather than the last valid value. Every edit is written to
	    	// TimingVariableList at once.
	    	float f = 0.0f;
	    	
	    	if (s.contentEquals("") == false)
	    	{
		    	try
		    	{
					f = Float.valueOf(s);
		    	}
		    	catch (Exception e)
		    	{
		    		f = mStartValue;
		    	}
	    	}
	    	mValue = f;
	    	TimingVariableList.setFloatData(mDataItem,mValue);		
		}
	}
}
