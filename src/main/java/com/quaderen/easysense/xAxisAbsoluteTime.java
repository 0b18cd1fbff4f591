/*
 * Labels the axis with clock time: each tick offset is added to the log start time instead of
 * showing the elapsed offset. Tick spacing and display duration come from the static state shared
 * with xAxis. The base getXTickIntervalAndSetDisplayDuration must therefore have set mTickInterval
 * before labels are built.
 */
package com.quaderen.easysense;

import java.util.ArrayList;

public class xAxisAbsoluteTime extends xAxis {

	public static xAxis getInstance() {
		return new xAxisAbsoluteTime();
	}

	@Override
	public GraphLabel [] getXaxisLabels(TimeSpan duration, TimeSpan.Units tickUnits, TimeSpan interval, TimeSpan startLogTime) {
		GraphLabel [] labels;
		ArrayList<GraphLabel> divisionList = new ArrayList<GraphLabel>();

		if (duration.getUs()==0) {
			labels = null;
		} else {

			// mTickInterval must be non-null here, because there is no null check as in the base
			// class.
			if (mTickInterval.getUs()==0) {
				// Hasn't been set, so can't populate the axis labels
				labels = null;
			} else {
				EasySense.xaxisMessage("Duration "+duration.getTimeAndUnits()+" interval "+mTickInterval.getTimeAndUnits());

				TimeSpan t = new TimeSpan( mTickInterval.getUnits(),0 );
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
					t.addTimeSpan(mTickInterval);
				}

				GraphLabel [] array = new GraphLabel[divisionList.size()];
				labels = divisionList.toArray(array);
			}
		}
		return labels;
	}

	@Override
	public void setDisplayUnits() {
		// The largest units are fixed at days so that a date part can appear. The smallest come
		// from the log interval without optimising it.
		mLargestDisplayUnits = TimeSpan.Units.d;
		mSmallestDisplayUnits = Interface.getLogInterval().getUnits();
	}

	@Override
	public String getFormattedTimeForCurrentScale(long position) {
		// The position is truncated to int before lookup.
		return Interface.getformattedAbsoluteTimeAtPosition((int)position, mLargestDisplayUnits, mSmallestDisplayUnits);
	}

	@Override
	public String getFormattedTime(TimeSpan time, TimeSpan.Units u, TimeSpan duration, TimeSpan interval, TimeSpan logStart) {
		// The offset is rebuilt in microseconds and optimised, then logStart is added to give the
		// absolute time.
		TimeSpan t = new TimeSpan(TimeSpan.Units.us, time.getUs());
		t.optimiseUnits();
		t.addTimeSpan(logStart);


		// Unlike the normal xAxis, here we display the time from day start, rather than a simple offset.
		TimeSpan.Units smallestUnits = duration.getXTickUnits();
		TimeSpan.Units largestUnits = TimeSpan.Units.d;   // forced to show date
		// An absolute time under one day is formatted from hours down; otherwise it starts at
		// days.
		if (t.getAs(TimeSpan.Units.d) < 1) {
			largestUnits = TimeSpan.Units.h;  // under a day, so start at hours
		}
		return t.getFormattedInUnits(largestUnits, smallestUnits);
	}

}
