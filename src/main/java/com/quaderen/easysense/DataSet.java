/*
 * Holds one recorded data set: sample count, sample interval, start time, data type, per-channel
 * information, timestamps and, for timing experiments, raw samples and variables. Setters fill it
 * in piece by piece. copyToInterface then pushes everything into the global Interface state. It
 * takes the timing path when a timing experiment is set and the continuous-logging path otherwise.
 */
package com.quaderen.easysense;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class DataSet {
    int mNumberOfSamples = 0;
    long mIntervalInMicroseconds = 0;
    Calendar mLogStartTime = null;
    Logger.DataType mDataType =  Logger.DataType.kDataTypeContinuous;
    int mChannelsToLog = 0;
    int mNumberOfChannels = 0;
    ArrayList<ChannelInfo> mChannelInformation = new ArrayList<>();

    TimeSpan mTimestamps[] = null;

    HashMap<Interface.InterfaceData, Object> mTimingVariables = null;
    Timing.TimingExperimentType mTimingExperiment = null;
    ArrayList<Interface.TimingRawSample> mTimingRawData = null;


    public void setNumberOfSamples(int s)
    {
        mNumberOfSamples = s;
    }
    public int getNumberOfSamples()
    {
        return mNumberOfSamples;
    }

    public void setIntervalInMicroseconds(long t)
    {
        mIntervalInMicroseconds = t;
    }
    public long getIntervalInMicroseconds()
    {
        return mIntervalInMicroseconds;
    }
    public void setLogStartTime(Calendar c)
    {
        mLogStartTime = c;
    }

    public Calendar getLogStartTime()
    {
        return mLogStartTime;
    }

    public void setDataType(Logger.DataType dataType)
    {
        mDataType = dataType;
    }

    public Logger.DataType getDataType()
    {
        return mDataType;
    }

    public void setChannelsToLog(int toLog)
    {
        mChannelsToLog = toLog;
    }

    public int getChannelsToLog()
    {
        return mChannelsToLog;
    }


    public void setNumberOfChannels(int numberChannels)
    {
        mNumberOfChannels = numberChannels;
    }

    public int getNumberOfChannels()
    {
        return mNumberOfChannels;
    }


    /**
     * Counts the ChannelInfo objects actually added, which can differ from the value given to
     * setNumberOfChannels.
     */
    public int getActualNumberOfChannels() {return mChannelInformation.size(); }

    public void addChannelInfo (ChannelInfo c)
    {
        mChannelInformation.add(c);
    }



    /**
     * Linear search that returns the first channel with a matching number, or null when none
     * matches.
     */
    ChannelInfo findChannel(int channel)
    {
        ChannelInfo c;
        ChannelInfo result = null;
        for (Iterator<ChannelInfo> iter = mChannelInformation.iterator(); iter.hasNext(); )
        {
            c = iter.next();
            if (c.getChannelNumber() == channel)
            {
                result = c;
                break;
            }
        }
        return result;

    }
    public void setTimestamps(TimeSpan timestamps[])
    {
        mTimestamps = timestamps;
    }
    public TimeSpan[] getTimestamps()
    {
          return mTimestamps;
    }


        /**
         * Samples for an unknown channel are dropped. The hex message is sent for the first block
         * whether or not the channel exists.
         */
        public void addSamples(int channel, int sample, int numberOfSamples, int data[])
    {
        ChannelInfo c = findChannel(channel);
        if (sample == 0 && numberOfSamples > 0)
        {
            EasySense.triggerMessage(String.format("First sample %x", data[0]));

        }
        if (c != null)
            c.calibrateAndAddSamples(data, numberOfSamples, Interface.isTimestamp());
    }

    /**
     * Builds evenly spaced times from zero. An interval of 500000 us with 3 samples gives 0, 0.5 s
     * and 1 s. Each entry copies t before t is advanced.
     */
    public TimeSpan[] getDatasetContinuousTimestamps()
    {
        TimeSpan interval = new TimeSpan(TimeSpan.Units.us, getIntervalInMicroseconds());
        int numberSamples = getNumberOfSamples();
        TimeSpan t = new TimeSpan(TimeSpan.Units.us, 0L);
        TimeSpan result[] = new TimeSpan[numberSamples];
        for (int i=0; i< numberSamples; i++)
        {
            result[i] = t.getTimeSpanCopy();
            t.addTimeSpan(interval);
        }

        return  result;
    }

    public void setTimingVariables( HashMap<Interface.InterfaceData, Object> v)
    {
        mTimingVariables = v;
    }
    public void setTimingExperiment (Timing.TimingExperimentType t)
    {
        mTimingExperiment = t;
    }

    public void setTimingRawSamples (ArrayList<Interface.TimingRawSample> raw)
    {
        mTimingRawData = raw;
    }


    /**
     * Channels are cleared and the raw data, experiment type and variables are all set before the
     * recalculation, which works from them.
     */
    protected void copyTimingToInterface()
    {
        Interface.clearAllChannels();
        Interface.setTimingRawData(mTimingRawData);
        Interface.setTimingExperimentType(mTimingExperiment);
        TimingVariableList.setVariables(mTimingVariables);
        TimingVariableList.copyToInterface();
        Timing.recalculateForNewExperimentType(xAxisScale.isTimestamp());

    }

    /**
     * When keepChannels is false, the channels and timestamps are replaced and each stored channel
     * goes to slot i after the first live channel. When it is true, existing timestamps stay and
     * each channel goes to its own channel number. The log duration is interval times (samples -
     * 1): 100 samples at 10000 us give 990000 us.
     */
    public void copyToInterface(boolean keepChannels) {
        Interface.resetGraphTitle();
        Interface.setProgramMode(this.getDataType().getProgramMode());

        if (mTimingExperiment != null)
            copyTimingToInterface();
        else {

            Interface.setIntervalInMicroSeconds(getIntervalInMicroseconds());
            Interface.setLogIntervalFromIntervalInMicroSeconds();
            Interface.setNumberOfSamples(Interface.getMaxActualNumberOfSamples());
            TS d = new TS(TimeSpan.Units.us, getIntervalInMicroseconds() * (getNumberOfSamples() - 1));
            d.optimiseUnits();
            Interface.setLogDuration(d);
            if (!keepChannels) {
                Interface.clearAllChannels();
                Interface.addTimestamps(getTimestamps());
            }

            for (int i = 0; i < mChannelInformation.size(); i++) {
                ChannelInfo c = mChannelInformation.get(i);
                int channel = i;
                if (keepChannels)
                    channel = c.getChannelNumber();
                Interface.setChannel(Interface.getFirstLiveChannel() + channel, c);
            }
        }

        // Set again after the channels are loaded, since the maximum actual sample count depends
        // on the channels now in place.
        Interface.setNumberOfSamples(Interface.getMaxActualNumberOfSamples());
        Interface.updateChannelColors();
    }
}
