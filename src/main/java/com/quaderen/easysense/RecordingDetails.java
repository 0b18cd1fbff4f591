/*
 * Holds the recording settings edited before a run, all in static fields: duration and interval, a
 * start trigger, the program mode, and per-sensor on/off and range choices. reset copies these
 * from Interface, the setters change them, and prepareToRecord pushes them back. It first switches
 * a channel for each sensor, then calls one prepare method per mode; each prepare method does
 * nothing unless Interface's program mode is its own. getInstance builds an object only once, and
 * building it runs reset.
 */
package com.quaderen.easysense;

import java.util.ArrayList;


public class RecordingDetails {

    static RecordingDetails mInstance = null;

    /**
     * The first call constructs the object, whose constructor runs reset; later calls return it
     * without resetting.
     */
    static public RecordingDetails getInstance() {
        if (mInstance == null) {
            mInstance = new RecordingDetails();
        }
        return mInstance;
    }





    /**
     * Starting values until reset or setDefaultLoggingParameters replaces them.
     */
    static TS mDuration = new TS( TimeSpan.Units.m, 1);
    static TS mInterval = new TS( TimeSpan.Units.s, 1);

    static boolean mStartConditionOnLevel = false;
    static int mStartConditionSensorIndex = 0;
    static Logger.TriggerCondition mStartCondition = Logger.TriggerCondition.none;
    static boolean mStartOnCondition = false;
    static float mStartConditionValue = 0;


    static public float getStartConditionValue() { return mStartConditionValue; }
    static public void setStartConditionValue(float f) {mStartConditionValue = f;}

    static public void setStartConditionSensorIndex(int sensor) {
        mStartConditionSensorIndex = sensor;
    }
    static public int getStartConditionSensorIndex() {
        return mStartConditionSensorIndex;
    }
    /**
     * Converts the stored sensor index to its channel number through Interface.
     */
    static public int getStartConditionChannelIndex() { return Interface.getChannelNumberForSensor(mStartConditionSensorIndex); }


    /***
     *
     * @return true if the logging interval is below the fast logging threshold
     */
    static public boolean isFastLogging() {
        Long us = getInterval().getUs();
        return us < LogDurations.SamplingRates.getFastThreasholdInMicroseconds();
    }

    static public boolean isStartOnCondition() {
        return mStartOnCondition;
    }

    static public void setStartOnCondition(boolean b ) {
        mStartOnCondition = b;
    }

    static public TS getDuration() { return mDuration.getCopy(); }
    static public void setDuration( TS duration ) { mDuration = duration.getCopy(); }

    static public TS getInterval() { return mInterval.getCopy(); }
    static public void setInterval( TS interval ) { mInterval = interval.getCopy(); }

    /**
     * Only the condition type goes back to none; mStartOnCondition, the trigger value and the
     * trigger sensor stay as they are.
     */
    static protected void setDefaultLoggingParameters() {
        setInterval(Interface.getDefaultLogInterval());
        setDuration(Interface.getDefaultLogDuration());
        setStartCondition(Logger.TriggerCondition.none);
    }

    static EasySense.ProgramMode mProgramMode = EasySense.ProgramMode.kEasylogMode;


    /**
     * Acts only when the mode changes. Entering manual mode replaces interval, duration and start
     * condition with the defaults; entering any other mode keeps them.
     */
    static public void setProgramMode( EasySense.ProgramMode p) {
        if (mProgramMode != p) {
            mProgramMode = p;

            if (mProgramMode == EasySense.ProgramMode.kManualMode) {
                setDefaultLoggingParameters();
            }
        }
    }

    static public EasySense.ProgramMode getProgramMode() {
        return mProgramMode;
    }

    static public Logger.TriggerCondition getStartCondition() { return mStartCondition;}
    static public void setStartCondition( Logger.TriggerCondition tc ) { mStartCondition = tc; }

    /**
     * Parallel lists indexed by sensor number, cleared and refilled in reset with one entry per
     * Interface sensor.
     */
    static ArrayList<Boolean> mSensorOn = new ArrayList < Boolean >();
    static ArrayList<Integer> mSensorRangeIndex = new ArrayList < Integer >();

    static public int getNumberOfOnSensors() {
        int numbOn = 0;
        for( int i = 0; i < mSensorOn.size(); i++ ) {
            if (mSensorOn.get(i))
                numbOn++;
        }
        return numbOn;
    }
    static public int getNumberOfSensors() {
        return mSensorOn.size();
    }
    static public void copySensorSelectionToInterface() {
        for( int i = 0; i < mSensorOn.size(); i++ ) {
            Interface.setSensorOnOff(i,mSensorOn.get(i));
        }
    }
    static public boolean isSensorOn( int sensor ) {
        boolean bOn = false;
        // An index past the list gives false instead of throwing, but a negative index still
        // throws.
        if( sensor < mSensorOn.size() ) {
            bOn = mSensorOn.get(sensor);
        }
        return bOn;
    }

    static public void setSensorOnOff( int sensor, boolean bOn ) {
        // An index past the list is ignored.
        if( sensor < mSensorOn.size() ) {
            mSensorOn.set(sensor, bOn);
        }
    }
    static public void setSensorRangeIndex( int sensor, int rangeIndex ) {
        // There is no bounds check here, so an index that reset did not fill throws
        // IndexOutOfBoundsException.
        mSensorRangeIndex.set(sensor, rangeIndex);
    }
    static public int getSensorRangeIndex(int sensor) {
        return mSensorRangeIndex.get(sensor);
    }


    RecordingDetails() {
        reset();
    }

    static public void reset() {
        // Takes Interface's mode directly rather than through setProgramMode, so the manual-mode
        // defaults are not applied here.
        mProgramMode = Interface.getProgramMode();
        if (mProgramMode == EasySense.ProgramMode.kEasylogMode) {
            setDefaultLoggingParameters();
        }
        else if (mProgramMode == EasySense.ProgramMode.kTimingMode) {
            // Nothing to restore in timing mode
        }
        else {
            // Manual and any other remaining mode take their current settings from Interface. The
            // condition, level and sensor are refreshed only when Interface's trigger is analogue;
            // otherwise the previous values stay.
            mDuration = Interface.getLastSetLogDuration();
            mInterval = Interface.getLogInterval();
            mStartOnCondition = Interface.getTriggerSourceType() == Logger.TriggerSourceType.triggerAnalogue;

            if (mStartOnCondition) {
                mStartCondition = Interface.getTriggerCondition();
                mStartConditionValue = Interface.getTriggerLevel();
                mStartConditionSensorIndex = Interface.getSensorNumberForChannel(Interface.getTriggerChannel());
            }
        }

        mSensorOn.clear();
        mSensorRangeIndex.clear();
        for (int i = 0; i < Interface.getNumberOfSensors(); i++) {
            mSensorOn.add(Interface.isSensorOn(i));
            mSensorRangeIndex.add(Interface.getSensorRangeIndex(i));
        }
    }

    static protected void prepareManualLog() {
        // Checks Interface's mode, not mProgramMode.
        if( Interface.getProgramMode() == EasySense.ProgramMode.kManualMode ) {

            Interface.getLogDuration();
            TS temp = getDuration();
            Interface.setLogDuration(temp);
            Interface.setLogInterval(getInterval().getCopy());
            // Integer division, plus one so that both the first and the last reading count.
            // Example: a 60 s duration at 1 s gives 1 + 60 = 61 samples, and 2.5 s at 1 s gives 1
            // + 2 = 3. A zero interval throws ArithmeticException.
            int numberOfSamples = 1 +  (int)(getDuration().getUs() / getInterval().getUs());
            Interface.setNumberOfSamples(numberOfSamples);
            Interface.setDataMode(EasySense.DataModeType.kContinuous, numberOfSamples );
            Interface.setIntervalInMicroSeconds(getInterval().getUs());

            if (mStartOnCondition) {
                Interface.setTriggerCondition(mStartCondition);
                Interface.setTriggerLevel(mStartConditionValue);
                // The stored sensor index is converted to its channel through Interface.
                Interface.setTriggerChannel(Interface.getChannelNumberForSensor(mStartConditionSensorIndex));
                Interface.setTriggerSourceType(Logger.TriggerSourceType.triggerAnalogue);

            } else {
                Interface.setTriggerSourceType(Logger.TriggerSourceType.triggerNone);
            }
        }
    }

    static protected void prepareToSnaphot() {
        if( Interface.getProgramMode() == EasySense.ProgramMode.kSnapshotMode) {
            // Ten samples, unless an overlay needs this run to match the existing data's count.
            int samples = 10;

            if (EasySense.isOverlayOn() && Interface.getMaxActualNumberOfSamples() > 0) {
                samples = Interface.getMaxActualNumberOfSamples();
                Interface.setNumberOfSamples(samples);
            } else {
                Interface.setNumberOfSnapshotSamples(false);
            }
            Interface.setDataMode(EasySense.DataModeType.kTimestamp, samples);
            EasySense.PlotType.set(EasySense.PlotType.plotBar);
            xAxisScale.setXaxisScale(xAxisScale.xReading);
        }
    }

    static protected void prepareToEasyLog() {
        if( Interface.getProgramMode() == EasySense.ProgramMode.kEasylogMode ) {

            // 1001 samples span 1000 intervals.
            int samples = 1001;
            TimeSpan interval;

            // If there are saved parameters to be used then just use them
            if ( EasySense.isOverlayOn() && Interface.getMaxActualNumberOfSamples() > 0  ) {
                interval = Interface.getLogInterval().getTimeSpanCopy();
                samples = Interface.getMaxActualNumberOfSamples();
            }
            // Otherwise calculate from the initial sampling interval.
            else {
                interval = TimeSpan.newEasylogStartInterval();
            }

            TS tsInterval = new TS( TimeSpan.Units.us, interval.getUs() );
            // The duration covers samples - 1 intervals. Example: a 1000 us interval with 1001
            // samples gives 1,000,000 us.
            long durationUs = interval.getUs() * (samples - 1);
            TS duration = new TS( TimeSpan.Units.us, durationUs );

            Interface.setLogDuration(duration);
            Interface.setLogInterval(tsInterval);
            Interface.setNumberOfSamples(samples);
            Interface.setDataMode(EasySense.DataModeType.kContinuous, samples );
            Interface.setIntervalInMicroSeconds(interval.getUs());
        }

    }

    static protected void prepareTiming() {
        if( Interface.getProgramMode() == EasySense.ProgramMode.kTimingMode) {

            // Clear this counter prior to doing a new experiment
            Interface.setNumberOfSamplesTaken(0L);

            EasySense.PlotType.set(EasySense.PlotType.plotBar);
            xAxisScale.setXaxisScale(xAxisScale.xReading);
            Interface.setNumberOfSnapshotSamples(false);

            Timing.TimingExperimentType t = Interface.getTimingExperimentType();

            // setupForExperiment runs only when a timing experiment type is set.
            if (t != null) {
                Timing.setupForExperiment(t);
            }

            // Timing runs use a 1 us interval, a fixed 100 ms duration and whatever maximum sample
            // count Interface reports.
            Interface.setIntervalInMicroSeconds(1);
            Interface.setLogIntervalFromIntervalInMicroSeconds();
            Interface.setLogDuration(new TS( TimeSpan.Units.ms,  100) );
            Interface.setDataMode(EasySense.DataModeType.kTimestamp, Interface.getMaxActualNumberOfSamples());

        }
    }

    static public void prepareToRecord() {

        // Each sensor's choice switches the channel mapped to that sensor. This happens before the
        // selected channel is set and before any mode setup runs.
        for( int i = 0; i < RecordingDetails.getNumberOfSensors(); i++ ) {
            Interface.setChannelOn(Interface.getChannelNumberForSensor(i), RecordingDetails.isSensorOn(i));
        }

        Interface.setSelectedChannel();

        prepareManualLog();
        prepareToEasyLog();
        prepareToSnaphot();
        prepareTiming();

        // Colours and the redraw come after the mode setup, which can change the plot type and the
        // x-axis scale.
        Interface.updateChannelColors();
        Interface.redraw();
    }



}
