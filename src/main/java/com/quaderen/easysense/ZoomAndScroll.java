/*
 * Holds one shared, static viewport for a graph: the full data range, the visible window inside
 * it, and the canvas size that limits zoom depth. X is kept as whole sample positions and Y as
 * floats. Setting a range resets the window to the full range; zoom methods shrink or grow the
 * window around its centre and scroll methods slide it, both clamping it to the range. The
 * plot-position helpers then map values in the window to canvas pixels.
 */
package com.quaderen.easysense;

import android.graphics.RectF;

public class ZoomAndScroll {
	// Note that MINIMUMS do NOT have to be 0
	protected static long mMaxX = 10;
	protected static long mMinX = 0;
	protected static long mStartX = 0;
	protected static long mEndX = 0;
	protected static float mMaxY = 100;
	protected static float mMinY = 0;
	protected static float mStartY = 0 ;
	protected static float mEndY = 100;
	protected static float mCanvasWidth = 100; // this gets set multiple times so dont worry
	protected static float mCanvasHeight = 100; // this gets set multiple times so dont worry
	protected static float mMaxZoomX =1;
	protected static float mMaxZoomY=1;
	protected static ZoomAndScroll mThis = null;

	public ZoomAndScroll(){}
	public static ZoomAndScroll getInstance(){
		if (mThis == null) mThis = new ZoomAndScroll();
		return mThis;
	}
	/**
	 * Deeper zoom is allowed on smaller canvases: a width of 1014 gives 102400/1024 = 100, so the
	 * X window can shrink to 1/100 of the full span.
	 */
	static public void setCurrentGraphCanvasSize(float canvasWidth,float canvasHeight){
		mCanvasWidth = canvasWidth;
		mCanvasHeight = canvasHeight;
		mMaxZoomX = 100*1024/(canvasWidth+10);
		mMaxZoomY = 100*1024/(canvasHeight+10);
	}
	static public  float getMaxSpanY(){
		return mMaxY-mMinY;
	}
	/**
	 * Also resets the visible window to the whole range.
	 */
	static public void setXrange(long min,long max){
		mMinX = min;
		mMaxX = max;
		mStartX = mMinX;
		setEndX(mMaxX);	
	};
	static public void setYrange(float min,float max){
		mMinY = min;
		mMaxY = max;
		mStartY = mMinY;
		mEndY = mMaxY;	
	};
	protected static void setEndX(long end){
		mEndX = end;
	}
	static public void setXvisible(float start,float end){
		mStartX = (long) start;
		setEndX((long)end);	
	}
	static public void setYvisible(float start,float end){
		mStartY = start;
		mEndY = end;	
	}
	static public void resetYvisible(){
		setYvisible(mMinY,mMaxY);
	}
	/**
	 * Clamped to mMinX, so a window start left below the range reads as the range start.
	 */
	static public long getStartX(){
		long l = mStartX;
		if (l < mMinX) l=mMinX;
		return l;
	}
	static public long getEndX(){
		long l = mEndX;
		if (l > mMaxX) l=mMaxX;
		return l;
	}
	static public float getMaxX(){
		return mMaxX;
	}
	static public boolean isXvisible(float pos){
		return pos>=mStartX&&pos<=mEndX;	
	}
	static public boolean isYvisible(float pos){
		return pos>=mStartY&&pos<=mEndY;	
	}
	/**
	 * top takes the end Y and bottom the start Y, so larger values sit at the top as on screen and
	 * the rectangle's height() is negative.
	 */
	static public RectF getVisiblePoints(){
		RectF r = new RectF();
		r.left = getStartX();
		r.right = getEndX();
		r.top = getEndY();
		r.bottom = getStartY();
		return r;
	}
	/**
	 * Example: with range 0..100 and new range 0..1, a value of 25 gives 25 * 1 / 100 + 0 = 0.25.
	 */
	public static float scaleY(float value,float newMin,float newMax){
		float newRange = newMax-newMin;
		float oldRange = mMaxY-mMinY;
		// Measured from the old minimum, scaled by the range ratio, then placed from newMin.
		float scaled = ((value - mMinY) * newRange) / oldRange;	
		scaled += newMin;
		return scaled;
	}
	static public RectF getVisiblePointsForScale(float newMin,float newMax){
		RectF r = getVisiblePoints();
		r.top = scaleY(r.top,newMin,newMax);
		r.bottom = scaleY(r.bottom,newMin,newMax);
		return r;
	}

	/**
	 * Returns true only when the window differed from the full range, so a caller can skip
	 * redrawing otherwise.
	 */
	static public boolean zoomOff(){
		boolean changed = (mStartX!=mMinX||mStartY!=mMinY||mEndX!=mMaxX||mEndY!=mMaxY);
		if (changed){
			mStartX = mMinX;
			setEndX(mMaxX);
			mStartY = mMinY;
			mEndY = mMaxY;
		}

		return changed;
	}
	
	static public long getMaxHorizontalSpan(){
		return mMaxX-mMinX;
	}

	static public long getCurrentHorizontalSpan(){
		return mEndX-mStartX;	
	}
	static public float getCurrentVerticalSpan(){
		return mEndY-mStartY;	
	}
	static public float getMaxVerticalSpan(){
		return mMaxY-mMinY;	
	}
	static public void setMaxX(long max){
		mMaxX=max;
	}
	static public void setStartAndEndX(int start,long end){
		mStartX=start;
		setEndX(end);
	}
	static public void setStartAndEndY(int start,int end){
		mStartY=start;
		mEndY=end;
	}
	public static void zoom(float xPercent,float yPercent){
		setZoomFactorX(xPercent);
		setZoomFactorY(yPercent);
	}
	
	/**
	 * Example with range 0..1000 and window 0..1000: a factor of 0.5 gives centre 500 and span
	 * 500, so the window becomes 250..750; factors above 1 are capped to the full span.
	 */
	public static void setZoomFactorX(float zoomFactor){
		long centerX = getCurrentHorizontalSpan()/2 + mStartX;
		long maxSpan = getMaxHorizontalSpan();
		// Zooming in stops at mMaxZoomX and always leaves a span to divide by.
		zoomFactor = Math.max(zoomFactor, 1/mMaxZoomX);
		long newSpanX = Math.max(1, (long) ((float)getMaxHorizontalSpan()*zoomFactor));
		if (newSpanX>maxSpan) newSpanX = maxSpan;
		mStartX = Math.max(mMinX, centerX - newSpanX/2);
		// Shifts the window left when centring would push it past mMaxX, keeping its span.
		if (mStartX+newSpanX>mMaxX) mStartX = mMaxX-newSpanX;
		mEndX = mStartX+newSpanX;		
	}
	/**
	 * A zero-width window reports 1, the same as fully zoomed out.
	 */
	public static float getZoomFactorX(){
		float currentSpan = getCurrentHorizontalSpan();
		float answer=1;
		if (currentSpan!=0) {
			float total = getMaxHorizontalSpan();
			answer = (currentSpan/total);		
		}
		return answer;
	}
	/**
	 * Same centring and clamping as setZoomFactorX, without integer rounding.
	 */
	public static void setZoomFactorY(float zoomFactor){
		float centerY = getCurrentVerticalSpan()/2 + mStartY;
		float maxSpan = getMaxVerticalSpan();
		zoomFactor = Math.max(zoomFactor, 1/mMaxZoomY);
		float newSpanY = (maxSpan*zoomFactor);
		if (newSpanY>maxSpan) newSpanY = maxSpan;
		mStartY = Math.max(mMinY, centerY - newSpanY/2);
		if (mStartY+newSpanY>mMaxY) mStartY = mMaxY-newSpanY;
		mEndY = mStartY+newSpanY;
		
	}
	public static  float getZoomFactorY(){
		float currentSpan = getCurrentVerticalSpan();
		float answer=1;
		if (currentSpan!=0) {
			answer = (currentSpan/getMaxVerticalSpan());		
		}
		return answer;
	}

	
	/**
	 * Relative zoom: multiplies the current span by zoomChange. Example with a full span of 100
	 * and mMaxZoomY 10: a change of 0.05 on span 100 asks for 5, but 100/5 = 20 exceeds 10, so the
	 * span becomes 10.
	 */
	static public void zoomY(float zoomChange){
		float currentSpan = mEndY-mStartY;
		float newSpan = currentSpan*zoomChange;
		float maxSpan = mMaxY-mMinY;
		// see if this would zoom in too close
		float limit = mMaxZoomY;
		if (maxSpan/newSpan >limit){
			newSpan = maxSpan/limit;
			EasySense.graphMessage("limited Y zoom");
		}
		if (newSpan > maxSpan) newSpan = maxSpan;
		float center = (mStartY+mEndY)/2f;
		float newStartY = center - newSpan/2f;
		if (newStartY<mMinY) newStartY = mMinY;
		if (newStartY+newSpan>mMaxY){
			
			newStartY = mMaxY-newSpan;
		}
		float newEndY = newStartY + newSpan;
		mStartY = newStartY;
		mEndY = newEndY;
		setYvisible(mStartY,mEndY);
	}

	/**
	 * Slides the window by xChange keeping its width, clamped so it stays within mMinX..mMaxX;
	 * returns whether the start moved.
	 */
	static public boolean scrollX(float xChange){
		boolean positionChange=false;
		if (xChange!=0){
			float currentSpan = mEndX-mStartX;
			float newStart = mStartX+xChange;
			if (newStart<mMinX)  newStart = mMinX;
			if (newStart+currentSpan > mMaxX) newStart = mMaxX-currentSpan;
			positionChange = mStartX!=newStart; 
			mStartX = (long) newStart;
			mEndX = (long) (newStart+currentSpan);
		}
		EasySense.touchMessage("scroll "+xChange+"("+mStartX+","+mEndX+")");
		return positionChange;
	}
	/**
	 * Subtracts yChange, so a positive change moves the window the opposite way from scrollX.
	 */
	static public boolean scrollY(float yChange) {
		boolean positionChange=false;
		if (yChange!=0){
			float currentSpan = mEndY-mStartY;
			float newStart = mStartY-yChange;
			if (newStart<mMinY)  newStart = mMinY;
			if (newStart+currentSpan > mMaxY) newStart = mMaxY-currentSpan;
			positionChange = mStartY!=newStart; 
			mStartY = newStart;
			mEndY = newStart+currentSpan;
		}
		EasySense.touchMessage("scrollY "+yChange+"("+mStartY+","+mEndY+")");
		return positionChange;
	}
	static public  float getStartY(){
		return mStartY;
	}
	static public float getEndY(){
		return mEndY;
	}
	/**
	 * Linear map from value space to canvas: with the graph at left 10 and 300 wide and values
	 * from 0 across 100, x = 50 gives 10 + 50 * 3 = 160.
	 */
	public static float getXplotPosition(RectF rGraph,RectF rValues,float x){
		double xScale = rGraph.width()/rValues.width(); //how quick does xdirection change when graph position changes based on the graph size and points
		double point = rGraph.left+ (x-rValues.left)*xScale;
		return (float) point;
	}
	/**
	 * Maps a sample position within the current window: graph left 0 and 500 wide, window start
	 * 200 and span 1000, sample 700 gives (700 - 200) * 0.5 = 250.
	 */
	static public float getXplotPositionFromSamplePosition(RectF rGraph,long x){
		long xl = x;
		long xOffset = getStartX();
		double xScale = rGraph.width()/getCurrentHorizontalSpan(); //how quick does xdirection change when graph position changes based on the graph size and points
		getCurrentHorizontalSpan();
		float position = (float)((xl-xOffset)*xScale);
		return (rGraph.left+position);
	}
	/**
	 * The cast happens before dividing by 100; with mMaxX 1000, 25 percent gives 250, measured
	 * from zero rather than from mMinX.
	 */
	public static long getSamplePositionFromPercentX(float xPercent){
		return (long) (getMaxX()*xPercent)/100;
	}
	public static float getXplotPositionFromPercentX(RectF rGraph,float x){
		return getXplotPositionFromSamplePosition(rGraph, getSamplePositionFromPercentX(x));
	}
	/**
	 * With rValues from getVisiblePoints the height is negative, so larger values map upward:
	 * graph 0..200, values 0..100 give scale -2 and y = 25 lands at 150.
	 */
	protected static float getYplotPosition(RectF rGraph,RectF rValues,float y){
		float yScale = rGraph.height()/rValues.height(); //how quick does ydirection change when graph position changes based on the graph size and points
		return rGraph. bottom + (y-rValues.bottom)*yScale;
	}
}
