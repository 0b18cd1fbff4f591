/*
 * Apparatus view showing the timing_sint images and adding one float picker in metres, bound to
 * dataTimingSICLength, above the base class's mass pickers.
 */
package com.quaderen.easysense;

import android.content.Context;

public class ApparatusSingleInterruptView extends ApparatusView {
	public ApparatusSingleInterruptView(Context c, Timing.TimingExperimentType t, Boolean usesB, Boolean usesWeight)
	{
		super(c, t, usesB, usesWeight, R.drawable.timing_sint, R.drawable.timing_sint_mass);
	}

	@Override
	public void addPickers()
	{
		addFloatPicker(R.string.APP_SPEED_1_S2, "m", Interface.InterfaceData.dataTimingSICLength);
	}
}
