/*
 * Apparatus view with no image, since null resources hide it; its only inputs are the base class's
 * mass pickers.
 */
package com.quaderen.easysense;

import android.content.Context;

public class ApparatusPulleyView extends ApparatusView {
	public ApparatusPulleyView(Context c, Timing.TimingExperimentType t, Boolean usesB, Boolean usesWeight)
	{
		super(c, t, usesB, usesWeight, null, null);
	}
}
