/*
 * Builds the settings popup for one channel. A switch turns the channel's display on or off. When
 * any samples exist, the popup adds a list of y-axis scale choices, user minimum and maximum
 * inputs, and a toggle that makes all channels follow this channel's scale. Each inner view reads
 * the outer popup's mChannel and mContext in its constructor, so setChannel must run before
 * onCreateView. Every user action writes to Interface, then reapplies scale-all through
 * scaleAllChannelsToMatchChannel where scaling changed, then calls redraw.
 */
package com.quaderen.easysense;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quaderen.easysense.EasySense.YaxisScale;

import java.util.ArrayList;

public class PopupSensorScale extends Popup {
	PopupSensorScale mThisPop = null;
	int mChannel = 0;

	static PopupSensorScale newInstance() {
		PopupSensorScale f = new PopupSensorScale();
		// Stores the instance in the static mThisPopup, which is declared outside this class and
		// is assigned here without a receiver.
		mThisPopup = f;
		return f;
	}

	/**
	 * Must be called before the view is created, because the scale, input and on/off views read
	 * the channel while they are built.
	 */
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
		mThisPop = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		addTitle("Sensor");
		setBackgroundColorForPopup(Color.LTGRAY);	
		// The constructor adds its sections to this popup as a side effect, so the object is not
		// kept; the on/off switch holds it as its listener.
		new SensorScalePopupView();

		return getRootView();
	}

	public class SensorScalePopupView implements CompoundButton.OnCheckedChangeListener {
		SensorOnOffView mOnOff;
		ScaleOptionsView mScale;
		ScaleAllView mScaleAll;
		
		SensorScalePopupView() {
			// The same 500 is the popup's minimum width and the on/off row's width, whose second
			// column gets 500/4 = 125.
			int min = 500;
			LinearLayout minimumWidth = newMinimumWidth(min);
			mOnOff = new SensorOnOffView(mContext, min, mChannel);
			mScale = new ScaleOptionsView(mContext);
			mScaleAll = new ScaleAllView(mContext);
			TextView scalingTitle = ViewHelper.newTextViewMedium(mContext, getString(R.string.POP_SENSORINFO_TITLE2));
			scalingTitle.setAllCaps(true);
			addSection(mOnOff);
			// The scaling sections appear only when at least one sample exists; otherwise the
			// popup holds just the on/off row.
			if (Interface.getMaxActualNumberOfSamples() > 0) {
				addSection(scalingTitle);
				addSection(mScale);
				addSection(mScaleAll);
			}
			addLine(minimumWidth);
			// The listener is attached after SensorOnOffView has set the switch from the current
			// state, so that initial setChecked does not write back to Interface.
			mOnOff.setOnOffListener(this);
		}
		
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) { 
			// b is the switch's new state, stored as whether this channel is drawn.
			Interface.setChannelDisplayed(mChannel, b);
			Interface.redraw();
		}
	}

	public class ScaleAllView extends PopupSimpleListView implements View.OnClickListener  {	
		AllSensorsOfClassOption mView = null;

		ScaleAllView(Context c) {
			super(c);
			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));	
			setOrientation(VERTICAL);
			setBackgroundColor(Color.WHITE);
			setPadding(0,0,0,0);
			setLinearLayoutMargin(this,0);
			mView = new AllSensorsOfClassOption(mContext,false,null);
			mView.setClickable(true);
			mView.setOnClickListener(this);
			mView.setCheckboxState(Interface.getChannelScaleAll(mChannel));
			addView(mView);
		}

		@Override
		public void onClick(View view) {
			// The stored flag, not the checkbox, is the source of truth: the checkbox is not
			// clickable, so a click on the row flips the flag (true becomes false), applies it to
			// all channels, and the checkbox then mirrors the result.
			boolean scaleAll = Interface.getChannelScaleAll(mChannel);
			scaleAll = scaleAll ? false : true;
			Interface.setChannelScaleAll(mChannel,scaleAll);
			Interface.scaleAllChannelsToMatchChannel(mChannel, scaleAll);
			Interface.redraw();
			mView.setCheckboxState(scaleAll);	
		}
	}

	public class SensorOnOffView extends PopupSimpleListView {
		TextView mText;
		Switch mSwitch;
		PopupTwoColumnListItem mItem;
		/**
		 * This field and mChannel shadow the outer popup's fields; the row uses the context and
		 * channel passed to its constructor.
		 */
		Context mContext;
		int mChannel;
		
		SensorOnOffView(Context c, int width, int channel) {
			super(c);
			setBackgroundColor(Color.WHITE);
			mItem = new PopupTwoColumnListItem(c,width,width/4);
			mContext = c;
			mChannel = channel;
			mText = ViewHelper.newTextViewMedium(c,Interface.getChannelName(channel));
			mText.setTextColor(Interface.getChannelColor(channel));
			mSwitch = newSwitch();
			mItem.setViews(mText,mSwitch);
			mSwitch.setChecked(Interface.isChannelDisplayed(mChannel));
			addView(mItem);
		}
		
		public void setOnOffListener(CompoundButton.OnCheckedChangeListener listener) {
			mSwitch.setOnCheckedChangeListener(listener);
		}
	}

	public class ScaleOptionsView extends PopupSimpleListView  implements View.OnClickListener {	
		ArrayList<View> mItems = new ArrayList<View>();
		ScaleUser mUserScale;

		ScaleOptionsView(Context c) {
			super(c);
			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));	
			setOrientation(VERTICAL);
			setBackgroundColor(Color.WHITE);
			setPadding(0,0,0,0);
			setLinearLayoutMargin(this,0);
			// Each option is built with the channel's current scale, so only the matching option
			// starts checked.
			YaxisScale scale = Interface.getChannelYaxisScale(mChannel);
			mItems.add(new ScaleSimpleOption(mContext,YaxisScale.yDefault, scale));
			mItems.add(new ScaleSimpleOption(mContext,YaxisScale.yMinMaxScale, scale));
			mItems.add(new ScaleSimpleOption(mContext,YaxisScale.yZeroMaxScale, scale));
			mUserScale = new ScaleUser(mContext, scale);
			mItems.add(mUserScale);
			// All four items, including the user scale, are ScaleSimpleOption instances, which
			// lets setCheckboxes and onClick cast them.
			for (int i=0; i<mItems.size(); i++) {
				View v = mItems.get(i);
				v.setClickable(true);
				v.setOnClickListener(this);
				addView(v);				
			}

		}
		
		/**
		 * Re-reads the scale from Interface so the checkboxes reflect what was stored, not what
		 * was clicked.
		 */
		public void setCheckboxes() {
			YaxisScale scale = Interface.getChannelYaxisScale(mChannel);			
			for (int i=0; i<mItems.size(); i++) {
				View v = mItems.get(i);
				((ScaleSimpleOption) v).setCurrentScale(scale);
			}			
		}

		@Override
		public void onClick(View view) {
			ScaleSimpleOption s = (ScaleSimpleOption) view;
			YaxisScale scale = s.getScale();
			Interface.setYaxisChannelScale(mChannel, scale);
			// Reapplies the scale-all flag so that, when it is set, the other channels follow the
			// new choice.
			Interface.scaleAllChannelsToMatchChannel(mChannel, Interface.getChannelScaleAll(mChannel));
			setCheckboxes();
			// Choosing the user scale only reveals the min/max inputs through setCheckboxes; the
			// redraw waits for the "Set user values" button.
			if (scale != YaxisScale.yUserScale)
				Interface.redraw();
		}
	}
	
	/**
	 * Numeric text field that keeps mValue in step with its text. Text that fails to parse falls
	 * back to the value the field started with.
	 */
	public class PopupValueInput extends EditText implements TextWatcher, View.OnFocusChangeListener {
		float mValue;
		float mStartValue;
		View mView;
		
		PopupValueInput(Context c, float current, int decimals) {
			super(c);
			mValue = current;
			mStartValue = current;
			mView = this;
			setText(Interface.formatChannelSample(mChannel,mValue));
			// The raw input type adds the number class, so the keyboard offers a signed decimal
			// keypad.
			setInputType (InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);			
			addTextChangedListener(this);
			setFocusable(true);
			this.setOnFocusChangeListener(this);
		}
		
		public float getValue() {
			return mValue;
		}

		@Override
		public void onFocusChange(View view, final boolean hasFocus) {
			if (hasFocus) //set the keyboard to show again
			{
			    if (isEnabled() && isFocusable())
			    {
			        // Showing the keyboard is posted so it runs after the focus change has
			        // finished; inside this branch hasFocus is true, so SHOW_IMPLICIT is passed.
			        post(new Runnable() {
						public void run() {
							InputMethodManager imm = (InputMethodManager) PopupSensorScale.this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			                imm.showSoftInput(mView, hasFocus ? InputMethodManager.SHOW_IMPLICIT : 0);
						}
			        });
			    }
			}
		}

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	
	    }

		@Override
		public void afterTextChanged(Editable s) {
			Editable e = getText();
			String text = e.toString();
			// Empty text gives 0. Text such as "-" or "." makes Float.valueOf throw, and mValue
			// reverts to mStartValue. For example, with a start of 2.5, typing "-" gives 2.5, and
			// "-4" then gives -4.
			float f = 0;
			if (!text.contentEquals(""))
				try {
					f = Float.valueOf(text).floatValue();
				} catch (Exception ex) {
					f = mStartValue;
				}
			mValue = f;
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}
	}

	public class ScaleUser extends ScaleSimpleOption implements View.OnClickListener   {
		LinearLayout mInputs;
		Button mDoneButton;
		PopupValueInput mMin;
		PopupValueInput mMax;

		ScaleUser(Context c, YaxisScale current) {
			super(c, YaxisScale.yUserScale, current);
			// Both fields start from the channel's calibrated scale range.
			mMin = new PopupValueInput(c, Interface.getChannelCalibratedScaleMin(mChannel), 3);
			mMax = new PopupValueInput(c, Interface.getChannelCalibratedScaleMax(mChannel), 3);
			mInputs = ViewHelper.newVerticalLayout();
			mInputs.addView(ViewHelper.newTextViewSmall(c, "RANGE MINIMUM"));
			mInputs.addView(mMin);
			mInputs.addView(ViewHelper.newTextViewSmall(c, "RANGE MAXIMUM"));
			mInputs.addView(mMax);
			mInputs.setPadding(80, 0, 0, 0);
			mDoneButton = newControlButton("Set user values",1);
			mInputs.addView(mDoneButton);
			addView(mInputs);
			mDoneButton.setOnClickListener(this);
			// The superclass constructor already called setCurrentScale before mInputs existed, so
			// the call is repeated now that the inputs can be shown or hidden.
			setCurrentScale(current);
		}
		
		@Override
		public void setCurrentScale(YaxisScale s) {
			super.setCurrentScale(s);
			// The inputs are visible only while the user scale is the current one.
			boolean showInput = s == mScale;
			// mInputs is null during the superclass constructor's call to this override.
			if (mInputs != null)	
				mInputs.setVisibility(showInput ? VISIBLE : GONE);
		}
		
		@Override
		public void onClick(View view) {
			// The fields may be in either order, but equal values give no range to scale to.
			if (mMin.getValue() == mMax.getValue())
				return;
			// The user range is stored, scale-all is reapplied so other channels can follow, and
			// the graph is redrawn.
			Interface.setChannelYaxisManualScale(mChannel, mMin.getValue(), mMax.getValue());
			Interface.scaleAllChannelsToMatchChannel(mChannel, Interface.getChannelScaleAll(mChannel));
			Interface.redraw();
		}
	}


	public class ScaleSimpleOption extends PopupSimpleListItem {
		ScaleOption mOption;
		YaxisScale mScale;

		ScaleSimpleOption(Context c, YaxisScale scale, YaxisScale current) {
			super(c);
			mScale = scale;
			// Vertical orientation lets a subclass, such as ScaleUser, stack extra controls under
			// the option row.
			setOrientation(VERTICAL);
			mOption = new ScaleOption(mContext, scale, current);
			addView(mOption);
			setCurrentScale(current);			
		}
		
		public void setCurrentScale(YaxisScale s) {
			mOption.setCurrentScale(s);
		}

		public YaxisScale getScale() {
			return mScale;
		}
	}

	public class ScaleOption extends PopupScaleItem {
		YaxisScale mScale;
		
		ScaleOption(Context c, YaxisScale scale, YaxisScale currentScale) {
			super(c, scale.getLabel(c), scale == currentScale, null);
			mScale = scale;
		}

		public void setCurrentScale(YaxisScale s) {
			// The checkbox is checked exactly when this option's scale equals the given one, so
			// the options behave like a radio group.
			setCheckboxState(mScale == s);
		}
		
		public YaxisScale getScale() {
			return mScale;
		}
	}
	
	/**
	 * Keeps this option's scale and the current scale; each update calls the subclass's
	 * setCheckbox with whether they match.
	 */
	public abstract class OptionState {
		YaxisScale mOurScale;
		YaxisScale mCurrent;
		
		OptionState(YaxisScale ourState, YaxisScale current) {
			mOurScale = ourState;
			mCurrent = current;
		}
		public void setCurrentScale(YaxisScale s) {
			mCurrent = s;
			setCheckbox(s == mOurScale);
		}
		public abstract void setCheckbox(boolean b);
	}
	
	public class AllSensorsOfClassOption extends PopupScaleItem {
		AllSensorsOfClassOption(Context c, boolean all, Popup popup) {
			// The label places the channel name between two string resources, and the checkbox is
			// then set from the stored scale-all flag rather than from all.
			super(c, c.getString(R.string.POP_SENSORINFO_S6) + " " + Interface.getChannelName(mChannel) + " " + c.getString(R.string.POP_SENSORINFO_S7), all, null);
			setCheckboxState(Interface.getChannelScaleAll(mChannel));
		}
	}

	public class PopupScaleItem extends PopupSimpleListItem {
		CheckBox mCheckbox = null;
		TextView mButton = null;
		Popup mPopup = null;
		Context mContext = null;

		PopupScaleItem(Context c, String s, boolean checked, Popup p) {
			super(c);
			mContext = c;
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			setLayoutParams(l);
			setOrientation(HORIZONTAL);
			setClickable(false);
			setGravity(Gravity.FILL_VERTICAL);
			mCheckbox =  ViewHelper.newCheckBoxViewMedium(c,s,checked);
			// The checkbox ignores touches, so clicks reach the enclosing row, whose listener
			// decides the new state.
			mCheckbox.setClickable(false);
			addView(mCheckbox);
			if (mPopup != null) {
				LinearLayout buttonWrap = ViewHelper.newHorizontalLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonWrap.setGravity(Gravity.RIGHT);			
				mButton = ViewHelper.newTextViewLarge(c,">");
				mButton.setTextColor(mContext.getColor(android.R.color.holo_blue_dark));
				buttonWrap.addView(mButton);
				addView(buttonWrap);
			}			
		}
		public void setCheckboxState(boolean checked) {
			mCheckbox.setChecked(checked);  
		}
	}
}
