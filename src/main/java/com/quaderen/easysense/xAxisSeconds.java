package com.quaderen.easysense;

import java.util.ArrayList;

/**
 * Scale showing elapsed time in seconds.
 */
public class xAxisSeconds extends xAxis {

	public static xAxis getInstance() {
		return new xAxisSeconds();
	}

	@Override
	public GraphLabel [] getXaxisLabels(TimeSpan duration, TimeSpan.Units tickUnits, TimeSpan interval, TimeSpan startLogTime) {
		TimeSpan tickInterval = mTickInterval;
		GraphLabel [] labels;
		ArrayList<GraphLabel> divisionList = new ArrayList<GraphLabel>();

		if (duration.getUs()==0) {
			labels = null;
		} else {

			if (tickInterval.getUs()==0) {
				// Hasn't been set, so can't populate the axis labels
				labels = null;
			} else {
				EasySense.xaxisMessage("Duration "+duration.getTimeAndUnits()+" interval "+tickInterval.getTimeAndUnits());

				TimeSpan t = new TimeSpan( tickInterval.getUnits(),0 );
				TimeSpan.Units xTickUnits = tickUnits;
				while (duration.greaterThanOrEqualTo(t)) {
					float percent = t.getUs()*100;
					percent /= duration.getUs();

					TimeSpan temp = startLogTime.getTimeSpanCopy();
					temp.addTimeSpan(t);
					String formatted = getFormattedTime(t, xTickUnits, duration, interval, startLogTime);
					if (duration.greaterThanOrEqualTo(t)) {
						divisionList.add(new GraphLabel(formatted, percent));
					}
					t.addTimeSpan(tickInterval);
				}

				GraphLabel [] array = new GraphLabel[divisionList.size()];
				labels = divisionList.toArray(array);
			}
		}
		return labels;
	}

	@Override
	public String getFormattedTimeForCurrentScale(long position) {
		return Interface.getformattedTimeInSecondsAtPosition((int) position);
	}

	@Override
	public float getIntervalInCurrentScale() {
		return (float) Interface.getLogInterval().getAs(TimeSpan.Units.s);
	}

	/**
	 * Whole seconds, truncated. Example: 2,700,000 us gives "2".
	 */
	@Override
	public String getFormattedTime(TimeSpan t, TimeSpan.Units u, TimeSpan duration, TimeSpan interval, TimeSpan logStart) {
		long conversionFactor = TimeSpan.Units.s.getConversionFactor();
		return Integer.toString( (int)(t.getUs()/conversionFactor));
	}


}
