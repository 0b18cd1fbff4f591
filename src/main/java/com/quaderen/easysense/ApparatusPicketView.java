package com.quaderen.easysense;

import android.content.Context;

/**
 * Apparatus view for picket-fence timing: picket pitch in metres and an increment from 1 to 100.
 */
public class ApparatusPicketView extends ApparatusView {
	public ApparatusPicketView(Context c, Timing.TimingExperimentType t, Boolean usesB, Boolean usesWeight)
	{
		super(c, t, usesB, usesWeight, R.drawable.timing_pf, R.drawable.timing_pf_mass);
	}

	@Override
	public void addPickers()
	{
		addFloatPicker(R.string.APP_SPEED_3_S2, "m", Interface.InterfaceData.dataTimingPicketPitch);
		addIntegerPicker(R.string.APP_SPEED_3_S3, 1, 100, Interface.InterfaceData.dataTimingPicketIncrement);
	}

}
