package com.quaderen.easysense;

// Graph labels derive from this class
public class GraphLabel 
{
	
	// Content for label
	protected  String mLabel=null;
	
	// Normalised position for the label 0..1
	protected  float mNormalisedPosition=0;
	
	// Bold the label
	protected  boolean mIsBold=false;
	
	// The base class for the above
	public GraphLabel (String label,float normalisedPosition)
	{
		mLabel=label;
		// The position is normalised, so 0 is one end of the axis and 1 the other.
		mNormalisedPosition=normalisedPosition;
	}
	public GraphLabel (String label,float normalisedPosition,boolean isBold)
	{
		mLabel=label;
		mNormalisedPosition=normalisedPosition;
		mIsBold=isBold;
	}

	// Width of this label when displayed
	protected  float mLabelWidth=0;
}
