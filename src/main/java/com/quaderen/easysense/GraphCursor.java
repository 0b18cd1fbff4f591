package com.quaderen.easysense;

import android.graphics.Color;
import android.graphics.RectF;

// This class handles a cursor on the graph.
public class GraphCursor
{
	int mSampleNumber;
	boolean mVisible=false;
	int mColor=Color.RED;
	String mCursorName;
	
	//Constructor
	GraphCursor(int percentageRange,String name)
	{
		mColor=Color.RED;
		mCursorName=name;
		setToPercentRange(percentageRange); // Sets the cursors sample based on the percentage range
	}
	
	// Puts the cursor at the stated percentage of the graph range 
	// i.e. 50 would put at half way.
	public void setToPercentRange(int percentageRange)
	{
		boolean isTimestamp=xAxisScale.isTimestamp();
		long end=ZoomAndScroll.getEndX();
		long start=ZoomAndScroll.getStartX();
		Interface.getChannel(Interface.getSelectedChannel());
		// The span runs from the scroll start to the visible end or the last recorded sample,
		// whichever comes first, so a cursor never lands past the data. For example, start 1000,
		// end 5000 and last sample 3000 give a range of 2000, and 50 percent gives x 2000.
		long graphRange=Math.min(end, Interface.getLastPosition(isTimestamp))-start;
		// Multiply before dividing so integer division does not round small percentages to zero;
		// the sum is done in long so it does not overflow.
		long xValue=start+((percentageRange*graphRange)/100);
		// Snaps the computed x value to the nearest real sample, so the cursor always sits on
		// data.
		mSampleNumber=Interface.getNearestPosition(xValue,isTimestamp);
	}

	// Turn the cursor on of off
	public void showCursor(boolean showIt) {	mVisible=showIt;	}	
	public boolean isVisible() {		return mVisible;	}
	public String getName() { return mCursorName; }
	
	// Get/setSampleNumber handles reading sample values in the graphs time/position scale
	// whilst getPosition gets its X coordinate (in its own scale).
	public void setSampleNumber(int pos) { mSampleNumber=pos; }
	public int getSampleNumber() { return mSampleNumber; }
	public long getPosition()  { return xAxisScale.getXcoordinateForPosition(mSampleNumber); }
	
	// Returns the "distance" to a sample
	public long distanceToSample(int samplePos)
	{
		// The distance is measured in x-axis coordinates, not in sample counts, so it follows the
		// graph's own time or position scale.
		long xSampleFound=getPosition();
		long xSamplePosition=xAxisScale.getXcoordinateForPosition(samplePos);
		return Math.abs(xSampleFound - xSamplePosition);
	}
	
	public void moveToPosition(int position)
	{
		// Only clamps and stores when the position changes, but the move is logged either way.
		if(getSampleNumber()!=position) // Moving ?
		{
			// Is it off the end
			if(position>Interface.getSelectedChannelNumberOfSamples()) position=Interface.getSelectedChannelNumberOfSamples();
			setSampleNumber(position);
		}
		Zones.logCursors.message("Move " + mCursorName + " to " + position);
	}
	
	// Get the graph coordinates for the cursor
	// rG= the graphs range
	// rV= the visible window
	public float getYcoordinate (RectF rG,RectF rV)
	{
		// The value is taken from the selected channel, so the y position follows whichever
		// channel is currently selected.
		float y=Interface.getNormalisedDataSample(Interface.getSelectedChannel(),getSampleNumber());
		return ZoomAndScroll.getYplotPosition(rG,rV,y);
	}
	
	// Get the graph coordinates for the cursor
	// rG= the graphs range
	// rV= the visible window
	public float getXcoordinate (RectF rG,RectF rV)
	{
		return ZoomAndScroll.getXplotPosition(rG,rV,getPosition());
	}
}
