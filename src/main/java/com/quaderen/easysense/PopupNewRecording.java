/*
 * A popup fragment where the user sets up a new experiment. It picks a program mode, selects
 * sensors, edits the settings of each mode, or starts a test run. onCreateView builds a scrolling
 * column that holds navigation, a sensor row, a test-mode item and a list of mode checkboxes.
 * Checking a box stores its mode in RecordingDetails, and the whole checkbox list is then rebuilt
 * from that stored mode. Property rows open their own popup through startSubMenu, which also
 * dismisses this one. Back and Done both call updateRecordingDetails, which pushes the stored
 * choices to the connected logger and to Interface; Done then also calls the EasyDataServer
 * notifications.
 */
package com.quaderen.easysense;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A class containing the menu for incorporating user information in a new
 * experiment
 * 
 */
public class PopupNewRecording extends PopupNewRecordingMenu {

	/**
	 * Static handle to the current popup, set by newInstance and by onCreate. Inner views use it
	 * as the outer instance in `mNewRecording.new ...` and to dismiss the popup, so it must point
	 * at the shown popup before any views are built.
	 */
	static PopupNewRecording mNewRecording = null;

	/**
	 * Arrow width and padding, filled in by the first RecordProperty built while they are still 0,
	 * then reused by every later row of the same outer popup.
	 */
	protected int mArrowSize = 0;
	protected int mArrowPadding = 0;

	/**
	 * frameId is not read; the new instance is stored both in the inherited mThisPopup and in
	 * mNewRecording.
	 */
	static PopupNewRecording newInstance(int frameId) {

		PopupNewRecording f = new PopupNewRecording();

		mThisPopup = f;
		mNewRecording = f;

		return f;

	}

	/**
	 * start menu
	 * 
	 * @param p
	 */
	private void startSubMenu(Popup p) {

		// Adds the submenu fragment under the tag "wizard" and dismisses this popup, so that only
		// the submenu remains on screen.
		FragmentManager fragmentManager = getFragmentManager();

		// Without a fragment manager only a message is reported; the submenu is not shown and this
		// popup stays open.
		if (fragmentManager == null) {

			EasySense.fragmentMessage("null fragment manager");

		} else {
			
			// A null popup is ignored and this popup is not dismissed.
			if (p != null) {
				fragmentManager.beginTransaction().add(p, "wizard").commit();
				dismiss();
			}

		}

	}

	public void fragmentFinished() {
	}

	@Override
	public void onBackButtonClicked() {
		// Leaving by Back still applies the details, just as Done does; the only difference is
		// that Done also calls the server notifications.
		updateRecordingDetails();
		mNewRecording.dismiss();
	}

	@Override
	public void onDoneButtonClicked() {
		updateRecordingDetails();
		// The server calls run only after the logger and Interface have been updated, then the
		// popup is dismissed.
		EasyDataServer.newMode();
		EasyDataServer.newExperimentNotification();
		mNewRecording.dismiss();
	}

	
	@Override
	public void updateRecordingDetails() {

		
		// With no connected logger nothing is applied at all: the mode, ranges, channels and x
		// axis all keep their previous state.
		Logger logger = Loggers.getInstance().getConnectedLogger();

		if (logger != null) {

			EasySense.ProgramMode p = RecordingDetails.getProgramMode();
			Interface.setProgramMode(p);
			
			// In timing mode the timing variables are copied over and the timing is recalculated
			// for the x-axis kind. Sensor ranges and channel visibility are left untouched in this
			// branch.
			if (p.equals(EasySense.ProgramMode.kTimingMode)) {
				
				TimingVariableList.copyToInterface();
				Timing.recalculateForNewExperimentType(xAxisScale.isTimestamp());
				
			} else {
			
				// set the sensor range
				for (int i = 0; i < RecordingDetails.getNumberOfSensors(); i++) {
	
					if (RecordingDetails.isSensorOn(i)) {
	
						// Only switched-on sensors get a range written; the loop index is narrowed
						// to a byte because the logger call takes bytes.
						byte sensorIndex = (byte) i;
	
						try {
	
							logger.writeSensorRangeIndex(sensorIndex, (byte) RecordingDetails.getSensorRangeIndex(i));
	
						} catch (IOException e) {
	
							// A failed write dismisses the popup, but the loop carries on with the
							// remaining sensors and the rest of the update still runs.
							dismiss();
							e.printStackTrace();
						}
					}
				}
	
				// re-read the configuration
	
				logger.readLoggerConfiguration();
	
				// turn channels on/off
	
				for (int i = 0; i < RecordingDetails.getNumberOfSensors(); i++) {
					// Runs after the ranges are written and the configuration is reread. Each
					// sensor's channel is shown exactly when that sensor is on, so the channels of
					// sensors that are off get hidden.
					Interface.setChannelDisplayed(Interface.getChannelNumberForSensor(i), RecordingDetails.isSensorOn(i));
				}
			}

			// These last steps run in both branches: the selected channel is reset, the x axis is
			// prepared for the stored mode, and RecordingDetails is readied to record.
			Interface.setSelectedChannel();

			xAxisScale.prepareForProgramMode(RecordingDetails.getProgramMode());

			RecordingDetails.prepareToRecord();
		}
	}

	/**
	 * Copies only the sensor selection to Interface; unlike Done, it writes nothing to the logger.
	 */
	public void saveAndExit() {

		RecordingDetails.copySensorSelectionToInterface();
		dismiss();

	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	
	/*************************************************************************************
	 * 
	 * 
	 * 
	 * Everything from here on is to do with any of the
	 * onCreate/onCreateView/onstart etc) relating to Fragments,
	 * 
	 * 
	 * 
	 ************************************************************************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The handle follows the popup that is shown, also one the system recreated without
		// newInstance.
		mNewRecording = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Runs the parent setup before mContext and the root view are used below.
		super.onCreateView(inflater, container, savedInstanceState);

		// The root layout is wrapped in a ScrollView so the sections can scroll when they are
		// taller than the screen.
		ScrollView scroll = new ScrollView(mContext);
		
		addTitle(mContext.getString(R.string.POP_NEW_EXP_TITLE));
		
		NavigationView navigation = new NavigationView();
		navigation.hideBackButton();

		setBackgroundColorForPopup(Color.LTGRAY);
		newVerticalLayout();

		
		RecordingModeView recordMode = new RecordingModeView(mContext);
		
		LinearLayout sensorsBox = ViewHelper.newSectionWithMargin(0);
		
		PropertySensors sensors = new PropertySensors(mContext, PopupNrSensors.newInstance(0), false);
		// The sensor row is given the manual mode's ideal width so that it lines up with the rows
		// indented under the Manual checkbox.
		sensors.setWidth(recordMode.getFullWidth());
		sensorsBox.addView(sensors);

		// The order of these calls sets the order on screen: navigation, sensors, test mode, then
		// the mode list.
		addLine(navigation);
		addSection(sensorsBox);
		
		addSection(new ModeTest(mContext));
		addSection(recordMode);
		
		// The root view is moved into the scroll view only after every section has been added to
		// it.
		scroll.addView(getRootView());

				
		return scroll;
	}


	/************************************************************************************************
	 * 
	 * 
	 * 
	 * Sub classes. A hierrachy of views to create the menu.
	 * 
	 * 
	 * 
	 ***********************************************************************************************/

	public class TimingModeProperties extends PopupSimpleListView {

		/**
		 * Rows shown under the Timing checkbox.
		 */
		ArrayList<RecordProperty> mItems = new ArrayList<RecordProperty> ();
				
		Context mContext = null;
		
		TimingModeProperties(Context c) {
			super(c);
			
			mContext = c;
			// One row, the timing experiment type. It is created through mNewRecording so that its
			// outer instance is the current popup.
			mItems.add(mNewRecording.new PropertyTimingMode(mContext, PopupNrSampleRateAndDuration.newInstance(0), true));

			for (int i = 0; i < mItems.size(); i++) {
				addListItem(mItems.get(i));
			}
		}
		
		public void setSelectable (boolean selectable) {
			for (int i = 0; i < mItems.size(); i++) {
				mItems.get(i).setSelectable(selectable);
			}
		}
		
		public void setItemWidth (int width) {
			for (int i = 0; i < mItems.size(); i++) {
				mItems.get(i).setWidth(width);
			}
		}
		
		/**
		 * Widest natural width among the rows, or 0 when there are none; ModeTiming uses it to
		 * size and indent them.
		 */
		public int getIdealWidth() {
			
			int r = 0;
			
			for (int i = 0; i < mItems.size(); i++) {
				r = Math.max(r, mItems.get(i).getOurWidth());
			}
			return r;
		}
	}
	
	public class ManualModeProperties extends PopupSimpleListView {

		ArrayList<RecordProperty> mItems = new ArrayList<RecordProperty> ();
				
		Context mContext = null;
		
		ManualModeProperties(Context c) {
			super(c);
			
			mContext = c;
			// Three rows: sample rate, duration and start condition. The start condition row is
			// the only one built without a divider.
			mItems.add(mNewRecording.new PropertySampleRate(mContext, PopupNrSampleRateAndDuration.newInstance(0), true));
			mItems.add(mNewRecording.new PropertyDuration(mContext, PopupNrSampleRateAndDuration.newInstance(0), true));
			mItems.add(mNewRecording.new PropertyStartCondition(mContext, PopupNrStartCondition.newInstance(0), false));

			for (int i = 0; i < mItems.size(); i++) {
				addListItem(mItems.get(i));
			}
		}
		
		public void setSelectable (boolean selectable) {
			for (int i = 0; i < mItems.size(); i++) {
				mItems.get(i).setSelectable(selectable);
			}
		}
		
		/**
		 * Re-reads each row's description, for example after a mode change or a submenu edit.
		 */
		public void update () {
			for (int i = 0; i < mItems.size(); i++) {
				mItems.get(i).update();
			}
		}
		
		
		
		public void setItemWidth (int width) {
			for (int i = 0; i < mItems.size(); i++) {
				mItems.get(i).setWidth(width);
			}
		}
		
		public int getIdealWidth() {
			
			int r = 0;
			
			for (int i = 0; i < mItems.size(); i++) {
				r = Math.max(r, mItems.get(i).getOurWidth());
			}
			return r;
		}
	}
	
	
	/**
	 * A vertical list of mode checkboxes that behaves like a radio group. Each box is tagged with
	 * its list index, the listener stores the picked mode, and setCheckboxes derives every check
	 * state from RecordingDetails.
	 */
	public class RecordingModeView extends PopupSimpleListView implements CompoundButton.OnCheckedChangeListener {

		ArrayList<RecordingMode> mModes = new ArrayList<RecordingMode>();
		

		ModeManual mModeManual = null; 
		ModeTiming mModeTiming = null;

		int mGetViewCount = 0;
		
		RecordingModeView(Context c) {
			super(c);
			setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.VERTICAL);
			
			setBackgroundColor(Color.WHITE);
			
			setPadding(0, 0, 0, 0);
			
			setLinearLayoutMargin(this, 0);

			int i = 0;
			
			// Order: EasyLog, Snapshot only if that feature is enabled, Manual always, Timing only
			// if that feature is enabled. The list position becomes each box's tag.
			mModes.add(new ModeEasyLog(mContext));
			if (EasySense.EasySenseFeature.featureSnapshotMode.isEnabled()) {
				mModes.add(new ModeSnapshot(mContext));	
			}
			
			mModeManual = new ModeManual(mContext); 
			mModes.add(mModeManual);
			
			if (EasySense.EasySenseFeature.featureTiming.isEnabled()) {
				mModeTiming = new ModeTiming(mContext);
				mModes.add(mModeTiming);
			}
				
			for (i = 0; i < mModes.size(); i++) {
				RecordingMode r = mModes.get(i);
				addView(r);
				r.setCheckedListener(this);
			}
			// Listeners are attached before this call, so setChecked here can re-enter
			// onCheckedChanged. Each pass derives the same states from the stored mode, so a
			// repeated pass changes nothing more.
			setCheckboxes();
		}
		
		public int getFullWidth() {

			// Manual mode is always created, so this width is always available.
			return mModeManual.getFullWidth();
		}
		
		protected void setCheckboxes() {
		
			for (int i = 0; i < mModes.size(); i++) {
				RecordingMode r = mModes.get(i);
				r.setCheckboxTag(i);
				// At most one box ends up checked, the one whose mode equals the stored mode. If
				// the stored mode has no box, for example snapshot with that feature off, none is
				// checked.
				r.setChecked(RecordingDetails.getProgramMode() == r.getProgramMode());
			}
			
			// The Manual rows are shown and clickable only while manual mode is stored.
			mModeManual.setPropertiesSelectable(RecordingDetails.getProgramMode() == EasySense.ProgramMode.kManualMode);
			// the timing mode only exists when the feature is enabled
			if (mModeTiming != null) {
				mModeTiming.setPropertiesSelectable(RecordingDetails.getProgramMode());
			}
		}

		
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			CheckBox c = (CheckBox) compoundButton;
			// An uncheck does not change the mode. Example: tapping the checked Manual box fires
			// false, and setCheckboxes then re-checks Manual, so the user cannot leave every box
			// clear.
			if (isChecked) {
				// The tag is the Integer index set in setCheckboxes, so it matches the box's
				// position in mModes.
				int i = (Integer) c.getTag();
				RecordingMode r = mModes.get(i);
				RecordingDetails.setProgramMode(r.getProgramMode());
				// Refreshes the picked mode's own rows; of the modes here, only ModeManual
				// overrides update.
				r.update();
			}
			setCheckboxes();
		}

	}
	
	/**
	 * Adapter over a single sensors row; getView returns that same row for any position and
	 * ignores convertView.
	 */
	public class NrListAdapter extends PopupListAdapter {

		ArrayList<RecordProperty> mListItems = null;

		NrListAdapter() {
			super();

			mListItems = new ArrayList<RecordProperty>();
			mListItems.add(mNewRecording.new PropertySensors(PopupNewRecording.this.mContext, PopupNrSensors.newInstance(0),
					false));

		}

		@Override
		public int getCount() {
			return mListItems.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mListItems.get(position);
		}

	}
	

	/**
	 * Base row with a label, an optional two-line description and a ">" arrow. Clicking the row or
	 * the arrow opens getMenuFragment's popup. getLabel, getDetails and isSelectable are called
	 * from this constructor, so overrides must not rely on fields of the subclass.
	 */
	public abstract class RecordProperty extends PopupSimpleListItem implements View.OnClickListener {

		String mLabel = "";
		Popup mPopup = null;
		Context mContext = null;

		TextView mLabelView = null;
		TextView mDescriptionView = null;
		ImageButton mButton = null;
		TextView mTextButton = null;

		
		LinearLayout mTextArea = null;
		
		LinearLayout mCompoundItem = null;

		boolean mHasDivider = true;

		/**
		 * Arrow colour used while the row is selectable; setSelectable swaps it for gray.
		 */
		int mHightlightColor = 0;
		
		
		RecordProperty(Context c, String label, Popup p, boolean hasDescription,
				boolean hasDivider) {
			super(c);

			mLabel = label;
			mContext = c;
			mPopup = p;
			mHasDivider = hasDivider;

			mHightlightColor = getResources().getColor(android.R.color.holo_blue_dark);
			
			int p6 = 10;

			mCompoundItem = ViewHelper.newHorizontalLayout(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mCompoundItem.setOrientation(LinearLayout.HORIZONTAL);
			mCompoundItem.setBackgroundColor(Color.WHITE);

			this.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			this.setOrientation(LinearLayout.VERTICAL);
			this.setBackgroundColor(Color.WHITE);

			this.setPadding(0, 0, 0, 0); // left right top bottom

			// Text column with weight 0.9, leaving the rest of the row to the arrow column.
			mTextArea = newVerticalLayout((Float) 0.9f);

			mLabelView = newTextViewMedium(getLabel());
			
			mTextArea.addView(mLabelView);

			// A description view exists only when hasDescription is true; setSelectable checks it
			// for null.
			if (hasDescription) {

				mDescriptionView = newTextViewSmall("");
				mTextArea.addView(mDescriptionView);

				mDescriptionView.setText("");
				mDescriptionView.setMaxLines(2);

				String description = getDetails();
				if (description != null) {
					mDescriptionView.setText(description);
				}

			}

			mTextArea.setPadding(p6, p6, p6, p6);
			
			// Arrow metrics are fetched once and cached on the outer popup for all of its later
			// rows.
			if (mArrowSize == 0) {
				mArrowSize = ViewHelper.getArrowWidth(mContext);
				mArrowPadding = ViewHelper.getArrowPadding(mContext);
			}
			
			LinearLayout buttonContainer = ViewHelper.newVerticalLayout(mArrowSize +mArrowPadding, LayoutParams.MATCH_PARENT);
			buttonContainer.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			
			// oldButton is false, so the text ">" branch below is the one taken.
			boolean oldButton = false;
			
			// A row that is not selectable at construction gets no arrow. For the start condition
			// row this depends on fast logging at build time, and the arrow is not added later.
			if (isSelectable()) {

				if (oldButton) {
					
					mButton = new ImageButton(mContext);
					mButton.setImageResource(R.drawable.ic_action_forward);
					buttonContainer.addView(mButton);
					buttonContainer.setPadding(mArrowPadding, 0, 0, 0);
					
					mButton.setOnClickListener(this);
					
					
				} else {
					
					mTextButton = ViewHelper.newTextViewLarge(mContext, ">");
					mTextButton.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
					buttonContainer.addView(mTextButton);
					buttonContainer.setPadding(mArrowPadding, 0, 0, 0);
					mTextButton.setOnClickListener(this);
				}
			}


			mCompoundItem.addView(mTextArea);
			mCompoundItem.addView(buttonContainer);

			// With a divider the item goes through addItem at position 0; without one it is added
			// directly.
			if (mHasDivider) {
				addItem(mCompoundItem, 0);
			} else {
				this.addView(mCompoundItem);
			}

			// can click on the textarea to get popup
			
		mCompoundItem.setClickable(true);
		// The whole row reacts to clicks, not only the arrow.
		mCompoundItem.setOnClickListener(this);

		}
		
		public void update() {
			// A null description leaves the current text unchanged.
			String description = getDetails();
			if (description != null) {
				mDescriptionView.setText(description);
			}
		}
		
		public void setWidth(int width) {
			
			// The layout params of this row are given the new width and applied to the inner
			// compound item.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
			lp.width = width;
			mCompoundItem.setLayoutParams(lp);
		}
	
		public int getOurWidth() {
			// Measures the row with no limits to get its natural width; this works before the row
			// is laid out, which is when getIdealWidth calls it.
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			measure(widthMeasureSpec, heightMeasureSpec);
			return getMeasuredWidth();
		        
		}
		
		public void setSelectable (boolean selectable) {
			
			int textColour = Color.BLACK;
			int buttonColor  = mHightlightColor;

			// Disabled rows turn gray and stop responding to clicks, but their arrow stays
			// visible.
			if (!selectable) {
				textColour = Color.GRAY;
				buttonColor  = Color.GRAY;
			}
		
			if (mButton != null)
				mButton.setClickable(selectable);
			
			if (mTextButton != null) {
				mTextButton.setClickable(selectable);
				mTextButton.setTextColor(buttonColor);
			}

			if (mLabelView != null)
				mLabelView.setTextColor(textColour);

			if (mDescriptionView != null)
				mDescriptionView.setTextColor(textColour);
			
			mCompoundItem.setClickable(selectable);
			
		}
		
		
		public String getLabel() {
			return mLabel;
		}

		public String getDetails() {
			return null;
		}
		
		public boolean isSelectable() {
			return true;
		}

		public Popup getMenuFragment() {
			// Default submenu; subclasses whose rows open other screens override it.
			return PopupNrStartCondition.newInstance(0);
		}
		
		@Override
		//v can be the text area or the arrow
		public void onClick(View v) {
			// A null popup means clicking does nothing.
			Popup p = getMenuFragment();
			if (p != null) {
				PopupNewRecording.this.startSubMenu(p);
			}		  
		}
	}

	public class PropertySensors extends RecordProperty {

		PropertySensors(Context c, Popup p, boolean hasDivider) {
			// The popup argument is not passed on; getMenuFragment supplies PopupNrSensors
			// instead.
			super(c, PopupNewRecording.this.mContext.getString(R.string.POP_NEW_EXP_S1), null, false, hasDivider);
		}
		
		@Override
		public Popup getMenuFragment() {
			return PopupNrSensors.newInstance(0);
		}
		

		@Override
		public String getLabel() {
			// Appends the count of switched-on sensors to the label text, for example the label
			// followed by "3". It is read in the constructor, so the count reflects build time.
			return mLabel + String.valueOf(RecordingDetails.getNumberOfOnSensors());
		}
		
	}

	public class PropertyEasylog extends RecordProperty {

		PropertyEasylog(Context c, Popup p, boolean hasDivider) {
			super(c, PopupNewRecording.this.mContext.getString(R.string.POP_NEW_EXP_S2), (Popup) null, false,
					hasDivider);
		}

		@Override
		public String getDetails() {
			return null;
		}

	}

	public class PropertySnapshot extends RecordProperty {

		PropertySnapshot(Context c, Popup p, boolean hasDivider) {
			super(c, PopupNewRecording.this.mContext.getString(R.string.POP_NEW_EXP_S3), (Popup) null, false,
					hasDivider);
		}
	}

	public class PropertyManualLog extends RecordProperty {

		PropertyManualLog(Context c, Popup p, boolean hasDivider) {
			super(c, PopupNewRecording.this.mContext.getString(R.string.POP_NEW_EXP_S4), (Popup) null, false,
					false);
		}

		@Override
		public String getDetails() {
			return null;
		}
	}

	public class PropertyTimingLog extends RecordProperty {

		PropertyTimingLog(Context c, Popup p, boolean hasDivider) {
			super(c, PopupNewRecording.this.mContext.getString(R.string.HOME_TIMING_BTN), (Popup) null, false,
					false);
		}

		@Override
		public String getDetails() {
			return null;
		}
	}

	public class PropertyDuration extends RecordProperty {

		PropertyDuration(Context c, Popup p, boolean hasDivider) {
			super(c, PopupNewRecording.this.mContext.getString(R.string.POP_NEW_EXP_S5), (Popup) null, true,
					hasDivider);
		}

		@Override
		public String getDetails() {
			
			// Duration string
			TS duration = RecordingDetails.getDuration().getCopy();
			// Formats a copy of the stored duration, so the shared value is not touched.
			return duration.getTimeAndUnits();
		}
		
		@Override
		public Popup getMenuFragment() {
			return PopupNrSampleRateAndDuration.newInstance(0);
		}
	}

	public class PropertyTimingMode extends RecordProperty {

		PropertyTimingMode(Context c, Popup p, boolean hasDivider) {
			super(c, PopupNewRecording.this.mContext.getString(R.string.POP_TMG_NEW_TYPE), (Popup) null, true,
					hasDivider);
		}

		@Override
		public String getDetails() {
			return TimingVariableList.getExperimentType().getDescription(mContext);
		}
		
		@Override
		public Popup getMenuFragment() {
			return PopupNrTiming.newInstance(0);
		}
	}

	public class PropertyStartCondition extends RecordProperty {

		PropertyStartCondition(Context c, Popup p, boolean hasDivider) {
			super(c, PopupNewRecording.this.mContext.getString(R.string.POP_NEW_EXP_S7), (Popup) null, true,
					hasDivider);
		}

		@Override
		public String getDetails() {

			// start condition string

			StringBuilder b = new StringBuilder();

			// Both must hold. Otherwise the localised text for the "none" trigger condition is
			// shown, even when a condition is stored.
			if (RecordingDetails.isStartOnCondition() && RecordingDetails.isFastLogging()) {

				// Builds "sensor condition value units" separated by single spaces, using the
				// stored start-condition sensor index for both the name and the units.
				b.append(Interface.getSensorName(RecordingDetails.getStartConditionSensorIndex())).append(" ");

				b.append(mContext.getString(RecordingDetails.getStartCondition().getLocalisedStringId())).append(" ");

				b.append(Float.toString(RecordingDetails.getStartConditionValue())).append(" ");

				b.append(Interface.getSensorUnits(RecordingDetails.getStartConditionSensorIndex()));
			} else {
				b.append(mContext.getString(Logger.TriggerCondition.none.getLocalisedStringId()));
			}

			return b.toString();
		}

		/**
		 * Return true if the layout should be clickable, false otherwise
		 */
		@Override
		public boolean isSelectable() {
			// The row can be clicked only while fast logging is on.
			return RecordingDetails.isFastLogging();
		}
		
		@Override 
		public void  setSelectable (boolean selectable) {
			// Even when Manual enables its rows, this one stays disabled unless fast logging is
			// on.
			super.setSelectable(selectable && isSelectable());
		}
	}

	public class PropertySampleRate extends RecordProperty {

		PropertySampleRate(Context c, Popup p, boolean hasDivider) {
			super(c, PopupNewRecording.this.mContext.getString(R.string.POP_NEW_EXP_S6), (Popup) null, true,
					hasDivider);
		}

		@Override
		public String getDetails() {
			
			// Sample interval string
			TS interval = RecordingDetails.getInterval().getCopy();
			// The stored interval copy is formatted with the literal prefix "Interval ".
			return "Interval " + interval.getTimeAndUnits();
		}

		@Override
		public Popup getMenuFragment() {
			return PopupNrSampleRateAndDuration.newInstance(0);
		}
		
	}

	public class PopupCheckbox extends PopupSimpleListItem {

		CheckBox mCheckbox = null;

		PopupCheckbox(Context c, String s, Boolean checked) {
			super(c);
			setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.WHITE);

			// The checkbox goes in through addItem at position 0.
			mCheckbox = ViewHelper.newCheckBoxViewMedium(c, s, checked);
			addItem(mCheckbox, 0);
		}

		public void setChecked(boolean c) {
			mCheckbox.setChecked(c);
		}

		public void setCheckedListener(CompoundButton.OnCheckedChangeListener l) {
			mCheckbox.setOnCheckedChangeListener(l);
		}

		public void setCheckboxTag(int i) {
			// Stored as a boxed Integer so that onCheckedChanged can cast the tag back to Integer.
			mCheckbox.setTag(Integer.valueOf(i));
		}
	}

	public class PopupItem extends LinearLayout {

		PopupItem(Context c, String s) {
			super(c);
			setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.WHITE);

			TextView t = ViewHelper.newTextViewMedium(c, s);
			t.setPadding(20, 20, 20, 20);
			addView(t);
		}
	}

	public class RecordingMode extends PopupCheckbox {
		

		/**
		 * Starts as the stored mode, then the constructor overwrites it with the mode passed in.
		 */
		EasySense.ProgramMode mProgramMode = RecordingDetails.getProgramMode();
		
		RecordingMode(Context c, String s, EasySense.ProgramMode p, boolean b) {
			super(c, s, b);
			mProgramMode = p;
		}
		
		public EasySense.ProgramMode getProgramMode() {
			return mProgramMode;
		}
		
		/**
		 * No-op by default; ModeManual overrides it to refresh its rows.
		 */
		public void update() {
		}

	}

	public class ModeEasyLog extends RecordingMode {
		ModeEasyLog(Context c) {
			// Built checked, but setCheckboxes replaces that state with one derived from the
			// stored mode.
			super(c, "EasyLog", EasySense.ProgramMode.kEasylogMode, true);
		}
	}

	public class ModeSnapshot extends RecordingMode {
		ModeSnapshot(Context c) {
			super(c, getString(R.string.POP_NEW_EXP_S3), EasySense.ProgramMode.kSnapshotMode, false);
		}
	}

	public class CompositeManualLog extends LinearLayout {
		CompositeManualLog(Context c, Popup p) {
			super(c);
			setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.VERTICAL);
			// Stacks a Manual checkbox and an EasyLog checkbox on a red background.
			setBackgroundColor(Color.RED);
			
			ModeEasyLog m = null;
			
			PopupCheckbox manual = new ModeManual(PopupNewRecording.this.mContext);
			addView(manual);
			
			m = new ModeEasyLog(PopupNewRecording.this.mContext);
			addView(m);
			
		}

	}
	
	public class ModeTest extends PopupItem implements View.OnClickListener {

		ModeTest(Context c) {
			super(c, "Test Mode");
			
			setClickable(true);
			setOnClickListener(this);

			setPadding(30,30, 30, 30);
		}

		@Override
		public void onClick(View v) {

			// Test mode is switched on before the logger check, so it stays on and the popup still
			// closes even when no logger is connected.
			EasySense.setTestMode(true);

			Logger l = Loggers.getInstance().getConnectedLogger();
			
			if (l !=null) {
				// With a logger, recording is prepared, samples are cleared and the display
				// redrawn before logging starts.
				RecordingDetails.prepareToRecord();
		        Interface.prepareForNewData();
				Interface.clearAllSamples();
				Interface.redraw();
				l.startLogging(null, false);
			} 
			
			mNewRecording.dismiss();
		}
	}
	
	public class ModeManual extends RecordingMode {
		int mIndent = 40;
		int mIdealWidth = mIndent;
		
		ManualModeProperties mProperties = null; 
		
		ModeManual(Context c) {

			super(c, "Manual", EasySense.ProgramMode.kManualMode, true);
			
			mProperties = new ManualModeProperties(mContext);
			// The ideal width is the widest row plus the 40-pixel indent. Example: a widest row of
			// 300 gives mIdealWidth 340, every row is set to 300, and the 40 becomes left padding.
			mIdealWidth = mProperties.getIdealWidth() + mIndent;
			mProperties.setItemWidth(mIdealWidth - mIndent);
			
			mProperties.setPadding(mIndent, mProperties.getPaddingTop(), mProperties.getPaddingRight(), mProperties.getPaddingBottom());
			
			addView(mProperties);
		}
			
		public int getFullWidth() {

			return mIdealWidth;
		}
		
		public void update() {
			
			mProperties.update();
		}
		
		public void setPropertiesSelectable(boolean selectable) {

			mProperties.setSelectable(selectable);
			// Outside manual mode the rows are disabled and also removed from layout with GONE.
			mProperties.setVisibility(selectable ? LinearLayout.VISIBLE : LinearLayout.GONE);
		}
	}
	
	public class ModeTiming extends RecordingMode {
		
		int mIndent = 40;
		int mIdealWidth = mIndent;
		
		TimingModeProperties mProperties = null;
		
		ModeTiming(Context c) {
			super(c,  c.getString(R.string.HOME_TIMING_BTN), EasySense.ProgramMode.kTimingMode, true);

			mProperties = new TimingModeProperties(mContext);
			// Same sizing as ModeManual: the widest row plus the 40-pixel indent, with that indent
			// applied as left padding.
			mIdealWidth = mProperties.getIdealWidth() + mIndent;
			mProperties.setItemWidth(mIdealWidth - mIndent);
			
			mProperties.setPadding(mIndent, mProperties.getPaddingTop(), mProperties.getPaddingRight(), mProperties.getPaddingBottom());
			
			addView(mProperties);
			
		}
		
		
		
		public int getFullWidth() {

			return mIdealWidth;
		}
		
		
		public void setPropertiesSelectable(EasySense.ProgramMode p) {
			// Only visibility changes with the mode; unlike ModeManual, the timing rows'
			// selectable state is left as it is.
			mProperties.setVisibility(p.equals(EasySense.ProgramMode.kTimingMode) ? LinearLayout.VISIBLE : LinearLayout.GONE);
			
			
		}
		
	}


}
