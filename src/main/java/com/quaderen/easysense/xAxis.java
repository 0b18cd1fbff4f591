/*
 * Computes x-axis layout for elapsed-time graphs. It picks a tick interval from a 1, 2, 5 ladder
 * so that the tick count fits the label width. It rounds the display duration up to a whole number
 * of ticks and builds labels placed by percentage. The display state lives in static fields shared
 * by every instance and subclass, so setting it through one scale's worker changes what the others
 * read. getXTickIntervalAndSetDisplayDuration must run before getXaxisLabels, which needs a
 * non-zero tick interval; getXaxisLabels calls the overridable getFormattedTime once per tick.
 */
package com.quaderen.easysense;

import java.util.ArrayList;

public class xAxis {

	/**
	 * When this is null, getDisplayDuration falls back to the log duration.
	 */
	static TimeSpan mDisplayDuration = null;
	static TimeSpan mTickInterval = null;
	static TimeSpan.Units mLargestDisplayUnits = TimeSpan.Units.d;
	static TimeSpan.Units mSmallestDisplayUnits = TimeSpan.Units.us;
	/**
	 * Time scales store microseconds here; xAxisReading stores reading counts in the same two
	 * fields.
	 */
	static long mMaxX=0;
	static long mIntervalInX=0;

	/**
	 * Returns a new object on each call, but every instance reads the same static display state.
	 */
	public static xAxis getInstance() {
		return new xAxis();
	}

	public static TimeSpan getDisplayDuration() {
		TimeSpan d;
		if (mDisplayDuration!=null) {
			// Returns a copy so that callers can change it without altering the shared duration.
			d = mDisplayDuration.getTimeSpanCopy();
		} else {
			d = Interface.getLogDuration().getTimeSpanCopy();
		}

		return d;

	}

	/**
	 * The duration is copied before optimiseUnits, but the tick interval is kept by reference, so
	 * the caller's object is re-unitised. mMaxX and mIntervalInX are taken from the arguments in
	 * microseconds.
	 */
	public void setDisplayParameters(TimeSpan duration, TimeSpan tickInterval) {
		mDisplayDuration = duration.getTimeSpanCopy();
		mDisplayDuration.optimiseUnits();
		mTickInterval = tickInterval;
		mTickInterval.optimiseUnits();
		mMaxX = duration.getUs();
		mIntervalInX = tickInterval.getUs();
	}

	public long getMaxX() {
		return mMaxX;
	}

	public long getXcoordinateForPosition(int position) {
		return Interface.getTimestampInUs(position);
	}

	public long getIntervalX() {
		return mIntervalInX;
	}

	public GraphLabel [] getXaxisLabels(TimeSpan duration, TimeSpan.Units tickUnits, TimeSpan interval, TimeSpan startLogTime) {
		GraphLabel [] labels;
		ArrayList<GraphLabel> divisionList = new ArrayList<GraphLabel>();

		// Returns null when the duration is zero or the tick interval is unset or zero.
		if (duration.getUs()==0) {
			labels = null;
		} else {

			if (mTickInterval == null || mTickInterval.getUs()==0) {
				// Hasn't been set, so can't populate the axis labels
				labels = null;
			} else {
				EasySense.xaxisMessage("Duration "+duration.getTimeAndUnits()+" interval "+mTickInterval.getTimeAndUnits());


				// Ticks start at zero and step by mTickInterval while the duration is at least t.
				// For example, a duration of 10 s with a 2 s interval gives six labels at 0, 20,
				// 40, 60, 80 and 100 percent.
				TimeSpan t = new TimeSpan( mTickInterval.getUnits(),0 );
				TimeSpan.Units xTickUnits = tickUnits;
				while (duration.greaterThanOrEqualTo(t)) {
					// The product is taken in long and the division in float: 2 000 000 us * 100 /
					// 10 000 000 us = 20.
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

	// Return the duration increased if necessary to be a multiple of the tick interval
	public int getNiceDuration(int duration, int tickInterval) {
		int d = duration;
		if (d % tickInterval != 0) {
			// For example, 23 with a tick of 5 gives (4 + 1) * 5 = 25. tickInterval must be
			// non-zero or the modulo throws ArithmeticException.
			d = ((d/tickInterval) + 1) * tickInterval;
		}
		return d;
	}

	public int getNumberOfTicks(int duration, int tickInterval) {
		int d = getNiceDuration(duration, tickInterval);
		// For example, 23 with a tick of 5 rounds to 25 and gives 5 ticks.
		return d/tickInterval;
	}

	public int calculateMaxTicksForLabel(String label) {
		int max_ticks = 10;  // the result
		if (label != null) {
			if (label.length()>0) {
				// Calculate number of ticks from the label text size.
				int labelSize = ViewHelper.measureTextWidth(label, ViewHelper.getMediumTextSize());
				int displayWidth = ViewHelper.getWidth();
				// Allows one and a half label widths per tick, clamped to between 4 and 10. A
				// width of 800 with 50-wide labels gives 10; with 200-wide labels it gives 2,
				// which is raised to 4. A null or empty label keeps 10.
				max_ticks = (int)(displayWidth / (labelSize * 1.5));
				if (max_ticks < 4) {
					max_ticks = 4;
				}
				if (max_ticks > 10) {
					max_ticks = 10;
				}
			}
		}
		return max_ticks;
	}

	public void getXTickIntervalAndSetDisplayDuration( TimeSpan logDuration ) {
		final int[] tickLadder = { 1, 2, 5 };
		int max_ticks = 10;
		TimeSpan.Units xTickUnits = logDuration.getXTickUnits();

		int duration = logDuration.getDisplayDurationForUnits(xTickUnits);

		if (xAxisScale.getXaxisScale() == xAxisScale.xReading) {
			// The ladder covers samples minus one, and its length and tick interval are converted
			// to microseconds by multiplying by the log interval.
			TickLadder ladder = new TickLadder((int) (Interface.getNumberOfSamples()-1));
			ladder.calculate(max_ticks);
			long max_reading = ladder.getLadderLength();
			long logIntervalUs = Interface.getLogInterval().getUs();
			long durationUs = max_reading * logIntervalUs;
			mDisplayDuration = new TimeSpan(TimeSpan.Units.us, durationUs);
			mDisplayDuration.optimiseUnits();

			int tick_interval = ladder.getTickInterval();
			TimeSpan tickSpan = new TimeSpan(TimeSpan.Units.us, tick_interval * logIntervalUs );
			setDisplayParameters(mDisplayDuration, tickSpan);
			setDisplayUnits();

		} else {

			// Formats the whole log duration as the longest label and uses it to limit the tick
			// count.
			String formatted = getFormattedTime(logDuration, logDuration.getXTickUnits(), logDuration, Interface.getLogInterval(), Interface.getStartTimeSpan());
			//Override the max ticks for this scale, according to the longest label.
			Zones.logX.message("Last label " + formatted);
			max_ticks = calculateMaxTicksForLabel(formatted);

			int j=1;  // j is used to multiply b 1, 2 and 5.
			int i=0;  // i is the index to tickLadder to get 1, 2 or 5.
			// A zero or negative duration leaves the display parameters unchanged.
			if (duration > 0) {
				for (;;) {
					// This is the big loop to work out the tick interval for linear x axis labelling
					int tickResolution = tickLadder[i] * j; // 1, 10, 100, 2, 20, 200...
					int ticks = getNumberOfTicks(duration, tickResolution);
					// The first resolution giving fewer than max_ticks ticks wins. For a duration
					// of 23 with a limit of 10: 1 gives 23 ticks, 2 gives 12 and 5 gives 5, so the
					// display becomes 25 with an interval of 5.
					if (ticks < max_ticks) {
						int interval = tickResolution;
						duration = getNiceDuration(duration, tickResolution);

						setDisplayParameters( new TimeSpan(xTickUnits, duration), new TimeSpan(xTickUnits, interval) );
						setDisplayUnits();
						EasySense.xaxisMessage("Display duration "+duration+xTickUnits.getUnits());
						break;
					}
					// The resolutions therefore run 1, 2, 5, 10, 20, 50, 100 and so on.
					i++;
					if (i == tickLadder.length) {
						i=0;
						j *= 10;
					}
				}
			}
		}
	}

	public void setDisplayUnits() {
		// The largest units come from the display duration's tick units and the smallest from the
		// log interval's units. Together they bound getFormattedTimeForCurrentScale.
		mDisplayDuration.optimiseUnits();
		mLargestDisplayUnits = mDisplayDuration.getXTickUnits();
		TimeSpan interval = Interface.getLogInterval();
		interval.optimiseUnits();
		mSmallestDisplayUnits = interval.getUnits();
	}

	public String getFormattedTimeForCurrentScale(long position) {
		return Interface.getformattedTimeAtPosition(position, mLargestDisplayUnits, mSmallestDisplayUnits);
	}

	public float getIntervalInCurrentScale() {
		TimeSpan.Units axisUnits = getDisplayDuration().getXTickUnits();
		// Expresses the log interval in the tick units of the current display duration.
		return (float) Interface.getLogInterval().getAs(axisUnits);
	}

	/**
	 * Divides out each unit from u downward, stopping above index 0 or once the remainder is zero.
	 * The quotients are joined with colons, e.g. 90 s in minutes gives "1:30". Zero time gives "0".
	 */
	public String getFormattedTime(TimeSpan t, TimeSpan.Units u, TimeSpan duration, TimeSpan interval, TimeSpan logStart) {
		String s = new String();
		long value = t.getUs();

		TimeSpan.Units [] units = TimeSpan.Units.values();

		if (value == 0) {
			s = "0";
		} else {
			// u.getInt() indexes TimeSpan.Units.values(), and the none unit is skipped. Any
			// remainder smaller than the unit at index 1 is dropped.
			for (int i=u.getInt(); i>0 && value!=0; i--) {
				if (units[i] != TimeSpan.Units.none ) {
					long conversionFactor = units[i].getConversionFactor();

					if (s.length()==0) {
						// No h, or min or .. yet
						s = Integer.toString((int) (value/conversionFactor));
					} else {
						// Only the first part is unpadded; later parts use each unit's own format
						// string.
						s = s + ":" + String.format(units[i].getFormat(), (int) (value/conversionFactor));
					}

					value = (value % conversionFactor);

				}
			}
		}
		return s;
	}

}
