/*
 * Apparatus view showing the timing_gap images and adding one float picker in metres, bound to
 * dataTimingDistanceAtoB, above the base class's mass pickers.
 */
package com.quaderen.easysense;

import android.content.Context;

public class ApparatusDistanceView extends ApparatusView {
	public ApparatusDistanceView(Context c, Timing.TimingExperimentType t, Boolean usesB, Boolean usesWeight)
	{
		super(c, t, usesB, usesWeight, R.drawable.timing_gap, R.drawable.timing_gap_mass);
	}

	@Override
	public void addPickers()
	{
		addFloatPicker(R.string.APP_SPEED_6_S2, "m", Interface.InterfaceData.dataTimingDistanceAtoB);
	}
}
