/*
 * Labels the axis with reading numbers instead of times. mMaxX and mIntervalInX hold reading
 * counts, and mDisplayDuration is cleared so getDisplayDuration falls back to the log duration.
 * getXTickIntervalAndSetDisplayDuration chooses a sample count, runs TickLadder on it and stores
 * the ladder length and tick interval. getXaxisLabels then steps from 0 to that length.
 */
package com.quaderen.easysense;

import java.util.ArrayList;

public class xAxisReading extends xAxis {

	public static xAxis getInstance() {
		return new xAxisReading();
	}

	@Override
	public GraphLabel [] getXaxisLabels(TimeSpan duration, TimeSpan.Units tickUnits, TimeSpan interval, TimeSpan startLogTime) {
		GraphLabel [] labels;
		ArrayList<GraphLabel> divisionList = new ArrayList<GraphLabel>();

		EasySense.xaxisMessage("Duration "+duration.getTimeAndUnits()+" interval "+mTickInterval.getTimeAndUnits());

		// getIntervalX() must be positive, or x never advances.
		for (long x=0; x<= getMaxX(); x += getIntervalX()) {
			double percent = x*100;
			percent /= getMaxX();

			// x - 1 is passed because getFormattedTimeForCurrentScale adds 1 back, so the tick at
			// 5 reads "5".
			String formatted = getFormattedTimeForCurrentScale(x-1);

			divisionList.add(new GraphLabel(formatted, (float)percent));
		}

		GraphLabel [] array = new GraphLabel[divisionList.size()];
		labels = divisionList.toArray(array);
		return labels;
	}

	@Override
	public long getXcoordinateForPosition(int position) {
		// Positions are 0-based indices, while readings are numbered from 1.
		return position+1;
	}

	@Override
	public void getXTickIntervalAndSetDisplayDuration( TimeSpan logDuration ) {

		int max_ticks = 10;
		logDuration.getXTickUnits();
		int actualSamples = Interface.getMaxActualNumberOfSamples();
		int setSamples = (int)Interface.getNumberOfSamples();
		long samples;
		// For example, with 100 set samples and 40 actual ones, recording gives 101 and stopped
		// gives 41. A larger actual count always wins; no actual samples falls back to the set
		// count, and zero falls back to 10.
		if (EasySense.getRecordStatus().equals(EasySense.RecordingStatus.rRecording)) {
			samples = setSamples+1;
		} else {
			samples = actualSamples+1;
		}
		if (actualSamples > samples) {
			samples = actualSamples+1;
		}
		if (actualSamples==0) {
			samples = setSamples;
		}
		if (samples==0) {
			samples = 10;
		}

		TickLadder ladder = new TickLadder((int) samples);
		ladder.calculate(max_ticks);
		long max_reading = ladder.getLadderLength();

		setDisplayDuration(max_reading, ladder.getTickInterval());
	}

	public void setDisplayDuration(long maxReading, int tickInterval) {
		mDisplayDuration = null;
		mMaxX = maxReading;
		mIntervalInX = tickInterval;
	}

	@Override
	public String getFormattedTimeForCurrentScale(long position) {
		return Integer.toString( ((int)position+1) );
	}

	@Override
	public float getIntervalInCurrentScale() {
		return 1;
	}

	@Override
	public String getFormattedTime(TimeSpan t, TimeSpan.Units u, TimeSpan duration, TimeSpan interval, TimeSpan logStart) {
		int reading = 0;
		if (t.getUs()!=0) {
			// The reading is the offset divided by the log interval, so 3 s at 0.5 s gives 6.
			reading = (int)(t.getUs()/interval.getUs());
		}
		return Integer.toString(reading);
	}

}
