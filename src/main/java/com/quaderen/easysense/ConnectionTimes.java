/*
 * Times each connection attempt and keeps the results in static fields shared by every caller: a
 * list of per-attempt events plus a running minimum, maximum, total and count. Callers bracket an
 * attempt with startConnection and then stopConnection, and reset wipes both the history and the
 * statistics. showGraph replays the stored events into the Interface as a two-channel snapshot
 * graph and saves it. getInstance supplies the outer object that each inner ConnectionEvent needs.
 */
package com.quaderen.easysense;

import java.util.ArrayList;

class ConnectionTimes {

    /**
     * Starts at 100000 ms so the first real duration replaces it; if every attempt takes longer
     * than that, this value is what getMinTime reports.
     */
    static long mMinMs = 100000L;
    static long mMaxMs = 0L;
    static long mTotalMs = 0L;
    static int mConnections = 0;
    static ArrayList<ConnectionEvent> mTimes = new ArrayList<>();
    static ConnectionTimes mThis = null;
    public static ConnectionTimes getInstance()
    {
        if (mThis == null)
            mThis = new ConnectionTimes();
        return mThis;
    }

    public static void reset()
    {
        mTimes.clear();
        mMaxMs = 0L;
        mMinMs = 100000L;
        mTotalMs = 0L;
        mConnections = 0;
    }

    static long mStart;
    protected static long timeInMs()
    {
        return System.currentTimeMillis();
    }

    public static void startConnection()
    {
        mStart = timeInMs();
    }
    /**
     * The duration runs from the most recent startConnection. Without one, mStart keeps its
     * default of 0 and the duration becomes the whole current clock value.
     */
    public static void stopConnection(int numberSensors)
    {
        long stop = timeInMs();
        long duration =  stop - mStart;
        mTimes.add(getInstance().new ConnectionEvent(mStart, duration, numberSensors));
        mMinMs = Math.min(mMinMs, duration);
        mMaxMs = Math.max(mMaxMs, duration);
        mTotalMs += duration;
        mConnections ++;
    }

    public static long getMinTime()
    {
        return mMinMs;
    }
    public static long getMaxTime()
    {
        return mMaxMs;
    }
    /**
     * Uses integer division, so a 250 ms total over 3 connections gives 83. With no connections it
     * returns 0 rather than dividing by zero.
     */
    public static long getAvgTime()
    {
        long avg = 0L;
        if (mConnections != 0)
            avg = mTotalMs / mConnections;
        return avg;
    }
    /**
     * Replaces whatever the Interface currently shows. The time channel's range is scaled to the
     * largest duration and the sensor channel is fixed at 0 to 8. The sample count is set before
     * the loop so each indexed sample has a slot.
     */
    public static void showGraph()
    {
        Interface.reset();
        Interface.clearAllChannels();
        Interface.setProgramMode(EasySense.ProgramMode.kSnapshotMode);
        Interface.preLogHousekeeping();
        ChannelInfo time = new ChannelInfo(0, "Connection Time");
        time.initWithSensorId(0,0,"Connection Time", "ms", 0.0f, (float)getMaxTime(),0,0.0f,0.0f,0,null,false, false, Interface.getColorForNextSensor());
        Interface.addChannel(time);

        ChannelInfo sensors = new ChannelInfo(1, "Sensors");
        sensors.initWithSensorId(0,0,"Sensors", "n", 0.0f, 8.0f,0,0.0f,0.0f,0,null,false, false, Interface.getColorForNextSensor());
        Interface.addChannel(sensors);

        Interface.setNumberOfSamples(mTimes.size());

        for (int i =0; i < mTimes.size(); i++)
        {
            ConnectionEvent ce = mTimes.get(i);
            Interface.addTimestamp(ce.getTime());
            time. processDataSample(i, ce.getDuration(), xAxisScale.isTimestamp() );
            sensors.processDataSample(i, ce.getNumberSensors(), xAxisScale.isTimestamp() );
        }

        Interface.postLogHousekeeping();
        Interface.redraw();

        Interface.setSelectedPoint(1);
        Interface.setSelectedChannel();
        Interface.reposition();

        SslFile.saveFile();
    }

    protected class ConnectionEvent
    {
        long mTime;
        long mDuration;
        int mNumberSensors;

        public ConnectionEvent( long time, long duration, int sensors)
        {
            mTime = time;
            mDuration = duration;
            mNumberSensors = sensors;
        }

        public TimeSpan getTime()
        {
            return new TimeSpan(TimeSpan.Units.ms, mTime);
        }
        public long getDuration()
        {
            return mDuration;
        }

        public int getNumberSensors()
        {
            return mNumberSensors;
        }
    }

}
