/*
 * Keeps bars as parallel lists of x positions and values and mirrors them in a Path, where each
 * bar is a vertical line from the zero level to its value.
 */
package com.quaderen.easysense;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;

public class  GraphBar  {
	boolean mDirty  = true;
	ArrayList<Float> mPoints = new ArrayList<Float> ();
	ArrayList<Long> mX = new ArrayList<Long> ();
	/**
	 * Zero level: each bar starts at y = 100 - mYzeroPosition, so 20 gives a start at 80 and a
	 * value of 60 draws from (x, 80) to (x, 60).
	 */
	Float mYzeroPosition = 0f;
	
	GraphBar()
	{
		mPath.moveTo(0,0);
	}
	public void reset(Float f)
	{
		mPath.reset();
		mPoints.clear();
		mX.clear();	
		mYzeroPosition = f;
	}
	
	/**
	 * Appends every stored bar to the current path without clearing it; redrawPath resets first so
	 * the bars are not doubled.
	 */
	public void recreatePath()
	{	
		for (int i = 0; i < mPoints.size(); i++)
		{
			addToPath(mX.get(i), mPoints.get(i));
		}
	}
	public void redrawPath()
	{
		mPath.reset();
		recreatePath();
	}

	public  void addBar(long x, Float v)
	{
		mPoints.add(v);
		mX.add(x);
		addToPath(x,v);
	}

	protected void addToPath(long x, Float v)
	{
		if (mPath.isEmpty())
		{
			mPath.moveTo(0,0);
		}
		mPath.moveTo(x,100-mYzeroPosition);
		mPath.lineTo(x,  v );
	}
	
	RectF mRect = new RectF();
	/**
	 * Field initializers run before the constructor body, so mPath already exists when the
	 * constructor moves to the origin.
	 */
	Path mPath = new Path();
	Path getPath() { return mPath;}
}
