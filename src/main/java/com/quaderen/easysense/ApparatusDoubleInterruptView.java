/*
 * Apparatus view showing the timing_dint images and adding one float picker in metres, bound to
 * dataTimingSegLength, above the base class's mass pickers.
 */
package com.quaderen.easysense;

import android.content.Context;

public class ApparatusDoubleInterruptView extends ApparatusView {
	public ApparatusDoubleInterruptView(Context c, Timing.TimingExperimentType t, Boolean usesB, Boolean usesWeight)
	{
		super(c, t, usesB, usesWeight, R.drawable.timing_dint, R.drawable.timing_dint_mass);
	}

	@Override
	public void addPickers()
	{
		addFloatPicker(R.string.APP_SPEED_2_S2, "m", Interface.InterfaceData.dataTimingSegLength);
	}
}
