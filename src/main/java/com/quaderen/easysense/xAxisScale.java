/*
 * Lists the selectable x-axis scales. Each pairs a number, a display label, an SSL string and a
 * worker xAxis created when the enum initialises. The current scale is held in a static field, and
 * the static methods forward to its worker, so setXaxisScale changes which subclass formats labels
 * and chooses ticks. Switching also makes Interface recalculate paths for time-based or
 * reading-based x values.
 */
package com.quaderen.easysense;

public enum xAxisScale {

	// Pattern of these objects is
	// Int, label, SSL string, worker
	xTime(0, "Time", "Time", com.quaderen.easysense.xAxis.getInstance() ),
	xAbsoluteTime(1, "Absolute Time", "Absolute", com.quaderen.easysense.xAxisAbsoluteTime.getInstance() ),
	xSeconds(2, "Seconds", "Seconds", com.quaderen.easysense.xAxisSeconds.getInstance() ),

	xReading(3, "Reading Number", "Reading", com.quaderen.easysense.xAxisReading.getInstance() );

	/**
	 * The current scale is shared across the program and starts at xTime.
	 */
	static xAxisScale mXaxisScale = xTime;
	int mScale = 0;
	String mMessage = null;
	String mSslString = null;
	xAxis mClass;

	xAxisScale(int scale, String message, String sslString, xAxis worker) {
		mScale = scale;
		mMessage = message;
		mClass = worker;
		mSslString = sslString;
	}

    public static void prepareForProgramMode(EasySense.ProgramMode pm) {
        // Snapshot and timing modes both show reading numbers as bars; all other modes show
        // elapsed time as lines.
        if (pm.equals( EasySense.ProgramMode.kSnapshotMode) ) {
            // Snapshot mode
            setXaxisScale(xReading);
			EasySense.PlotType.set(EasySense.PlotType.plotBar);
        } else if (pm.equals(EasySense.ProgramMode.kTimingMode) ) {
			setXaxisScale(xReading);
			EasySense.PlotType.set(EasySense.PlotType.plotBar);
		} else {
            setXaxisScale(xTime);
			EasySense.PlotType.set(EasySense.PlotType.plotLine);
        }
	}

	/**
	 * Returns the first scale whose SSL string equals s, or xTime when none matches. s must not be
	 * null, because contentEquals throws on null.
	 */
	public static xAxisScale getScaleFromString(String s) {
		xAxisScale [] scales = xAxisScale.values();
		xAxisScale x = xTime;
		for (int i=0; i<scales.length; i++) {
			xAxisScale scale = scales[i];
			if (scale.getSslString().contentEquals(s)) {
				x = scale;
				break;
			}
		}
		return x;
	}

	public xAxis getWorker() {
		return mClass;
	}

	public int getInt() {
		return mScale;
	}


	public String getLabel() {
		return mMessage;
	}

	public String getSslString() {
		return mSslString;
	}

	public static void setXaxisScale(xAxisScale s) {
		// The field is set before logging and recalculating so that isTimestamp already reflects
		// the new scale.
		mXaxisScale = s;
		Zones.logX.message("Setting scale to "+s.mMessage+" is timestamp "+isTimestamp());
		Interface.recalculatePaths( isTimestamp() );
	}

	/**
	 * Only xReading counts as non-timestamp; absolute time and seconds are both timestamps.
	 */
	public static boolean isTimestamp() {
		// Is the displayed x axis a time, or reading?
		return !mXaxisScale.equals(xReading);
	}

	public static xAxisScale getXaxisScale() {
		return mXaxisScale;
	}

	public static long getMaxX() {
		return mXaxisScale.getWorker().getMaxX();
	}

	public static void getXTickIntervalAndSetDisplayDuration(TimeSpan logDuration) {
		mXaxisScale.getWorker().getXTickIntervalAndSetDisplayDuration(logDuration);
	}

	public static String getFormattedTimeForCurrentScale(long position) {
		return mXaxisScale.getWorker().getFormattedTimeForCurrentScale(position);
	}

	public static long getXcoordinateForPosition(int position) {
		return mXaxisScale.getWorker().getXcoordinateForPosition(position);
	}

	public static String getXaxisLegend(TimeSpan duration, TimeSpan interval) {
		// xTime appends the SI units of the duration's tick units in brackets, and absolute time
		// appends its legend. Seconds and reading return the bare label.
		String s = mXaxisScale.getLabel();
		if (mXaxisScale == xTime) {
			s += " ("+duration.getXTickUnits().getSIunits()+")";
		} else if (mXaxisScale == xAbsoluteTime) {
			s += " " + Interface.getFormattedAbsoluteTimeLegend();
		}
		return s;
	}

	public static float getIntervalInCurrentScale() {
		return mXaxisScale.getWorker().getIntervalInCurrentScale();
	}

	public static GraphLabel[] getXaxisLabels(TimeSpan duration, TimeSpan.Units tickUnits, TimeSpan interval, TimeSpan startLogTime) {
		return mXaxisScale.getWorker().getXaxisLabels(duration, tickUnits, interval, startLogTime);
	}

	public static String getScaleLabel() {
		return mXaxisScale.getLabel();
	}

	public static String getTableTimeLegend() {
		// The seconds and reading scales get an empty legend.
		String legend = "";
		if (mXaxisScale == xTime) {
			legend= Interface.getFormattedTimeLegend();
		}
		if (mXaxisScale == xAbsoluteTime) {
			legend = Interface.getFormattedAbsoluteTimeLegend();
		}
		return legend;
	}

}
