/*
 * Builds the options popup as a stack of sections that read the current display settings from
 * EasySense when created and write each change straight back. onCreateView always adds the general
 * option list and the plot-trace section. It then adds the timing, connection-test and plot-type
 * sections only when the program mode or a feature flag allows, and ends with a minimum-width
 * line. Each row is an inner view class that acts as its own change listener: it calls an
 * EasySense setter and then Interface.redraw, recalculating paths first where line width or plot
 * type changes. The plot-type section keeps its two checkboxes exclusive by updating both after
 * each choice.
 */
package com.quaderen.easysense;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class PopupOptions extends Popup {
	public class TimingOptionColumns extends PopupSelectableListItem {
		TimingOptionColumns(Context c, Popup p) {
			super(c, c.getString(R.string.POP_OPTIONS_S6), p, true);
		}
	}
	
	public class TimingOptionShowDataAs extends PopupSelectableListItem {
		PopupTimingExperiment mTimingExperiment;
		TimingOptionShowDataAs(Context c, PopupTimingExperiment p) {
			super(c, c.getString(R.string.POP_OPTIONS_S7), p, true);
			mTimingExperiment = p;
		}
	}
	
	public class TimingDisplayOptions extends PopupSelectableListItem {
		Popup	mDisplayOptions;
		TimingDisplayOptions(Context c, Popup p) {
			super(c, c.getString(R.string.POP_TMG_NEW_DISP), p, true);
			mDisplayOptions = p;
		}
	}
	
	/**
	 * Timing section, added only in timing mode; it holds one row tied to a fresh
	 * PopupTimingExperiment instance, and the loop adds rows in list order.
	 */
	public class TimingOptionsView extends PopupSimpleListView {
		ArrayList<View> mItems = new ArrayList<View>();
		TimingOptionsView(Context c) {
			super(c);
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.WHITE);
			setPadding(0, 0, 0, 0);
			setLinearLayoutMargin(this, 0);
			
			mItems.add(new TimingOptionShowDataAs(mContext, PopupTimingExperiment.newInstance()));
			
			for (int i = 0; i < mItems.size(); i++) {
				View v = mItems.get(i);
				addView(v);
			}
		}
	}
	
	public class ConnectTestOption extends PopupSelectableListItem {
		PopupTimingExperiment mTimingExperiment;
		ConnectTestOption(Context c, Popup p) {
			super(c, "Connection test", p, true);
		}
	}
	
	/**
	 * Connection-test section holding one row tied to PopupConnectTest.newInstance(0);
	 * onCreateView adds it only when the connection-test feature is enabled.
	 */
	public class ConnectTestOptionsView extends PopupSimpleListView {
		ArrayList<View> mItems = new ArrayList<View>();
		ConnectTestOptionsView(Context c) {
			super(c);
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.WHITE);
			setPadding(0, 0, 0, 0);
			setLinearLayoutMargin(this, 0);
			
			mItems.add(new ConnectTestOption(mContext, 
										PopupConnectTest.newInstance(0)));
			for (int i = 0; i < mItems.size(); i++) {
				View v = mItems.get(i);
				addView(v);
			}
		}
	}
	
	/**
	 * Set to this fragment in onCreate and used by PopupNavigableItem.onClick to dismiss the popup
	 * after opening the next one, so that path relies on onCreate having run.
	 */
	PopupOptions mThisPop = null;
	
	/**
	 * Besides building the fragment, stores it in the static mThisPopup field.
	 */
	static PopupOptions newInstance(int num) {
		PopupOptions f = new PopupOptions();
		mThisPopup = f;
	    return f;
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
        addTitle(mContext.getString(R.string.POP_OPTIONS_TITLE));
       
        setBackgroundColorForPopup(Color.LTGRAY);
        
        PopupSimpleListView control = new OptionListView(mContext);
        addSection(control);
        
        addSection(new PlotOptionsView(mContext));
        // Section order is fixed here: options, plot trace, then timing, connection test and plot
        // type, each of the last three only when its mode or feature check passes.
        if (Interface.getProgramMode().equals(EasySense.ProgramMode.kTimingMode)) {
        	addSection(new TimingOptionsView(mContext));
        }
        
        if (EasySense.EasySenseFeature.featureConnectionTest.isEnabled()) {
        	addSection(new ConnectTestOptionsView(mContext));
        }
        
        if (EasySense.EasySenseFeature.featureSnapshotMode.isEnabled()) {
        	addSection(new PlotType(mContext));
        }
        
        // Closes with a line whose minimum width comes from ViewHelper.getPopupMinimumWidth(400),
        // so the popup is never laid out narrower than that.
        LinearLayout l = newMinimumWidth(ViewHelper.getPopupMinimumWidth(400));
        addLine(l);
        
        return getRootView();
	}
	
	
	/**
	 * Base for checkbox rows; updateChecked does nothing here, and subclasses override it to copy
	 * their setting from EasySense into the box.
	 */
	public class OptionItem extends PopupCheckbox {
		OptionItem(Context c, String s, boolean checked) {
			super(c, s, checked);
		}
		public void updateChecked() {}
	}
	
	/**
	 * Row with a text column on the left and any view on the right; the left width is mWidth minus
	 * the right width, for example 250 - 0 = 250 for PlotPoints.
	 */
	public class PopupTwoColumnListItem extends PopupSimpleListItem {
		TextView mLeftColumn = null;
		View mRightColunm = null;
		int mWidth = 0;
		int mRightColumnWidth = 0;
		PopupTwoColumnListItem(Context c, int width, int rightWidth) {
			super(c);
			mWidth = width;
			mRightColumnWidth = rightWidth;
		}
		public void setRightColumnWidth(int w) {
			mRightColumnWidth = w;
		}
		
		public void setViews(TextView l, View r) {
			mLeftColumn = l;
			mRightColunm = r;
			setOrientation(LinearLayout.HORIZONTAL);
			addView(mLeftColumn);
			addView(mRightColunm);
			// The width is fixed here from the right-column width current at this call, so a later
			// setRightColumnWidth leaves the left column unchanged.
			mLeftColumn.setWidth(mWidth - mRightColumnWidth);
		}
	}
	
	/**
	 * Switch row for drawing data points; its state starts from EasySense.isDrawPoints, and each
	 * toggle writes back and redraws.
	 */
	public class PlotPoints extends PopupTwoColumnListItem implements OnCheckedChangeListener {
		Switch		mSwitch = null;
		
		public PlotPoints(Context c, int width) {
			super(c, width, 0);
			mSwitch = new Switch(c);

			setViews(ViewHelper.newTextViewMedium(c, c.getString(R.string.POP_TRACE_S2)),
				   mSwitch);

			setRightColumnWidth(mSwitch.getWidth());
			mSwitch.setChecked(EasySense.isDrawPoints());
			mSwitch.setOnCheckedChangeListener(this);
		}

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				EasySense.setDrawPoints(isChecked);
				Interface.redraw();
		}
		
	}
	
	/**
	 * Seek bar for trace thickness, right-aligned in the row with a fixed width of 200.
	 */
	public class PlotLineThickness extends PopupSimpleListItem implements OnSeekBarChangeListener {
		SeekBar		mSeekBar = null;
		
		PlotLineThickness(Context c, int width) {
			super(c);
			mSeekBar = new SeekBar(c);
			mSeekBar.setMinimumWidth(200);

			setGravity(Gravity.RIGHT);
			
			mSeekBar.getLayoutParams();
			mSeekBar.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// Progress 0..12 maps to line widths 1..13 by adding one, so a stored width of 5 shows
			// as progress 4.
			mSeekBar.setMax(12);	// min is line width of 1
			mSeekBar.setProgress(EasySense.getLineWidth() - 1);
			
			addView(mSeekBar);
			mSeekBar.setOnSeekBarChangeListener(this);
		}

		@Override
		public void onProgressChanged(SeekBar arg0, int progress,
				boolean fromUser) {
			// Stores the width on every move, including mid-drag; paths are rebuilt only when the
			// touch ends.
			EasySense.setLineWidth(progress + 1);
		}
		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
			// Recalculates paths so the stored width takes effect, then redraws.
			Interface.recalculatePaths(xAxisScale.isTimestamp());
			Interface.redraw();
		}
		
	}
	
	/**
	 * Clickable row with a label and a blue ">" marker at the right edge; a click opens the
	 * new-recording popup in place of this one.
	 */
	public class PopupNavigableItem extends PopupSimpleListItem implements OnClickListener {
		TextView mText = null;
		TextView mButton = null;
		
		PopupNavigableItem(Context c, String s) {
			super(c);			
			LayoutParams l = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			setLayoutParams(l);
			setOrientation(LinearLayout.HORIZONTAL);
			setClickable(true);
			setOnClickListener((OnClickListener) this);
			setGravity(Gravity.FILL_VERTICAL);
			mText = ViewHelper.newTextViewMedium(c, s);
			addView(mText);
			
			LinearLayout buttonWrap = ViewHelper.newHorizontalLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			buttonWrap.setGravity(Gravity.RIGHT);
			mButton = ViewHelper.newTextViewLarge(c, ">");
			mButton.setTextColor(Color.BLUE);
			
			buttonWrap.addView(mButton);
			addView(buttonWrap);
		}

		/**
		 * Does nothing when no fragment manager is available; otherwise it adds PopupNewRecording
		 * under the tag "dialog", commits, then dismisses this popup through mThisPop.
		 */
		public void onClick(View view) {
			FragmentManager fm = getFragmentManager();
			if (fm != null) {
				PopupNewRecording n = PopupNewRecording.newInstance(0);
				FragmentTransaction f = fm.beginTransaction();
				f.add(n, "dialog");
				f.commit();
				mThisPop.dismiss();
			}
		}
	}
	
	public class PlotOption extends PopupNavigableItem {
		PlotOption(Context c, String s) {
			super(c, s);
		}
	}
 	
	public class OptionLine extends PopupNavigableItem implements OnClickListener{
		
	 OptionLine(Context c) {
			super(c, "Line Thickness");
			setOnClickListener((OnClickListener)this);
		}

		public void onClick(View arg0) {
		}
	}
	
	/**
	 * Grid checkbox: the box mirrors EasySense.isGridOn, and a change writes it back and redraws.
	 */
	public class OptionGrid extends OptionItem implements OnCheckedChangeListener {
		
		OptionGrid(Context c) {
			super(c, c.getString(R.string.POP_OPTIONS_S1), false);
			setCheckedListener(this);
			updateChecked();
		}

		public void updateChecked() {
			setChecked(EasySense.isGridOn());
		}

		public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
			EasySense.setGridOn(isChecked);
			Interface.redraw();
		}
	}
	
	/**
	 * Checkbox for one plot type, labelled by the type's resource string; given a listener, it
	 * becomes clickable and turns a check into a click.
	 */
	public class PlotTypeOption extends OptionItem implements OnCheckedChangeListener {
		protected	EasySense.PlotType	mPlotType;
		protected	OnClickListener  mListener = null;
		
		PlotTypeOption (Context c, EasySense.PlotType t, OnClickListener l) {
 			super(c, c.getString(t.getResourceId()), false);
			mPlotType = t;
			mListener = l;
			updateChecked();
			if (l != null) {
				setClickable(true);
				setOnClickListener(l);
				setCheckedListener(this);
			}
		}
		
		public EasySense.PlotType getType() {
			return mPlotType;
		}
		
		public void setCheckedIfMatches(EasySense.PlotType t) {
			// Checks the box only when t is this option's type, so calling it on both options
			// leaves only the matching one checked.
			setChecked(t.equals(mPlotType)?true:false);
		}
		
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
			// Only a check triggers the click; unchecking never calls the listener, so
			// PlotType.onClick sees just the newly chosen option.
			if (mListener != null && isChecked) {
				performClick();
			}
		}
	}
	
	/**
	 * Overlay checkbox; unlike the grid option, a change only stores the setting and does not
	 * redraw.
	 */
	public class OptionOverlay extends OptionItem implements OnCheckedChangeListener {
		
		OptionOverlay(Context c) {
			super(c, c.getString(R.string.POP_OPTIONS_S3), false);
			setCheckedListener(this);
			updateChecked();
		}

		public void updateChecked() {
			setChecked(EasySense.isOverlayOn());
		}

		public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
			EasySense.setOverlayOn(isChecked);
		}
	}
	
	/**
	 * General options: the grid row always, and the overlay row only when connected as controller
	 * and outside timing mode.
	 */
	public class OptionListView extends PopupSimpleListView {
		
		ArrayList<OptionItem> mOptions = new ArrayList<OptionItem>();
		
		OptionListView(Context c) {
			super(c);
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.WHITE);
			setPadding(0, 0, 0, 0);
			setLinearLayoutMargin(this, 0);

			mOptions.add(new OptionGrid(mContext));
			if ((EasySense.getStatus() == EasySense.ConnectionStatus.sConnectedAsController) &&
				(!Interface.getProgramMode().equals(EasySense.ProgramMode.kTimingMode))) {
				mOptions.add(new OptionOverlay(mContext));
			}

			for (int i = 0; i < mOptions.size(); i++) {
				View v = mOptions.get(i);
				addView(v);
			}
		}
	}
	
	/**
	 * Plot-trace section: a heading line followed by thickness and points rows, both built with a
	 * width of 250.
	 */
	public class PlotOptionsView extends PopupSimpleListView {
	
		ArrayList<View> mItems = new ArrayList<View>();
		PlotOptionsView(Context c) {
			super(c);
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.WHITE);
			setPadding(0, 0, 0, 0);
			setLinearLayoutMargin(this, 0);

			mItems.add(new PlotOptionLine(mContext));
			mItems.add(new PlotLineThickness(mContext, 250));
			mItems.add(new PlotPoints(mContext, 250));
	
			for (int i = 0; i < mItems.size(); i++) {
				View v = mItems.get(i);
				// Rows after the heading get a 40-pixel left indent so they read as belonging
				// under it.
				if (i > 0)
					v.setPadding(40,  0, 0, 0);
				addView(v);
			}
		}
	}
	
	public class PlotOptionLine extends PopupSimpleListItem {
		
		PlotOptionLine(Context c) {
			super(c);
			addView(ViewHelper.newTextViewMedium(c, c.getString(R.string.POP_OPTIONS_S4) + " " 
																+ c.getString(R.string.POP_TRACE_S1)));
			}
	}
	
	/**
	 * Plot-type section whose line and bar options act as a radio pair; onCreateView adds it only
	 * when snapshot mode is enabled.
	 */
	public class PlotType extends PopupSimpleListView
					implements OnClickListener {
	
		PlotTypeOption	mLine;
		PlotTypeOption	mBar;
		Context			mContext;
		
		PlotType(Context c) {
			super(c);
			
			mContext = c;
			
			mLine = new PlotTypeOption(c, EasySense.PlotType.plotLine, this);
			mBar = new PlotTypeOption(c, EasySense.PlotType.plotBar, this);
			addListItem(mLine);
			addListItem(mBar);
			
			showPlotType(EasySense.PlotType.get());
		}

		public void showPlotType(EasySense.PlotType p) {
			mBar.setCheckedIfMatches(p);
			mLine.setCheckedIfMatches(p);
		}
		
		public void onClick(View view) {
			PlotTypeOption option = (PlotTypeOption) view;
			EasySense.PlotType p = option.getType();
			// Nothing happens if the chosen type is already current; otherwise the type is stored,
			// both boxes are updated, and paths are recalculated before the redraw.
			if (!EasySense.PlotType.get().equals(p)) {
				EasySense.PlotType.set(p);
				showPlotType(p);
				Interface.recalculatePaths(xAxisScale.isTimestamp());
				Interface.redraw();
			}
		}
	}
	
}
