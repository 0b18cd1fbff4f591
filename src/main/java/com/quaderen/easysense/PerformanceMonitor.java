/*
 * Keeps timing records for the most recent recordings, one LogPerformance each, in static state
 * with no locking. startLog opens a new record and makes it current. The sample and draw calls
 * feed only the current record until stopLog clears it. The getters read any kept record by index,
 * 0 being the oldest.
 */
package com.quaderen.easysense;

import java.util.ArrayList;

public class PerformanceMonitor {

	static ArrayList<LogPerformance> mLogs = new ArrayList<LogPerformance>();
	static LogPerformance mCurrentLog = null;
	/**
	 * Holds the last value given to dataBlock; it is copied into each record when startLog creates
	 * it, so a later call affects only the next record.
	 */
	static long saveDataBlock = 0;
	
	PerformanceMonitor ()
	{
		// Construct class.
	}
	
	public static void startLog()
	{
		mCurrentLog = new LogPerformance();
		
		// Remove oldest log when too many.
		if (mLogs.size() > 9)
		{
			// With ten records already kept, the oldest at index 0 is dropped before the add, so
			// the list never holds more than ten.
			mLogs.remove(0);
		}
		mLogs.add(mCurrentLog);
		mCurrentLog.dataBlockTime(saveDataBlock);
	}
	
	public static void stopLog()
	{
		mCurrentLog = null;
	}
	
	public static void sample()
	{
		if (mCurrentLog != null)
			mCurrentLog.sample();
	}
	
	public static int getCount()
	{
		return mLogs.size();
	}
	
	public static long getMin(int log)
	{
		// An index outside the kept records throws from ArrayList.get; every getter below reads
		// the same way.
		LogPerformance l = mLogs.get(log);
		long answer = 0;
		if (l != null)
			answer = l.getMsMinIntersample();
		return answer;
	}
	
	public static long getMax(int log)
	{
		LogPerformance l = mLogs.get(log);
		long answer = 0;
		if (l != null)
			answer = l.getMsMaxIntersample();
		return answer;
	}
	
	public static long getAvg(int log)
	{
		LogPerformance l = mLogs.get(log);
		long answer = 0;
		if (l != null)
			answer = l.getMsAvgIntersample();
		return answer;
	}
	
	public static long getSamples(int log)
	{
		LogPerformance l = mLogs.get(log);
		long answer = 0;
		if (l != null)
			answer = l.getNumberOfSamples();
		return answer;
	}
	
	public static void drawTime(long drawTime)
	{
		if (mCurrentLog != null)
			mCurrentLog.drawTime(drawTime);
	}
	
	public static void drawNewSamples()
	{
		if (mCurrentLog != null)
			mCurrentLog.drawNewSamples();
	}
	
	public static long getDrawTime(int log)
	{
		LogPerformance l = mLogs.get(log);
		long answer = 0;
		if (l != null)
			answer = l.getDrawTime();
		return answer;
	}
	
	public static long getDrawCount(int log)
	{
		LogPerformance l = mLogs.get(log);
		long answer = 0;
		if (l != null)
			answer = l.getDrawCount();
		return answer;
	}
	
	public static long getDrawNewSamplesCount(int log)
	{
		LogPerformance l = mLogs.get(log);
		long answer = 0;
		if (l != null)
			answer = l.getNumberDrawNewSamples();
		return answer;
	}
	
	public static long getDataBlockTime(int log)
	{
		LogPerformance l = mLogs.get(log);
		long answer = 0;
		if (l != null)
			answer = l.getDataBlockTime();
		return answer;
	}
	
	public static void dataBlock(long ms)
	{
		saveDataBlock = ms;
	}
}
