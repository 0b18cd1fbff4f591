package com.quaderen.easysense;

/**
 * Scale showing elapsed time in seconds. The base class's axis labels use this class's
 * getFormattedTime.
 */
public class xAxisSeconds extends xAxis {

	public static xAxis getInstance() {
		return new xAxisSeconds();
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
