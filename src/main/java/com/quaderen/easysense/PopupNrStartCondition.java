/*
 * Edits the recording's start trigger through four controls: None/Level buttons, a picker of the
 * enabled sensors, a picker of trigger conditions and a numeric threshold field. The trigger
 * values are copied from RecordingDetails into fields in onCreate, changed by the inner views,
 * which all share those outer fields, and written back together by updateRecordingDetails.
 * Choosing None disables the other three controls, which the buttons do by reaching into them
 * directly. When detached, the popup notifies the fragment tagged "dialog" that it has finished.
 */
package com.quaderen.easysense;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;

public class PopupNrStartCondition extends PopupNewRecordingMenu {

    boolean mLevelStartCondition;
    /**
     * These initialisers read RecordingDetails when the object is built; onCreate reads the same
     * values again, along with the level flag.
     */
    protected int mSensorIndex = RecordingDetails.getStartConditionSensorIndex();
    Logger.TriggerCondition mStartCondition = RecordingDetails.getStartCondition();
    float mStartConditionValue = RecordingDetails.getStartConditionValue();

    public ArrayList<Integer> mSensorNumbers = null;
    public ArrayList<String>  mEnabledSensors = null;

    SensorPicker mSensorPicker = null;
    ConditionPicker mConditionPicker = null;
    ValueInputter mValueInputer = null;
    NoneOrLevelButtons mButtons = null;

    static PopupNrStartCondition newInstance(int num) {
        return new PopupNrStartCondition();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Looks up the fragment tagged "dialog" and casts it to PopupNewRecording; if no such
        // fragment is found, the result is null and nothing is notified.
        PopupNewRecording parent = (PopupNewRecording)getFragmentManager().findFragmentByTag("dialog");
        if (parent != null) {
            parent.fragmentFinished();
        }
    }

    public void updateRecordingDetails() {
        RecordingDetails.setStartConditionSensorIndex(mSensorIndex);
        RecordingDetails.setStartCondition(mStartCondition);
        RecordingDetails.setStartConditionValue(mStartConditionValue);
        RecordingDetails.setStartOnCondition(mLevelStartCondition);
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSensorIndex = RecordingDetails.getStartConditionSensorIndex();
        mStartCondition = RecordingDetails.getStartCondition();
        mStartConditionValue = RecordingDetails.getStartConditionValue();
        mLevelStartCondition = RecordingDetails.isStartOnCondition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        addTitle(mContext.getString(R.string.POP_TRIGGER_TITLE));
        LinearLayout outer = newVerticalLayout();
        outer.setFocusableInTouchMode(true);

        LinearLayout navigationArea = new NavigationView();
        LinearLayout boxArea = newHorizontalLayout();
        LinearLayout boxOnOff = newBox();

        LinearLayout boxSensor = newBox();
        LinearLayout boxCondition = newBox();
        LinearLayout inputArea = newHorizontalLayout();
        LinearLayout boxPadding = newDividerWithPadding(10);
        boxPadding.addView(boxSensor);
        boxArea.addView(boxPadding);

        boxPadding = newDividerWithPadding(10);
        boxPadding.addView(boxCondition);
        boxArea.addView(boxPadding);

        // This order matters: the NoneOrLevelButtons constructor calls updateButtons, which uses
        // the three other controls, so they must already exist or those calls would throw a
        // NullPointerException.
        mSensorPicker    = new SensorPicker(mContext, boxSensor);
        mConditionPicker = new ConditionPicker(mContext, boxCondition);
        mValueInputer    = new ValueInputter(mContext, inputArea);
        mButtons         = new NoneOrLevelButtons(mContext, boxOnOff);

        outer.addView(navigationArea);
        // The buttons' box goes above the pickers even though it was created after them.
        outer.addView(boxOnOff);
        outer.addView(boxArea);
        outer.addView(inputArea);
        addLine(outer);

        return getRootView();
    }


    public class SensorPicker extends  PopupPicker implements NumberPicker.OnValueChangeListener {

        SensorPicker(Context c, LinearLayout l) {
            super(c, l,  ViewHelper.getSmallTextSize(c));

            setOnValueChangedListener(this);
        }
        /**
         * Builds two parallel lists of the sensors that are switched on, names and indexes; if
         * only sensors 1 and 3 out of 0 to 3 are on, the names are those of 1 and 3 and the
         * numbers are [1, 3].
         */
        public void initialiseStrings() {
                mEnabledSensors = new ArrayList<String>();
                mSensorNumbers = new ArrayList<Integer>();


            for (int i = 0; i < Interface.getNumberOfSensors(); i++) {
                if (RecordingDetails.isSensorOn(i) == true) {
                    mEnabledSensors.add(Interface.getSensorName(i));
                    mSensorNumbers.add(i);
                }
            }

        }
        public void setStrings() {

            String[] stringArray = new String[mEnabledSensors.size()];
            mEnabledSensors.toArray(stringArray);

            setDisplayedValues(stringArray);
            updateStrings(stringArray);
            boolean bFound = false;
            // Picker values are one-based, so list entry i is shown at value i+1; the first entry
            // is the default. With numbers [1, 3] and mSensorIndex 3, the picker is set to value
            // 2.
            setValue(1);
            for (int i = 0; i < mSensorNumbers.size(); i++) {
                if (mSensorNumbers.get(i) == mSensorIndex) {
                    setValue(i+1);
                    bFound = true;
                }
            }
            // If the saved sensor is no longer enabled, the index falls back to the first enabled
            // sensor, or to 0 when no sensor is on.
            if (bFound == false) {
                mSensorIndex = 0;
                if (mSensorNumbers.size() > 0) {
                    mSensorIndex = mSensorNumbers.get(0);
                }
            }
        }

        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // This turns the one-based picker value back into a list position, so value 2 gives
            // position 1 and, with numbers [1, 3], sensor 3.
            int positionInList = newVal - 1;
            mSensorIndex =  mSensorNumbers.get(positionInList);
        }
    }

    public class ConditionPicker extends PopupPicker implements NumberPicker.OnValueChangeListener {

        ConditionPicker(Context c, LinearLayout l) {
            super(c, l, ViewHelper.getSmallTextSize(c));
        }

        public void setStrings() {
            // the first condition ("none") is not offered in the picker
            Logger.TriggerCondition t[] = Logger.TriggerCondition.values();
            // The condition at enum position i is placed at array slot i-1, so the array is one
            // entry shorter than the enum.
            String s[] = new String[t.length-1];
            for (int i = 1; i < t.length; i++) {
                s[i-1] = mContext.getString(t[i].getLocalisedStringId());
            }
            setDisplayedValues(s);
            updateStrings(s);
            // The stored condition "none" has no entry in the picker, so it is replaced with
            // "higher" to give the picker a valid selection.
            if (mStartCondition == Logger.TriggerCondition.none) {
                mStartCondition = Logger.TriggerCondition.higher;
            }
            setValue(mStartCondition.getValue());
            setOnValueChangedListener(this);
        }

        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // The picker value is used directly as an index into values(), so this matches
            // setValue above only while each condition's getValue() equals its position in the
            // enum.
            mStartCondition = Logger.TriggerCondition.values()[newVal];
         }
    }

    public class ValueInputter extends EditText implements TextWatcher {

        ValueInputter(Context c, LinearLayout parent) {
            super(c);
            // The field starts with the stored threshold as text, for example 2.5 becomes "2.5".
            setText(Float.toString(mStartConditionValue));
            setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The raw input type asks for a numeric keyboard that also offers a minus sign and a
            // decimal point.
            setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            parent.addView(this);
            addTextChangedListener(this);
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }
        /**
         * Empty text sets the threshold to 0, and valid text such as "12.5" sets it to 12.5. Other
         * text is handled in the catch block below, where clearing the field runs this method
         * again with empty text.
         */
        public void afterTextChanged(Editable text) {
            Editable s = getText();
            Float f = 0F;
            String dbg = s.toString();
            if (!dbg.contentEquals("")) {
                try {
                    f = Float.valueOf(dbg);
                } catch (Exception e) {
                    // A lone "-", "." or "-." is the start of a number still being typed, so it is
                    // kept and the previous value stays in force; any other text that fails to
                    // parse clears the field.
                    if (!dbg.contentEquals("-") && !dbg.contentEquals(".") && !dbg.contentEquals("-.")) {
                        setText("");
                    }
                    f = mStartConditionValue;
                }
            }
            mStartConditionValue = f;
       }
    }

    public class NoneOrLevelButtons extends LinearLayout implements View.OnClickListener {
        Button mNone = null;
        Button mLevel = null;

        /**
         * The selected button gets a blue background with white text, and the other button gets
         * the reverse.
         */
        int mOnColor = getResources().getColor(android.R.color.holo_blue_light);
        int mOffColor = Color.WHITE;


        public NoneOrLevelButtons(Context context, LinearLayout parent) {
            super(context);

            setOrientation(HORIZONTAL);
            LinearLayout boxButton = newHorizontalLayout();
            boxButton.setGravity(Gravity.CENTER_HORIZONTAL);
            setGravity(Gravity.CENTER_HORIZONTAL);

            mNone =  newControlButton(mContext.getString(R.string.POP_TRIGGER_S1), 1);
            mLevel = newControlButton(mContext.getString(R.string.POP_TRIGGER_S2), 1);
            updateButtons();

            mNone.setOnClickListener(this);
            mLevel.setOnClickListener(this);

            boxButton.addView(mNone);
            boxButton.addView(mLevel);
            addView(boxButton);
            parent.addView(this);

        }
        /**
         * Recolours both buttons from mLevelStartCondition and enables the sensor picker,
         * condition picker and value field only for a level trigger.
         */
        protected void updateButtons() {
            Button on = mLevel;
            Button off = mNone;
            if (!mLevelStartCondition) {
                on = mNone;
                off = mLevel;
            }
            on.setBackgroundColor(mOnColor);
            on.setTextColor(mOffColor);
            off.setBackgroundColor(mOffColor);
            off.setTextColor(mOnColor);

            mConditionPicker.setEnabled(mLevelStartCondition);
            mSensorPicker.setEnabled(mLevelStartCondition);
            mValueInputer.setEnabled(mLevelStartCondition);
        }

        public void  onClick(View view) {
            Button b = (Button)view;
            // The level trigger is on exactly when the Level button was the one clicked; clicking
            // None turns it off.
            mLevelStartCondition = (b==mLevel);
            updateButtons();
        }
    }
}
