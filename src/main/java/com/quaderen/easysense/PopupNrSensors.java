/*
 * Shows one row per sensor, each with its name, an on/off switch and a forward arrow button.
 * onCreate copies each sensor's on/off flag from RecordingDetails into mSensorOn, the switches
 * change only that local list, and updateRecordingDetails writes it back. Clicking an arrow first
 * writes the flags back, then opens PopupNrSensorRanges for that sensor and closes this popup, but
 * only when a logger is connected. newInstance stores its argument in a static field and registers
 * the new instance as mThisPopup before returning it.
 */
package com.quaderen.easysense;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class PopupNrSensors extends PopupNewRecordingMenu {
    private static int mNum;

    protected ArrayList<Boolean> mSensorOn = new ArrayList<Boolean>();
    protected int mArrowWidth = 0;
    protected int mArrowPadding = 0;
    protected int mGetViewCount = 0;
    PopupNrSensors mOurPopup = null;

    /**
     * The static mNum and mThisPopup are shared by all instances, so each call overwrites the
     * values left by the previous one.
     */
    static PopupNrSensors newInstance(int num) {
        mNum = num;
        PopupNrSensors f = new PopupNrSensors();

        mThisPopup = f;
        Interface.updateProgress("Please wait", "Contacting logger");

        return f;
    }

    public void updateRecordingDetails() {
        // The loop uses the current sensor count, so mSensorOn must hold at least that many
        // entries, which onCreate guarantees as long as the count has not grown since.
        for (int i = 0; i < Interface.getNumberOfSensors(); i++)  {
            RecordingDetails.setSensorOnOff(i, mSensorOn.get(i));
        }
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOurPopup = this;
        // The list is cleared first so that running onCreate again rebuilds it rather than
        // appending a second set of flags.
        mSensorOn.clear();

        for (int i = 0; i < Interface.getNumberOfSensors(); i++)  {
            mSensorOn.add(RecordingDetails.isSensorOn(i));
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        addTitle(mContext.getString(R.string.POP_SENSORS_TITLE));
        LinearLayout outer = newVerticalLayout();

        LinearLayout minimumWidth = newHorizontalLayout();
        // The empty row with 400 pixels of left padding only gives the outer layout a minimum
        // width.
        minimumWidth.setPadding(400,0,0,0);

        LinearLayout controlsArea = new NavigationView();
        ListView list = new ListView(mContext);
        list.setAdapter(new SensorsListAdapter());

        outer.addView(controlsArea);
        outer.addView(list);
        outer.addView(minimumWidth);
        addLine(outer);

        return getRootView();
    }

    public class SensorsListAdapter extends BaseAdapter implements Switch.OnCheckedChangeListener, View.OnClickListener {
        @Override
        public int getCount() {
            return Interface.getNumberOfSensors();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The start and end times measured here are reported together with the call count, so
            // the message shows how many rows have been built and how many milliseconds this one
            // took.
            long actual = System.currentTimeMillis();
            mGetViewCount++;
            LinearLayout textArea = newVerticalLayout(0.9F);

            TextView label = newTextViewMedium(Interface.getChannelForSensorNumber(position).getName() + "    ");
            textArea.addView(label);
            textArea.setPadding(20,20,20,20);

            // The arrow sizes are looked up on the first row and cached in the outer fields, so
            // later rows skip the lookup.
            if (mArrowWidth == 0) {
                mArrowWidth = ViewHelper.getArrowWidth(mContext);
                mArrowPadding = ViewHelper.getArrowPadding(mContext);
            }

            LinearLayout buttonArea = newHorizontalLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            buttonArea.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

            // The wrapper's width is the padding plus the arrow width, and the padding is applied
            // on the left; with padding 10 and width 48 the wrapper is 58 wide and leaves 48 for
            // the button.
            LinearLayout buttonWrapper = newHorizontalLayout(mArrowPadding + mArrowWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonWrapper.setPadding(mArrowPadding, 0, 0, 0);

            Switch onSwitch = new Switch(mContext);
            onSwitch.setChecked(mSensorOn.get(position));
            // Both the switch and the button carry the row position as their tag, because one
            // adapter handles events for every row and reads the tag back to find the sensor.
            onSwitch.setTag(position);
            onSwitch.setOnCheckedChangeListener(this);
            onSwitch.setGravity(Gravity.BOTTOM);

            ImageButton button = new ImageButton(mContext);
            button.setImageResource(R.drawable.ic_action_forward);
            button.setTag(position);
            button.setOnClickListener(this);

            buttonArea.addView(onSwitch);

            buttonWrapper.addView(button);
            buttonArea.addView(buttonWrapper);

            LinearLayout view = newHorizontalLayout();

            view.addView(textArea);
            view.addView(buttonArea);

            long latest = System.currentTimeMillis();

            EasySense.fragmentMessage("getView " + mGetViewCount + " in " + Long.toString(latest - actual));

            return view;
        }
        @Override
        public void onCheckedChanged(CompoundButton s, boolean bOn) {
            Switch sw = (Switch)s;
            int sensor = (int)sw.getTag();

            sw.setChecked(bOn);
            // Only the local copy changes here; RecordingDetails keeps the old value until
            // updateRecordingDetails runs.
            mSensorOn.set(sensor, bOn);
        }

        public void onClick(View view) {
            // The switch states are flushed before anything else, because this popup may be
            // dismissed below and would lose any unsaved changes.
            updateRecordingDetails();
            ImageButton b = (ImageButton)view;
            int sensor = (int)b.getTag();

            // The progress indicator covers the logger lookup and is dismissed at the end whether
            // or not a logger was found.
            ProgressIndicator p =ProgressIndicator.newInstance(getFragmentManager(), "Contacting logger");
            Logger l = Loggers.getInstance().getConnectedLogger();

            // With no connected logger, nothing opens and this popup stays on screen.
            if (l != null) {
                PopupNrSensorRanges pop = PopupNrSensorRanges.newInstance(0);
                pop.setSelectedSensor(sensor);
                invokePopupWithoutBackstack(pop, "wizard");
                // mOurPopup is set in onCreate and lets this inner listener dismiss the outer
                // popup.
                if (mOurPopup != null) {
                    mOurPopup.dismiss();
                 }
            }
            p.dismiss();
        }
    }
}
