/*
 * Renders sensor channel data as a zoomable line or bar graph in a custom Android view, with axes,
 * labels, cursors and measuring tools drawn on top. The outer class places the view in a layout.
 * On each update it pulls the title, axis labels and ranges from Interface and the x-axis scale,
 * then asks the view to redraw. The inner view draws in a fixed order: axes and labels, then
 * series or bars, then cursors and the active tool. It maps normalised 0 to 100 values and sample
 * positions to pixels through the visible window that ZoomAndScroll keeps. Touches either pan,
 * pinch and open axis menus, or, once a tool is selected, move GraphCursors; presses and moves
 * call the current tool's update, which writes results into Interface and posts a redraw to the
 * main thread.
 */
package com.quaderen.easysense;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements the Graph callbacks by forwarding them to one CompoundLineGraphView, so createView
 * must run before any other method that uses mGraphView.
 */
public class GraphGraphView extends Graph {
	
	// This class manages a line graph drawn on one canvas, together with
	// cursors and graphical tools such as statistics, best fit, area, gradient and interval.
	
	public static CompoundLineGraphView mCompoundGraph = null;
	/**
	 * Counts newSamples calls; only newSamples increments it.
	 */
	static int newSampleCalls = 0;
	
	/**
	 * The drawing view; it stays null until createView builds it.
	 */
	CompoundLineGraphView mGraphView = null;
	
	/**
	 * Set by hide; no method in this class resets it.
	 */
	boolean mHidden = false;
	
	// Overlaid data
	TextView mTextInfo = null;
	
	// Axes
	VerticalLadder.VerticalLabels mVerticalLabels = null;
	/**
	 * Pixel width reserved for the y-axis labels; calculateEasyGraphArea adds it to the left
	 * border.
	 */
	float mVerticalLabelWidth = 0;
	float mVerticalLabelHeight = 0;
	
	Context mContext = null;
	FragmentManager mFragmentManager = null;
	
	/**
	 * Read and written through the view's isScrollable and setScrollable.
	 */
	Boolean mScrollable = false;
	Boolean mScaleable = false;
	
	Thread mGraphUpdater = null;
	ReadWriteLock mGraphLock = new ReentrantReadWriteLock();
	
	Paint mLabelPaint = new Paint();
	
	boolean bTest = false;
	
	/**
	 * Only stores the fragment manager; the view itself is built later in createView, which needs
	 * the inflated root view.
	 */
	GraphGraphView(Context acontext, FragmentManager fragmentManager) {
		super(acontext);
		mFragmentManager = fragmentManager;
	}
	
	@Override
	public void selectGraphTool(GraphFragment.GraphTool eGraphTool) {
		mGraphView.selectGraphTool(eGraphTool);
	}
	public void setFragmentManager(FragmentManager fm){
		mFragmentManager = fm;
	}
	
	/**
	 * Only invalidates the view, so the new samples appear on the next onDraw.
	 */
	@Override
	public void newSamples() {

		// We are now using a normal view - so we just tell it is ready.
		mGraphView.redrawGraph();
			
		newSampleCalls++;
	}

	@Override
	public void createView(View rootView) {
		
		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.viewGraphViewGraph);
		mContext = rootView.getContext();
		
		String title = Interface.getTitle();
		if(title == null) {
			title = "";
		}
		
		mVerticalLabels = Interface.getSelectedChannelVerticalLabels();
		
		// This width is computed before mLabelPaint gets its text size further down; the update
		// call at the end computes it again once the paint is configured.
		mVerticalLabelWidth = calculateVerticalLabelWidth(mVerticalLabels, mLabelPaint);
		
		mVerticalLabelHeight = EasySense.getLabelTextSize();		
		
		mGraphView = new CompoundLineGraphView(rootView.getContext(), title);
						
		// Configure the information box
		mTextInfo = (TextView)rootView.findViewById(R.id.viewForInfo);
		mTextInfo.setBackgroundColor(0xFF000000);
		mTextInfo.setTextColor(0xFFFFFFFF);
		mTextInfo.setVisibility(View.INVISIBLE);
		
		mLabelPaint.setTextSize(ViewHelper.getSmallTextSize((mContext)));

		mLabelPaint.setColor(EasySense.getGridColor());
		mLabelPaint.setStrokeWidth(4.0f);
		
		mGraphView.setScrollable(false);
		
		mGraphView.setVerticalScrollBarEnabled(true);
		
		ll.addView(mGraphView);
		
		// This must come *after* creating the graph view.
		selectGraphTool(GraphFragment.GraphTool.tNone);
		
		// update(true) sets the title, axis labels and ranges before the first draw.
		update(true);	
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Shrinks the layout to zero size instead of removing the view, so the view keeps its state
	 * and touch listener.
	 */
	@Override
	public void hide() {	
		
		// Hide the graph - it is faster than deleting it.
		
		LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)mGraphView.getLayoutParams();
		
		l.width = 0;
		l.height = 0;
		
		mGraphView.setLayoutParams(l);
		
		mHidden = true;
	}

	@Override
	public void clear() {
	}


	@Override
	public void update(boolean bReset) {
		// Specify what we are plotting on each channel.
		
		EasySense.graphUpdating();
		
		Interface.blankLatestValues();
			
		String title = Interface.getTitle();
		if(title == null) {
			title = "";
		}

		
		// Set the title			
		mGraphView.setTitle(title);
		
		// Y is always the normalised 0 to 100 range; each channel's own scale is applied later,
		// when drawing.
		mGraphView.setYrange(0, 100);
		
		// Create the horizontal labels
		TimeSpan interval = Interface.getDurationForDisplay();
		
		// Must run before getDisplayDuration on the next line, because it sets the display
		// duration that line reads.
		xAxisScale.getXTickIntervalAndSetDisplayDuration(interval);

		TimeSpan duration = xAxis.getDisplayDuration();	// Including all blank space
		
		GraphLabel[] Xlabels = xAxisScale.getXaxisLabels(duration, interval.getXTickUnits(), Interface.getLogInterval(), Interface.getStartTimeSpan());

		setXlegend(xAxisScale.getXaxisLegend(interval, Interface.getLogInterval()));

		// When no labels come back, the previous labels and X range stay in place.
		if(Xlabels != null) {
			mGraphView.setHorizontalLabels(Xlabels);
			long xMax = xAxisScale.getMaxX();
			mGraphView.setXrange(0, xMax);
		}
		
		Interface.validateIntervalAndDuration();
		
		// setZoomMaxX also resets the visible X window to 0..maxX, so every update undoes any
		// horizontal zoom or scroll.
		mGraphView.setZoomMaxX(xAxisScale.getMaxX());
		
		mVerticalLabels = getYaxisLabels();
		
		mVerticalLabelWidth = calculateVerticalLabelWidth(mVerticalLabels, mLabelPaint);

		// Grid
		setGrid(EasySense.isGridOn());
		
		// Latest values are refilled from the last reading only while recording in timing mode;
		// otherwise they stay blank after the blankLatestValues call above.
		if(Interface.getProgramMode().equals(EasySense.ProgramMode.kTimingMode) == true &&
				EasySense.getRecordStatus().equals(EasySense.RecordingStatus.rRecording) == true) {
			Interface.setLatestValuesFromLastReading(xAxisScale.isTimestamp());
		}
		
		// Lets the active tool recompute against the new data before the invalidate below repaints
		// it.
		mGraphView.updateTool();	// Important when recording
		
		mGraphView.invalidate();
	}


	private void setXlegend(String xLegendText) {
		mGraphView.setXlegend(xLegendText);
	}
		
	/**
	 * Grid drawing reads EasySense.isGridOn on every draw, so nothing is stored here.
	 */
	@Override
	public void setGrid(boolean bOn) {
	}
	
	@Override
	public void setXaxisText(String xaxistext, Color gridLegendColor) {
	}

	@Override
	public void setYaxisText(String yaxistext, Color gridLegendColor) {
	}
	
	@Override
	public void setCursorPosition(int pos) {
		mGraphView.setCursorPosition(pos);
	}
	
	/**
	 * Holds all drawing, tool and touch state. Its methods share one Paint (paint) whose colour,
	 * width, text size and alignment each drawing step changes, so each step must set what it
	 * needs before it draws.
	 */
	class CompoundLineGraphView extends View {
		
		Context mContext = null;

		GraphTouchListener mGraphTouchListener = null;
		
		GraphLabel[] mHorizontalLabels = null;
		String mTitle = null;

		protected Paint paint = new Paint();
		/**
		 * Plot geometry from the last calculateEasyGraphArea call; the touch listener reads these
		 * values to tell the plot from the label margins.
		 */
		public float mLastGraphHeight = 0;
		public float mLastGraphWidth = 0;
		public float mLastXborder = 0;
		public float mLastYborder = 0;

		String mXlegend = null;
		String mYlegend = null;
		
		String mInfoText = null;
		
		protected int mDraws = 0;
		/**
		 * Image of the whole canvas, used only while mGraphFrozen is true and rebuilt when the
		 * canvas size changes.
		 */
		protected Bitmap mSaved = null;

		protected Paint seriesPaint = null;
		protected Paint mStatsPaint = null;
		Path transformPath = new Path();
		
		Path testPath = null;
		Path mCroppedPath = null;
				
		Paint mAnnotationPaint = null;
		Paint mAnnotationBackgroundPaint = null;
		
		Paint mDashPaint = null;
		Path mStatsPath = null;

		float mZoom = 1.0f;
		
		/**
		 * When true, onEasyDraw reuses mSaved instead of redrawing axes and series; tools are
		 * still drawn live.
		 */
		protected boolean mGraphFrozen = false;
		
		/**
		 * Registers itself as the static mCompoundGraph that redrawGraphOnUiThread invalidates, so
		 * the most recently built view is the one repainted.
		 */
		public CompoundLineGraphView(Context context, String title) {
			super(context);
			
			mContext = context;
			mTitle = title;
			
			GraphGraphView.mCompoundGraph = this;	// Used to invalidate the graph from the UI thread
			// The handler is bound to the main looper, so posted redraws run on the UI thread
			// whichever thread posts them.
			mHandler = new Handler(mContext.getMainLooper());
			
			ZoomAndScroll.getInstance();	// Just to get it initialised;
			GraphCursors.getInstance();	// To make sure our cursors are initialised
			
			// The initial X window spans all current samples, and Y spans the normalised 0 to 100
			// range.
			ZoomAndScroll.setMaxX((int) Interface.getNumberOfSamples());
			ZoomAndScroll.setStartAndEndX(0, (int) Interface.getNumberOfSamples());
			
			ZoomAndScroll.setStartAndEndY(0, 100);
				
			mGraphTouchListener = new GraphTouchListener(mContext);
			setOnTouchListener(mGraphTouchListener);		
		
			// paintBackground fills the area tool; drawEasyArea replaces its colour before each
			// use.
			paintBackground = new Paint();
			paintBackground.setColor(Color.rgb(20, 40, 60));
			paintBackground.setStrokeWidth(4);
			paintBackground.setAlpha(128);
			
			paintMarker = new Paint();
			
			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
		}
		
		public void setYlegend(String ylegend) {
			mYlegend = ylegend;			
		}
		
		public void setXlegend(String xlegend) {
			mXlegend = xlegend;
		}		
	
		public void setInfoText(String infoText) {
			mInfoText = infoText;
		}	

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			onEasyDraw(canvas);		
		}

		/**
		 * Goes through the handler instead of invalidating directly, so it can be called from a
		 * non-UI thread.
		 */
		public void redrawAll() {
			redrawGraphOnUiThread();
		}
		
		/**
		 * Invalidates at once; unlike redrawAll it does not go through the handler.
		 */
		public void redrawGraph() {
			invalidate();
		}
		
		Handler mHandler;
		
	    public void redrawGraphOnUiThread() {

	        try {
	        	// The Thread object serves only as a Runnable and is never started; the handler
	        	// calls its run method on the main thread, which invalidates the static
	        	// mCompoundGraph.
	        	mHandler.post(new Thread (new Runnable() {
	                @Override
	                public void run() {
	                	mCompoundGraph.invalidate();
	                }
	            }));
	        } catch (Exception xe) {
	            xe.printStackTrace();
	        }
	    }
		
		public void setTitle(String title) {
			mTitle = title;
		}
		
		public boolean isScrollable() {
			return mScrollable;
		}
		
		public synchronized void setScrollable(boolean scrollable) {
			mScrollable = scrollable;
		}
		
		protected void setHorizontalLabels(GraphLabel[] graphLabels) {
			mHorizontalLabels = graphLabels;
		}
		
		/**
		 * Converts a start and size into the start and end form ZoomAndScroll takes; start 100
		 * with size 50 shows 100 to 150.
		 */
		public void setViewPort(double start, double size) {
			setVisibleX((float)start, (float)(start + size));
		}

		public void setVisibleX(float start, float end) {
			ZoomAndScroll.setXvisible(start, end);
		}
		public void setVisibleY(float start, float end) {
			ZoomAndScroll.setYvisible(start, end);
		}
		
		public void resetVisibleY() {
			ZoomAndScroll.resetYvisible();
		}
		
		public void setXrange(int start, long end) {
			ZoomAndScroll.setXrange(start, end);
		}

		public void setYrange(int start, int end) {
			ZoomAndScroll.setYrange(start, end);
		}
		
		/**
		 * Keeps the RGB bits and forces the alpha to 0x50, about 31 percent opacity; 0xFF3366CC
		 * becomes 0x503366CC.
		 */
		private int getSemiTransparentColor(int color) {
			int answer = color & 0x00FFFFFF;
			answer = answer | 0x50000000;
			return answer;
		}

		// Calculate the plot offset, given the data range available and the size allowed in the
		// plotting area.
		protected float calculateXoffset(float samplePos, float horstart, float graphwidth) {
			
			// Maps a sample position linearly from the visible window to pixels. With start 100,
			// end 300, samplePos 200, width 400 and horstart 50, the result is 0.5 * 400 + 50 =
			// 250. A window whose start equals its end gives an infinite or NaN result.
			double start = ZoomAndScroll.getStartX();
			double end = ZoomAndScroll.getEndX();
		
			double answer = samplePos - start;
			answer = answer / (end - start);	// a fraction between 0 and 1
			answer = answer * graphwidth;
			return (float) (answer + horstart);
		}
		
		/**
		 * Ignores the zoom window: a value of 25 with width 400 and horstart 50 gives 150.
		 */
		protected float calculateXoffsetOfNormalisedX(float normalisedPos, float horstart, float graphwidth) {
			
			// Calculate the offset when the location is specified as a 0 to 100 normalised value
			double answer = normalisedPos / 100.0f;	// treat as a fraction
			answer = answer * graphwidth;
			return (float) (answer + horstart);
		}
					
		/////////////////////////////////////////////////////////
		// Easy Sense definitions
		/////////////////////////////////////////////////////////
		
		protected void onEasyDraw(Canvas canvas) {
			
			EasySense.graphMessage("onDraw");
			
			// Records the canvas size in ZoomAndScroll at the start of every draw.
			ZoomAndScroll.setCurrentGraphCanvasSize(canvas.getWidth(), canvas.getHeight());
						
			long start = System.currentTimeMillis();

			// Calculate the area that the graph will fill, leaving space for the labels and tick marks
			RectF r = calculateEasyGraphArea();

			// Figure out what part of the total series is currently visible.
			RectF visiblePoints = getEasyVisiblePoints();
			
			// Unfrozen draws drop the cached bitmap, so a later freeze captures fresh content.
			if(!mGraphFrozen) {
				mSaved = null;
				drawEasyGraphOnCanvas(canvas, r, visiblePoints);
			}
			else {
				// While frozen, the graph is drawn once into a bitmap and reused.
				if(mSaved != null) {
					if(mSaved.getWidth() != canvas.getWidth() || mSaved.getHeight() != canvas.getHeight()) {
						mSaved = null;	// Sometimes our container is made bigger - invalidate the bitmap
					}
				}
				if(mSaved == null) {
					// The cached image uses the same plot rect and visible window as a live draw,
					// and is then copied onto the canvas on each frame.
					mSaved = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas c2 = new Canvas();
					c2.setBitmap(mSaved);
					drawEasyGraphOnCanvas(c2, r, visiblePoints);
				}
					canvas.drawBitmap(mSaved, 0, 0, paint);				
				}				
		
				// Cursors and tools are drawn after the graph image on every draw, frozen or not,
				// so they stay live.
				drawEasyTools(canvas, r, visiblePoints);
				
				long end = System.currentTimeMillis();
				PerformanceMonitor.drawTime(end-start);
			EasySense.graphMessage("GraphView.onDraw in.. " + Long.toString(System.currentTimeMillis() - start));
		}
		
		protected RectF calculateEasyGraphArea() {
		
			// Calculate the size of the graph area, leaving space for
			// the labels, the tick marks, the title and the legend
			
			float border = EasySense.getBorder();
			float h = getHeight();
			float w = getWidth()-1;
			
			float vertLabelHeight = EasySense.getLabelTextSize();
			float axisLegendHeight = EasySense.getAxisLegendTextSize();
			
			// The left border is the padding plus the y label width plus room for the rotated y
			// legend; the top border is the padding plus one label height. Border 10, label width
			// 40, legend 20 and label 15 give an x border of 70 and a y border of 25.
			float calculatedXborder = border + mVerticalLabelWidth + axisLegendHeight;
			float calculatedYborder = border + vertLabelHeight; 
			
			// Calculate the sizes
			float graphheight = h - (calculatedYborder * 2) - (axisLegendHeight + calculatedYborder);
									 
			// The height leaves two y borders plus a legend and one more y border at the bottom;
			// with h 500 that is 500 - 50 - 45 = 405. The width runs to the right edge with no
			// right margin.
			mLastGraphHeight = graphheight;
			mLastXborder = calculatedXborder;
			mLastGraphWidth = w - calculatedXborder;
			mLastYborder = calculatedYborder;
			
			return new RectF(mLastXborder,
					            mLastYborder,
					            mLastXborder + mLastGraphWidth,
					            mLastYborder + mLastGraphHeight);
		}

		/**
		 * Draws the static part of the graph in this order: grid and y labels, y legend, x labels
		 * and x legend, title, then lines or bars, whichever the plot type selects.
		 */
		private void drawEasyGraphOnCanvas(Canvas canvas, RectF graphRect, RectF visiblePoints) {
			
			paint.setAntiAlias(true);
			paint.setStrokeWidth(EasySense.getGridLineThickness());

			int selectedPos = Interface.getSelectedChannel();
			// The axis uses the selected channel's scale range, while series and bars use each
			// channel's display range.
			RectF visiblePointsScaled = ZoomAndScroll.getVisiblePointsForScale(Interface.getChannelNormalisedScaleMin(selectedPos),
																			   Interface.getChannelNormalisedScaleMax(selectedPos));
			
			drawEasyVerticalAxisLines(canvas, graphRect, visiblePointsScaled);
			drawEasyVerticalLegend(canvas, graphRect);

			drawHorizontalLabels(canvas, graphRect, mHorizontalLabels);

			drawEasyTitle(canvas, graphRect, mTitle);
	
			drawAllEasySeries(canvas, graphRect, visiblePoints);
			drawAllEasyBars(canvas, graphRect, visiblePoints);
									
		}
		
		/**
		 * Draws the bottom axis line. For each y division inside the visible Y range it draws the
		 * label, plus a horizontal line when the grid is on or the division is bold. Bold lines
		 * use twice the grid thickness, and the width is restored afterwards so later lines are
		 * unaffected.
		 */
		public void drawEasyVerticalAxisLines(Canvas canvas,
				 RectF graphRect,
				 RectF visiblePoints) {

			float tickSize = EasySense.getTickWidth();
			
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawLine(graphRect.left, graphRect.bottom, graphRect.right, graphRect.bottom, paint);	// Always draw the lower line

			boolean bGridOn = EasySense.isGridOn();
			Interface.getSelectedChannel();
		
			// Optionally draw the grid line
			if(mVerticalLabels != null) {
				VerticalLadder.GraphLabel[] divisions = mVerticalLabels.mDivisions;
			
				RectF visibleScaleArea = ZoomAndScroll.getVisiblePointsForScale(0.0f, 100.0f);	// The visible Y range of our normalised values. Always 0 to 100
			paint.setTextSize(EasySense.getLabelTextSize());
			float textHeightAdjust = (paint.descent() + paint.ascent()) / 2; // Aligned bottom - adjust offset up this much
			// With, say, text size 20, ascent -18.5 and descent 4.9, the first step gives -6.8 and
			// this one gives 6.6 pixels. Adding that to pos lowers the baseline so the label sits
			// roughly centred on its line.
			textHeightAdjust = (paint.getTextSize() + textHeightAdjust) / 2;
			float defaultStrokeWidth = EasySense.getGridLineThickness();
			
			for(int i=0; i<divisions.length; i++) {	// The horizontal lines plotted at the defined divisions, that are in the visible range
				paint.setColor(EasySense.getGridColor());	// Always start with this color
				
				float normalisedPos = divisions[i].mNormalisedPosition;
				
				if(ZoomAndScroll.isYvisible(normalisedPos)) {
				
					float pos = getYplotPosition(graphRect, visibleScaleArea, normalisedPos);
					
					// We change thickness for large ticks
					boolean bBig = divisions[i].mIsBold;
					
					if(bGridOn || bBig) {
						if(bBig) {
							paint.setStrokeWidth(defaultStrokeWidth * 2);
						}
						// Lines start half a tick left of the plot, so they also serve as tick
						// marks.
						canvas.drawLine(graphRect.left - tickSize/2, pos, graphRect.right, pos, paint);
						if(bBig) {
							paint.setStrokeWidth(defaultStrokeWidth);
						}
					}
					float textWidth = paint.measureText((divisions[i].mLabel));
					// Labels are right-aligned by hand: each one ends one tick width left of the
					// plot edge.
					canvas.drawText(divisions[i].mLabel, graphRect.left - textWidth - tickSize, pos + textHeightAdjust, paint);
				}
			}
		}
	}
	
	/**
	 * Draws the selected channel's name and units turned a quarter-turn anticlockwise and centred
	 * on the plot height. It rotates about (leftX, topY), where topY is half the text width below
	 * the middle, so the text runs up to half its width above the middle.
	 */
	public void drawEasyVerticalLegend(Canvas canvas, RectF graphRect) {
		
		paint.setTextAlign(Paint.Align.LEFT);
		
		float yAxisTextSize = EasySense.getAxisLegendTextSize();
		paint.setTextSize(yAxisTextSize);
		
		paint.setColor(Interface.getSelectedColor());
		String yAxisText = Interface.getSelectedNameAndUnits();
		if(yAxisText!=null) {
			float textWidth = paint.measureText(yAxisText);
			canvas.save();
		
			// Our y axis is rotated - both x and y rotate
			float leftX =  EasySense.getAxisLegendTextSize();
			float middleY = (graphRect.height() / 2) + graphRect.top;
			float topY = middleY + (textWidth/2);
						
			canvas.rotate(-90, leftX, topY);
			canvas.drawText(yAxisText, leftX, topY, paint); 
			canvas.restore();
		}
	}

	/**
	 * Draws a full-height magenta line at the cursor's x and a filled triangle below the bottom
	 * axis. The paint is set before drawCursorMarkerPath so the marker copies its colour. A null
	 * cursor draws nothing.
	 */
	protected void drawACursor(GraphCursor cursor, Canvas canvas, RectF graphRect, RectF visiblePoints) {
				
		if(cursor == null) {
			return;
		}
			paint.setColor(Color.MAGENTA);
			paint.setStrokeWidth(6);
		float x = cursor.getPosition();
		float cord = cursor.getXcoordinate(graphRect, visiblePoints);
		
		Zones.logX.message("x=" + x + "cord=" + cord + "new x=" + ZoomAndScroll.getXplotPositionFromSamplePosition(graphRect, cursor.getPosition()));

		canvas.drawLine(cord, graphRect.bottom, cord, graphRect.top, paint);
		Path p = drawCursorMarkerPath(cord, graphRect.bottom, 30);
		if(p != null) {
			p.close();
			canvas.drawPath(p, paintMarker);
		}	
	}

	/**
	 * The visiblePoints argument is replaced by the selected channel's display range, so cursor
	 * lines and the gradient line follow that channel's scale.
	 */
	protected void drawEasyCursors(Canvas canvas, RectF graphRect, RectF visiblePoints) {
		
		int selectedChannel = Interface.getSelectedChannel();
		
		visiblePoints = ZoomAndScroll.getVisiblePointsForScale(Interface.getChannelNormalisedDisplayRangeMin(selectedChannel),
				   										 Interface.getChannelNormalisedDisplayRangeMax(selectedChannel));		

		boolean bGradientTool = EasySense.getGraphTool() == GraphFragment.GraphTool.tGradient;
		// The connecting line is drawn only for the gradient tool, and only when exactly two
		// cursors are shown.
		boolean bLineBetween = bGradientTool && GraphCursors.getNumberVisible() == 2;
		
		GraphCursor leftCursor = GraphCursors.getLeftCursor();
		GraphCursor rightCursor = GraphCursors.getRightCursor();

		drawACursor(leftCursor, canvas, graphRect, visiblePoints);	
		drawACursor(rightCursor, canvas, graphRect, visiblePoints);	

		if(GraphCursors.getNumberVisible() > 1) {

			// The line between the cursors is clipped to the plotted rect
			if(bLineBetween) {
				canvas.save();
				canvas.clipRect(graphRect);	
				canvas.drawLine(leftCursor.getXcoordinate(graphRect, visiblePoints), leftCursor.getYcoordinate(graphRect, visiblePoints),
								rightCursor.getXcoordinate(graphRect, visiblePoints), rightCursor.getYcoordinate(graphRect, visiblePoints), paint);
				canvas.restore();
			}
			
			if(EasySense.getGraphTool() == GraphFragment.GraphTool.tArea) {
				// Shading runs from the left cursor's sample to the right cursor's sample;
				// drawEasyArea adds no shape when they are equal.
				drawEasyArea(canvas, graphRect, visiblePoints, leftCursor.getSampleNumber(), rightCursor.getSampleNumber());
			}
		
		}
	}

	protected void drawHorizontalLabels(Canvas canvas, RectF graphRect, GraphLabel[] horlabels) {
		
		paint.setColor(EasySense.getGridColor());	// Always start with this color
		
		// Draw the vertical line on the left
		canvas.drawLine(graphRect.left, graphRect.bottom, graphRect.left, graphRect.top, paint);	// Always draw the left line
		
		// The legend sits below the labels
		float y = graphRect.bottom + EasySense.getLabelTextSize();
		
		float tickSize = EasySense.getTickWidth();
		float axisLegendSize =  EasySense.getAxisLegendTextSize();
		
		// Baseline for the legend and info text: bottom + label size + half a tick + legend size +
		// border. Label 15, tick 10, legend 20 and border 10 place it 50 pixels below the plot.
		y += tickSize / 2;
		y += axisLegendSize;
		y += EasySense.getBorder();
		
		if(mXlegend != null) {
			paint.setTextSize(axisLegendSize);
			drawGraphCenteredText(canvas, graphRect, y, mXlegend, paint);
		}
		
		if(mInfoText != null) {	// Set when working with cursors
			paint.setTextSize(EasySense.getLabelTextSize());
			// Shares the x legend's baseline but starts at the plot's left edge, while the legend
			// is centred.
			canvas.drawText(mInfoText, graphRect.left, y, paint);
		}
		
		// Draw the horizontal labels
		if(horlabels != null) {
			boolean bGridOn = EasySense.isGridOn();
			
			paint.setTextSize(EasySense.getLabelTextSize());
				
			for(int i=0; i<horlabels.length; i++) {
			
				long dataX = ZoomAndScroll.getSamplePositionFromPercentX(horlabels[i].mNormalisedPosition);	// The true position in the data (based on the percentage on the scale).
				float intersectionX = ZoomAndScroll.getXplotPositionFromSamplePosition(graphRect, dataX);
				
				// Labels whose sample lies outside the visible window are skipped entirely,
				// including their tick and grid line.
				if(ZoomAndScroll.isXvisible(dataX)) {
					if(bGridOn) {
					canvas.drawLine(intersectionX, graphRect.top, intersectionX, graphRect.bottom, paint);
					}
					canvas.drawLine(intersectionX, graphRect.bottom - (tickSize/2), intersectionX, graphRect.bottom + (tickSize/2), paint);// vertical mark
		
					paint.setTextAlign(Paint.Align.CENTER);
					// The last label is right-aligned so its text ends at its tick instead of
					// running past it; all other labels are centred.
					if(i == (horlabels.length-1)) {
						paint.setTextAlign(Paint.Align.RIGHT);
					}
					String s = horlabels[i].mLabel;
					canvas.drawText(s, intersectionX, graphRect.bottom + EasySense.getLabelTextSize() + (tickSize/2), paint);
				}
			}
		}
	}
	
	/**
	 * Builds a triangle with its apex at (left, top) and a base wd pixels below, reaching wd/2 to
	 * each side; with wd 30 the base spans left-15 to left+15. It also copies the shared paint
	 * into paintMarker as a fill, so callers set the colour first.
	 */
	protected Path drawCursorMarkerPath(float left, float top, int wd) {
		Path p = new Path();
		paintMarker.set(paint);
		paintMarker.setStyle(Paint.Style.FILL);
		
		p.moveTo(left, top);
		p.lineTo(left - wd/2, wd + top);
		p.lineTo(wd/2 + left, wd + top);
		p.lineTo(left, top);
		
		return p;
	}
	
	public RectF getEasyVisiblePoints() {
		
		return ZoomAndScroll.getVisiblePoints();		
	}
	
	/**
	 * Linear map from a normalised value to a pixel: bottom plus the offset from
	 * visiblePoints.bottom times the scale. When visiblePoints has top 100 and bottom 0, its
	 * height is -100, so for a 400 pixel plot the scale is -4 and a value of 25 lands 100 pixels
	 * above the bottom.
	 */
	protected float getYplotPosition(RectF graphRect, RectF visiblePoints, float dataY) {

		float yscale = graphRect.height()/visiblePoints.height();
		return (graphRect.bottom + ((dataY - visiblePoints.bottom) * yscale));	
	}	
	
	/**
	 * Same linear map for x: a dataX equal to visiblePoints.left lands on graphRect.left.
	 */
	public float getXplotPosition(RectF graphRect, RectF visiblePoints, float dataX) {
			
		float xscale = graphRect.width()/visiblePoints.width();
		return (graphRect.left + ((dataX - visiblePoints.left) * xscale));				
	}	
	
	/**
	 * Subtracts in long arithmetic after truncating the window start, which keeps large sample
	 * indices exact where a float would round them.
	 */
	public double getXplotPositionUsingDouble(RectF graphRect, RectF visiblePoints, long dataX) {		
		double xscale = graphRect.width()/visiblePoints.width();
		
		long o = (dataX - (long)visiblePoints.left);
		double offsetX = o * xscale;
		
		return (graphRect.left + offsetX);				
	}	
	
	/**
	 * Intersects the given path in place with a rect inset 200 pixels on three sides and 5 at the
	 * bottom, then adds that rect's outline to the same path.
	 */
	public void testPathOperations(Path path, RectF graphRect, RectF visiblePoints) {
		if(testPath == null) {
			testPath = new Path();
		}
		
		testPath.reset();
		testPath.addRect(graphRect.left + 200, graphRect.top + 200, graphRect.right - 200, graphRect.bottom - 5, Path.Direction.CCW);		
		
		path.op(testPath, Path.Op.INTERSECT);
		
		path.addPath(testPath);
	}
 	
	/**
	 * Intersects with the visible window in data units, not pixels, so it applies to a path before
	 * it is transformed. The returned Path is the reused mCroppedPath field, so the next call
	 * overwrites it.
	 */
	public Path cropToViewPort(Path path, RectF graphRect, RectF visiblePoints) {
		if(mCroppedPath == null) {
			mCroppedPath = new Path();
		}
		
		mCroppedPath.reset();
		
		mCroppedPath.addRect(visiblePoints.left, visiblePoints.top, visiblePoints.right, visiblePoints.bottom, Path.Direction.CCW);
		mCroppedPath.op(path, Path.Op.INTERSECT);
		
		return(mCroppedPath);		
	}

	/**
	 * Reconfigures the shared seriesPaint, which drawAllEasySeries also uses, so a caller's later
	 * changes stay until the next configuration.
	 */
	protected Paint getSeriesPaint(float lineThickness, int color) {
		if(seriesPaint == null) {
			seriesPaint = new Paint();
		}

		seriesPaint.setStrokeWidth(lineThickness);
		seriesPaint.setStyle(Paint.Style.STROKE);
		seriesPaint.setStrokeCap(Paint.Cap.SQUARE);
		seriesPaint.setColor(color);
		
		return seriesPaint;
	}

	protected Paint paintBackground;	// For area fill
	protected Paint paintMarker;
	
	/**
	 * Draws each displayed channel's precomputed bar path, scaled and shifted into the plot like
	 * the line series and clipped to the plot; in line mode it returns at once.
	 */
	public void drawAllEasyBars(Canvas canvas, RectF graphRect, RectF visiblePoints) {
		
		EasySense.PlotType ePlotType = EasySense.PlotType.get();
		
		if(ePlotType.equals(EasySense.PlotType.plotLine) == true) {
			return;
		}	// Not looking for bars
		
		// Side-by-side offsets apply only when the x axis is in reading mode; otherwise every
		// channel's bars share the same x and use the configured line width.
		boolean bOffset = xAxisScale.getXaxisScale().equals(xAxisScale.xReading);
		
		canvas.save();
		canvas.clipRect(graphRect);
		
		Path p = new Path();
		
		int[] seriesToUse = Interface.getListOfOnChannels();
		
		int bars = seriesToUse.length;
		// Using one slot more than there are channels leaves a gap between neighbouring groups of
		// bars.
		int positions = bars + 1;

		for(int ii=0; (ii<seriesToUse.length) && (bars > 0); ii++) {
			
			ChannelInfo ch = Interface.getChannel(seriesToUse[ii]);
			
			if(ch.isDisplayed() == false || ch.isNoSensor() || ch.isOn() == false) {
				continue;
			}
			
			int channel = seriesToUse[ii];
			
			p.reset();
			
			paintBackground.setColor(ch.getColor());

			RectF scaledVisiblePoints = ZoomAndScroll.getVisiblePointsForScale(Interface.getChannelNormalisedDisplayRangeMin(channel),
					 														   Interface.getChannelNormalisedDisplayRangeMax(channel));	

			double xScale = graphRect.width()/scaledVisiblePoints.width();

			double yScale = graphRect.height()/scaledVisiblePoints.height();
			
			double yPlot = 0;
			double startBars = (-xScale/2);	// Half a notch to one side so the last bar doesn't get clipped off
			double xPlot = 0;
			
			double barWidth = EasySense.getLineWidth();

			if(bOffset) {
				// Each channel gets its own slot, with one spare slot between groups
				barWidth = xScale / positions;
				// With three channels and 40 pixels per sample: positions is 4, width 10 and start
				// -20, so indexes 0, 1 and 2 shift by -10, 0 and +10 and sit centred on the
				// sample. The index also counts skipped channels, so their slot stays empty.
				xPlot = (xScale / positions) * ii + startBars + barWidth;
			}
				
			Path barPath = new Path(ch.getBarPath());
			
			if(barPath != null) {
				Matrix xMat = new Matrix();
				Matrix xMat2 = new Matrix();
				 
				// The path's origin goes where sample 0 and normalised 100 plot; taking the
				// absolute Y scale makes path y grow downward from that top level.
				xPlot += getXplotPosition(graphRect, scaledVisiblePoints, 0);
				yPlot = getYplotPosition(graphRect, scaledVisiblePoints, 100);
				xMat.setScale((float) xScale, (float) Math.abs(yScale), 0, 0);
				xMat2.setTranslate((float) xPlot, (float) yPlot);

				barPath.transform(xMat);
				barPath.transform(xMat2);
				
				Paint ourPaint = getSeriesPaint((float)barWidth, ch.getColor());
				// A butt cap stops the stroke at the path's ends, whereas the square cap would
				// extend it by half the width.
				ourPaint.setStrokeCap(Paint.Cap.BUTT);// Looks tidier		
				
			canvas.drawPath(barPath, ourPaint);
			}
			
			p.reset();
		}
		
		canvas.restore();
	}
	
	/**
	 * Line-mode counterpart of drawAllEasyBars: each channel that is displayed, has a sensor and
	 * is on has its path copied, scaled by its display range, translated, and stroked in its
	 * colour inside the clipped plot.
	 */
	public void drawAllEasySeries(Canvas canvas, RectF graphRect, RectF visiblePoints) {
		
		if(EasySense.PlotType.get().equals(EasySense.PlotType.plotLine) == false) {
			return;
		}	// Only drawing when in Line mode

		canvas.save();
		canvas.clipRect(graphRect);
		
		if(seriesPaint == null) {
			seriesPaint = new Paint();
		}

		seriesPaint.setStrokeWidth(EasySense.getLineWidth());
		seriesPaint.setStyle(Paint.Style.STROKE);
		seriesPaint.setStrokeCap(Paint.Cap.ROUND);
		
		if(mStatsPaint == null) {
			mStatsPaint = new Paint();
		}
		mStatsPaint.setStrokeWidth(EasySense.getLineWidth());
		mStatsPaint.setStyle(Paint.Style.STROKE);
		mStatsPaint.setColor(Color.BLACK);

		Path p = new Path();
		
		// Loops over every channel index, unlike the bars, which use only the on channels, and
		// filters with the same three checks.
		int len = Interface.getNumberOfChannels();
		
		for(int i=0; i<len; i++) {
						
			ChannelInfo ch = Interface.getChannel(i);
			
			if(ch.isDisplayed() == false || ch.isNoSensor() || ch.isOn() == false) {
				continue;
			}
			
			p.reset();
			
			seriesPaint.setColor(ch.getColor());	// Change the color

			RectF scaledVisiblePoints = ZoomAndScroll.getVisiblePointsForScale(Interface.getChannelNormalisedDisplayRangeMin(i),
					 														   Interface.getChannelNormalisedDisplayRangeMax(i));
			float xScale = graphRect.width()/scaledVisiblePoints.width();

			float bitmapHeight = graphRect.height();
			float yScale = bitmapHeight/scaledVisiblePoints.height();

			float xPlot = 0;
			float yPlot = 0;
			
			// Copied so the transforms below leave the channel's stored path untouched.
			Path path = new Path(ch.getPath());
			
			if(path != null) {
				Matrix xMat = new Matrix();
				Matrix xMat2 = new Matrix();
				 
				xPlot = getXplotPosition(graphRect, scaledVisiblePoints, 0);
				yPlot = getYplotPosition(graphRect, scaledVisiblePoints, 100);
				xMat.setScale(xScale, Math.abs(yScale), 0, 0);
				xMat2.setTranslate(xPlot, yPlot);

				path.transform(xMat);
				path.transform(xMat2);
				
			canvas.drawPath(path, seriesPaint);
			}
			p.reset();
		}
		
		canvas.restore();
	}
	
	// Returns the text bounds
	public RectF drawGraphCenteredText(Canvas canvas, RectF graphRect, float y, String text, Paint p) {
		
		// Centring and the returned bounds both use the shared paint's measurements rather than
		// p's, so the text is centred as p draws it only when the two text sizes match. The bounds
		// come from getTextBounds, so they are relative to the text origin, not to where the text
		// was drawn.
		p.setTextAlign(Paint.Align.LEFT);
		float textWidth = paint.measureText(text);
		float offset = graphRect.width() - textWidth;
		offset /= 2;
		canvas.drawText(text, graphRect.left + offset, y, p); 
	
		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);	
		return new RectF(r);
	}
	
	/**
	 * Created once with the label size, grid colour and a stroke of twice the line width, so later
	 * changes to those settings do not reach it; the alignment is reset to left on every call.
	 */
	public Paint getAnnotationPaint() {
		if(mAnnotationPaint == null) {
			mAnnotationPaint = new Paint();				
			mAnnotationPaint.setTextSize(EasySense.getLabelTextSize());
			mAnnotationPaint.setAntiAlias(true);
			
			mAnnotationPaint.setStrokeWidth(EasySense.getLineWidth() * 2);
			mAnnotationPaint.setColor(EasySense.getGridColor());
		}
		
		mAnnotationPaint.setTextAlign(Paint.Align.LEFT);
		
		return mAnnotationPaint;		
	}
	
	public Paint getAnnotationBackgroundPaint() {
		if(mAnnotationBackgroundPaint == null) {
			mAnnotationBackgroundPaint = new Paint();				
			mAnnotationBackgroundPaint.setColor(0xFFFFFF00);	// yellow
			mAnnotationBackgroundPaint.setStrokeWidth(4);
			mAnnotationBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		
		return mAnnotationBackgroundPaint;		
	}
	
	public float getAnnotationPadding() {
		return EasySense.getLineWidth() * 2;
	}		
	
	/**
	 * Text bounds from getTextBounds are relative to the baseline, so top is negative. Widening
	 * right and bottom by two paddings leaves room for padding on each side: padding 4 and bounds
	 * 0,-12,50,3 give 0,-12,58,11.
	 */
	public Rect getAnnotationRect(String label) {	
		
		Rect r = new Rect();
		int padding = (int)getAnnotationPadding();
		
		getAnnotationPaint().getTextBounds(label, 0, label.length(), r);
		
		r.right += padding * 2;	// Add the left and right padding
		r.bottom += padding * 2;	// Add the top and bottom padding
		
		return r;
	}
		
	/**
	 * Places the label's box at (x, y), flipped to the left of x when it would cross the plot's
	 * right edge. drawEasyStats passes graphRect.right, so any non-empty label there always flips
	 * left.
	 */
	public Rect drawAnnotation(Canvas canvas, RectF graphRect, float x, float y, String label) {
		
		int padding = (int)getAnnotationPadding();

		float tx = x;
		Rect r = getAnnotationRect(label);
		float ty = y;
		
		// Check if off the right of the graph area
		if(r.width() + x > graphRect.right) {
			tx = x - r.width() - padding;
		}
		
		if(y < graphRect.top) {
			ty = y;
		}

		// Offsetting the bounds by the text origin and drawing the text at the origin plus padding
		// leaves one padding of background around the glyphs.
		r.offset((int)tx, (int)ty);	// Move so that the text sits on the line
		canvas.drawRect(r, getAnnotationBackgroundPaint());	// Make a background so it reads more easily
		canvas.drawText(label, tx + padding, ty + padding, getAnnotationPaint());
		
		return(r);
		
	}
	
	/**
	 * Draws the title centred just above the plot with the annotation paint; the shared paint's
	 * small text size affects only how the title is centred.
	 */
	public void drawEasyTitle(Canvas canvas, RectF graphRect, String title) {
		paint.setColor(EasySense.getGridColor());	// Always start with this color
		paint.setTextSize(ViewHelper.getSmallTextSize(mContext));	
		
		String text = title;
		float yPos = graphRect.top - 4;
		drawGraphCenteredText(canvas, graphRect, yPos, text, getAnnotationPaint());
	}	

	/**
	 * Cursors compute their own channel range, while statistics and best fit get the selected
	 * channel's display range, so their lines match that channel's plotted series.
	 */
	public void drawEasyTools(Canvas canvas, RectF graphRect, RectF visiblePoints) {
		
		int selectedChannelI = Interface.getSelectedChannel();
		RectF scaledPoints = ZoomAndScroll.getVisiblePointsForScale(Interface.getChannelNormalisedDisplayRangeMin(selectedChannelI),
                												   Interface.getChannelNormalisedDisplayRangeMax(selectedChannelI));

		drawEasyCursors(canvas, graphRect, visiblePoints);
		if(EasySense.getGraphTool() == GraphFragment.GraphTool.tStatistics) {
			drawEasyStats(canvas, graphRect, scaledPoints);
		}
		if(EasySense.getGraphTool() == GraphFragment.GraphTool.tBestFit) {
			drawEasyBestFit(canvas, graphRect, scaledPoints);
		}
	}
	
	/**
	 * Appends a horizontal segment across the full plot width at the value's height; values
	 * outside the visible Y range add nothing.
	 */
	public void drawDashedVerticalLineToPath(Path path, float normalisedY, Canvas canvas, RectF graphRect, RectF visiblePoints) {
		
		if(ZoomAndScroll.isYvisible(normalisedY)) {
			float y = getYplotPosition(graphRect, visiblePoints, normalisedY);
			
			// Add the line to the path
			path.moveTo(graphRect.left, y);
			path.lineTo(graphRect.right, y);
		}
		
	}
	
	/**
	 * Magenta dashes of 20 on and 10 off; only the stroke width is refreshed from the current line
	 * width on each call.
	 */
	public Paint getDashPaint() {
		if(mDashPaint == null) {
			mDashPaint = new Paint();
	        mDashPaint.setAntiAlias(true);
	        mDashPaint.setDither(true);
	        mDashPaint.setARGB(0xff, 0x00, 0x00, 0x00);
	        mDashPaint.setColor(Color.MAGENTA);
	        mDashPaint.setStyle(Paint.Style.STROKE);
	        mDashPaint.setPathEffect(new DashPathEffect(new float[] { 20, 10 }, 0));			
		}
		
		mDashPaint.setStrokeWidth(EasySense.getLineWidth());
		
		return mDashPaint;
	}
	
	// Dashed lines and labels for the min, max and mean of the selected channel
	public void drawEasyStats(Canvas canvas, RectF graphRect, RectF visiblePoints) {
		
		int selectedChannel = Interface.getSelectedChannel();
		ChannelInfo channel = Interface.getChannel(selectedChannel);

		if(mStatsPath == null) {
			mStatsPath = new Path();
		}
		// The min, max and mean lines go into one path and are stroked with a single dashed draw.
		mStatsPath.reset();
		
		if(channel != null) {
			
			drawDashedVerticalLineToPath(mStatsPath, channel.getNormalisedMin(), canvas, graphRect, visiblePoints);
			drawDashedVerticalLineToPath(mStatsPath, channel.getNormalisedMax(), canvas, graphRect, visiblePoints);
			drawDashedVerticalLineToPath(mStatsPath, channel.getNormalisedMean(), canvas, graphRect, visiblePoints);
			canvas.drawPath(mStatsPath, getDashPaint());

			// Now add the annotation
			if(ZoomAndScroll.isYvisible(channel.getNormalisedMean())) {

				float y = getYplotPosition(graphRect, visiblePoints, channel.getNormalisedMean());
				getXplotPosition(graphRect, visiblePoints, channel.getNoOfSamples());
				// All three labels are placed at the plot's right edge, so drawAnnotation moves
				// them to its left; they appear only when the mean is in view.
				Rect rMean = drawAnnotation(canvas, graphRect, graphRect.right, y, channel.getMeanString());
				y = getYplotPosition(graphRect, visiblePoints, channel.getNormalisedMax());	
				
				// Keep the max label clear of the mean label
				if(y > rMean.top) {
					// If the max would sit below the mean box's top, as when max and mean
					// coincide, it is raised to half a box height above that top.
					y = rMean.top - (rMean.height() /2);
				}			
				
				drawAnnotation(canvas, graphRect, graphRect.right, y, channel.getMaxString());
				y = getYplotPosition(graphRect, visiblePoints, channel.getNormalisedMin());
				
				// Keep the min label clear of the mean label
				if(y - rMean.bottom < rMean.height()) {
					// When the min lies less than one box height below the mean box's bottom, it
					// is pushed to half a box height below it.
					y = rMean.bottom + (rMean.height() /2);
				}	
				
				drawAnnotation(canvas, graphRect, graphRect.right, y, channel.getMinString());		
			}
		}
	}
	
	/**
	 * Draws the fit line between its start and end samples, using normalised y values from the
	 * channel, then labels it just right of and above the end point; nothing is drawn when either
	 * sample has no time.
	 */
	public void drawEasyBestFit(Canvas canvas, RectF graphRect, RectF visiblePoints) {
		
		int selectedChannel = Interface.getSelectedChannel();
		ChannelInfo channel = Interface.getChannel(selectedChannel);
		
		int xStart = channel.getBestFitStartX();
		int xEnd = channel.getBestFitEndX(); 
	
		float yStart = channel.getBestFitNormalisedY(xStart);	
		float yEnd = channel.getBestFitNormalisedY(xEnd);	
				
		TimeSpan sEnd = Interface.getTimeAtPosition(xEnd);
		TimeSpan sStart = Interface.getTimeAtPosition(xStart);
		
		if(sStart != null && sEnd != null){ 
			canvas.save();
	        canvas.clipRect(graphRect);
	        
	        // The line and its label are placed by the x axis's own coordinate for each sample, as
	        // the area is.
	        float x0 = getXplotPosition(graphRect, visiblePoints, xAxisScale.getXcoordinateForPosition(xStart));
			float y0 = getYplotPosition(graphRect, visiblePoints, yStart);
			float x1 = getXplotPosition(graphRect, visiblePoints, xAxisScale.getXcoordinateForPosition(xEnd));
			float y1 = getYplotPosition(graphRect, visiblePoints, yEnd);
	        
	        canvas.drawLine(x0, y0, x1, y1, getDashPaint());
	        canvas.restore();
    		
        	String text = channel.getBestFitString(xAxisScale.getIntervalInCurrentScale());
    		if(text != null) {
    			// The label is drawn after the clip is restored, at the end point's position, so
    			// it is not limited to the plot area.
    			drawAnnotation(canvas, graphRect, x1 + getAnnotationPadding(), getYplotPosition(graphRect, visiblePoints, yEnd) - getAnnotationPadding(), text);
    		}
		}
	}
	
	/**
	 * Fills between the selected channel's samples and a baseline, one shape per sample pair from
	 * startSamplePos up to endSamplePos. Because k+1 reaches endSamplePos, endSamplePos must be
	 * below the data size. If start is after end, the loop does not run and an empty path is
	 * filled.
	 */
	public void drawEasyArea(Canvas canvas, RectF graphRect, RectF visiblePoints, int startSamplePos, int endSamplePos) {

		Path p = null;
		canvas.save();
		canvas.clipRect(graphRect);
		
		int selectedChannel = Interface.getSelectedChannel();
		ChannelInfo channel = Interface.getChannel(selectedChannel);
		
		// Pixel height of the channel's zero value, found by normalising 0 into the same 0 to 100
		// scale as the samples.
		float yPlotZero = getYplotPosition(graphRect, visiblePoints, Interface.normaliseSampleRange100(selectedChannel, 0.0f));
		
		if(startSamplePos != endSamplePos && endSamplePos < channel.mNormalisedData.size()) {
			p = new Path();
			p.reset();
		
			paintBackground.setColor(getSemiTransparentColor(channel.getColor()));

			// With zero at 700 pixels and the bottom at 600, 600 is used, since a smaller pixel y
			// is higher on screen.
			int yCompare = (int) Math.min(yPlotZero, graphRect.bottom);	// The area is bounded by the zero line or the bottom of the graph
	
			for(int k=startSamplePos; k<endSamplePos; k++) {
						
				int y1 = (int) getYplotPosition(graphRect, visiblePoints, channel.getNormalisedSample(k));		
				int x1 = (int)getXplotPosition(graphRect, visiblePoints, xAxisScale.getXcoordinateForPosition(k));
				
				int y2 = (int) getYplotPosition(graphRect, visiblePoints, channel.getNormalisedSample(k+1));		
				int x2 = (int)getXplotPosition(graphRect, visiblePoints, xAxisScale.getXcoordinateForPosition(k+1));
				
				if(k == startSamplePos) {
					p.moveTo(x1, yCompare);
				}
				
				if(k >= startSamplePos && k < endSamplePos) {
					drawAreaForPointPair(p, x1, y1, x2, y2, yCompare);
				}
			}
		}
	
		if(p != null) {
			p.close();
		    canvas.drawPath(p, paintBackground);
		}
		
		canvas.restore();
	}

	/**
	 * Adds the shape between two points and the baseline. When the segment crosses the baseline,
	 * it splits the segment at the crossing so each part stays on one side. For (0,100) to
	 * (10,300) with baseline 200 the crossing is (200-100)*10/200 + 0 = 5, giving (0,100)-(5,200)
	 * and (5,200)-(10,300); both end on the baseline, so they are added directly.
	 */
	private void drawAreaForPointPair(Path p, int x1, int y1, int x2, int y2, int yCompare) {

		int y1Diff = Integer.signum(y1 - yCompare);
		int y2Diff = Integer.signum(y2 - yCompare);
		
		if(y1Diff != y2Diff && y1Diff != 0 && y2Diff != 0) {
			// Crossed the 0 line. Draw just up to there and recurse for the remainder
			if(x2-x1 != 0) {
				float xIntercept =  yCompare - y1;
				xIntercept *= (x2-x1);
				xIntercept /= (y2-y1);
				xIntercept += x1;
				
				if(xIntercept >= x2) {
					xIntercept = x2;	// We are equal at the end
				}
				
				drawAreaForPointPair(p, x1, y1, (int)xIntercept, yCompare, yCompare);
				drawAreaForPointPair(p, (int)xIntercept, yCompare, x2, y2, yCompare);
			}
		}
		else {
			// No crossover, so add this point to the shape
			p.moveTo(x1, yCompare);
			p.lineTo(x1, y1);
			p.lineTo(x2, y2);
			p.lineTo(x2, yCompare);			
		}
	}
	
	/**
	 * Applies the zoom factors and posts a redraw; onScale passes factors relative to the zoom at
	 * the start of the gesture.
	 */
	public void setZoom(float x, float y) {
		ZoomAndScroll.zoom(x, y);
		GraphGraphView.this.mGraphView.redrawAll();
	}
	
	public void setZoomMaxX(long maxX) {
		// Call this whenever there is a chance the range has changed.
		ZoomAndScroll.setMaxX(maxX);
		// Also resets the visible window to the full range, which drops any current horizontal
		// zoom.
		ZoomAndScroll.setStartAndEndX(0, maxX);
		
	}
	
	/**
	 * The active tool, or null; selectGraphTool sets it and toolNone clears it.
	 */
	Tool mCurrentTool = null;

	/**
	 * Called after cursor moves and data updates; does nothing when no tool is active.
	 */
	public void updateTool() {
		
		if(mCurrentTool != null) {
			mCurrentTool.update();
		}	
	}
	
	/**
	 * Always tears down the current tool first, so a new tool's constructor starts with cursors
	 * off and latest values blank. Tool touch mode is enabled for every choice except tNone,
	 * including statistics, which shows no cursors.
	 */
	public void selectGraphTool(GraphFragment.GraphTool eGraphTool) {
		
		toolNone(true);
		
		switch(eGraphTool) {
			case tArea:
				mCurrentTool = new ToolArea();
				break;
			case tBestFit:
				mCurrentTool = new ToolBestFit();
				break;
			case tGradient:
				mCurrentTool = new ToolGradient();
				break;
			case tInterval:
				mCurrentTool = new ToolInterval();
				break;
			case tValues:
				mCurrentTool = new ToolValues();
				break;
			case tStatistics:
				mCurrentTool = new ToolStatistics();
				break;
			case tNone:
				toolNone(true);
				break;
			default:
				break;
		}
		
		if(eGraphTool.equals(GraphFragment.GraphTool.tNone) == false) {
			mGraphTouchListener.setToolsEnabled(true);
		}
	}


	// Tool base class
	abstract public class Tool {
		
		/**
		 * Only posts a redraw. ToolArea, ToolGradient, ToolInterval, ToolStatistics and
		 * ToolBestFit call it at the end of their own update; ToolValues does not.
		 */
		public void update() {
			CompoundLineGraphView.this.redrawGraphOnUiThread();
		}
		
		/**
		 * Undoes what tools set up: cursors, latest values and the point highlight. The subclasses
		 * that override it call it first.
		 */
		public void remove() {
			// Called before we remove
			GraphCursors.allOff();
			Interface.blankLatestValues();
			Interface.setHightlightSelectedPoint(false);
		}
	}
	
	/**
	 * Clears the current tool, then turns off tool touch handling, so touches go back to panning,
	 * zooming and menus.
	 */
	public void toolNone(boolean bOn) {
		
		if(mCurrentTool != null) {
			mCurrentTool.remove();
			mCurrentTool = null;
		}
		
		mGraphTouchListener.setToolsEnabled(false);
		GraphCursors.allOff();
		setInfoText(null);
		Interface.blankLatestValues();
	}
	
	/**
	 * Single-cursor readout: the cursor's sample becomes the selected point and sets the latest
	 * value of each listed channel.
	 */
	public class ToolValues extends Tool {

		int[] channelsToUpdate = null;
		
		@SuppressWarnings("deprecation")
		ToolValues() {
			super();
			// The channel list is taken once here, so channels turned on later are not updated by
			// this tool.
			channelsToUpdate = Interface.getListOfOnChannels();	
			
			GraphCursors.allOff();
			GraphCursors.showOneCursor(50);
			GraphGraphView.this.mGraphView.redrawGraph();
		
			Interface.setHightlightSelectedPoint(true);
			EasySense.tableMessage("");
			Interface.setSelectedPoint(GraphCursors.getLeftCursor().getSampleNumber());
			Interface.reposition();
			EasySense.redrawGraph();
		}
		
		 public void update() {
			 
				Interface.reposition();
				
				// Acts only when exactly one cursor is visible.
				if(GraphCursors.getNumberVisible() == 1) {
					int newPosition = GraphCursors.getLeftCursor().getSampleNumber();
					
					EasySense.touchMessage("pen position = " + newPosition);
				
					for(int i=0; i<channelsToUpdate.length;i++) {
						int channel = channelsToUpdate[i];
						Interface.setLatestValueByX(channel, newPosition);
					}
					Interface.setSelectedPoint(newPosition);
				}
		 }
		};

	/**
	 * Shows two cursors and reports, for each on channel, the area between them converted to the
	 * channel's value times x tick units.
	 */
	public class ToolArea extends Tool {

		int mXtickSize = 1;

		@SuppressWarnings("deprecation")
		ToolArea() {
			super();
			
			com.quaderen.easysense.TS logDuration = Interface.getLogDuration();
			mXtickSize = Math.round(logDuration.getAs(logDuration.getXTickUnits()).floatValue());
			
			GraphCursors.allOff();
			GraphCursors.showTwoCursors(40, 60);

			int[] channels = Interface.getListOfOnChannels();
			
			for(int i=0; i<channels.length; i++) {
				// Units are set here, before the first update, so the table shows the combined
				// unit at once.
				Interface.setLatestUnits(channels[i], Interface.getChannelUnits(channels[i]) + " " + Interface.getLogDuration().getXTickUnits());
			}	
			
			update();
			GraphGraphView.this.mGraphView.redrawAll();
		}
		
		public void remove() {
			// Called before we remove
			super.remove();
		}
		
		public void update() {
			
			// Values are reset on every update, so with fewer than two cursors the table shows
			// none.
			Interface.resetLatestValues();
			int[] channels = Interface.getListOfOnChannels();
			
			TS xInterval = Interface.getLogInterval();
			TimeSpan.Units xUnits = Interface.getLogDuration().getXTickUnits();
			
			if(GraphCursors.getNumberVisible() == 2) {
				for(int i=0; i<channels.length; i++) {
					int x1 = GraphCursors.getLeftCursor().getSampleNumber();
					int x2 = GraphCursors.getRightCursor().getSampleNumber();
					
					float area = Interface.calculateArea(channels[i], x1, x2);

					// Scales the sample-based area by the log interval in microseconds, then
					// divides by the tick unit's conversion factor. For instance, with a factor of
					// 1000000 and an interval of 500000 us, an area of 12 becomes 6.
					area *= xInterval.getAs(TimeSpan.Units.us);	// Change to absolute units for consistency.
					area /= (float)xUnits.getConversionFactor();
					Interface.setLatestValue(channels[i], area);
					
					Interface.setLatestUnits(channels[i], Interface.getChannelUnits(channels[i]) + " " + Interface.getLogDuration().getXTickUnits());
				}
			}
			
			super.update();
		}
	};

	public class ToolGradient extends Tool {
		
		TS mInterval = null;
		
		@SuppressWarnings("deprecation")
		ToolGradient() {
			super();

			int channel = Interface.getSelectedChannel();
			
			GraphCursors.allOff();
			
			// Starting interval; updateGradient replaces it using the gap between the cursors.
			mInterval = new TS(TimeSpan.Units.us, Interface.getIntervalInMicroSeconds());
			mInterval.optimiseUnits();
		
			GraphCursors.showTwoCursors(40, 60);

			updateGradient(channel);	// First update
			update();
		}
		
		public void remove() {
			super.remove();
		}

		/**
		 * Gradient per x tick unit: the value difference between the cursors over the time between
		 * them. Cursors 20 samples apart at 100000 us give 2000000 us; if the tick units turn that
		 * into 2, a rise of 4 gives 2.
		 */
		protected void updateGradient(int channel) {
			
			int x0 = GraphCursors.getLeftCursor().getSampleNumber();
			int x1 = GraphCursors.getRightCursor().getSampleNumber();
					
			int diff = Math.abs(x1 - x0);
			// Uses the absolute gap, so the sign comes only from the value difference.
			mInterval.setTo(TimeSpan.Units.us, diff * Interface.getIntervalInMicroSeconds());
			
			TimeSpan.Units xTickUnits = Interface.getLogDuration().getXTickUnits();
			mInterval.optimiseUnits();
			
			int[] channelsToUpdate = Interface.getListOfOnChannels();	
			
			for(int i=0; i<channelsToUpdate.length; i++) {
				int c = channelsToUpdate[i];
				
				float cursor0y = Interface.getDataSample(c, x0);
				float cursor1y = Interface.getDataSample(c, x1);
				// Cursors on the same sample make the divisor zero, and float division then gives
				// an infinite or NaN value instead of throwing.
				float gradient = (cursor1y - cursor0y) / mInterval.getAs(xTickUnits);
				Interface.setLatestValue(c, gradient);
				Interface.setLatestUnits(c, Interface.getChannelUnits(c) + "/" + xTickUnits);
			}			
		}
		
		/**
		 * Writes a per-sample gradient for each on channel, then updateGradient overwrites those
		 * values with the per-time gradient; both happen only when two cursors are visible.
		 */
		public void update() {

				int[] c = Interface.getListOfOnChannels();
				int channel = Interface.getSelectedChannel();
				
				if(GraphCursors.getNumberVisible() == 2) {
					
					for(int i=0; i<c.length; i++) {
						int x1 = GraphCursors.getLeftCursor().getSampleNumber();
						float y1 = Interface.getDataSample(c[i], x1);
						int x2 = GraphCursors.getRightCursor().getSampleNumber();
						float y2 = Interface.getDataSample(c[i], x2);
						float gradient = (y2 - y1) / (x2 - x1);
						Interface.setLatestValue(c[i], gradient);
						
						// Tell the table what the X scale units are	
						Interface.setLatestUnits(c[i], Interface.getChannelUnits(c[i]) + "/" + Interface.getLogDuration().getXTickUnits());
					}	
					
					updateGradient(channel);
				}
				
				super.update();
		}
	};

	public class ToolInterval extends Tool {

		int[] channelsToUpdate = null;
		
		@SuppressWarnings("deprecation")
		ToolInterval() {
			super();
			
			channelsToUpdate = Interface.getListOfOnChannels();
			
			GraphCursors.allOff();
			GraphCursors.showTwoCursors(40, 60);
			update();
		}
		
		public void update() {
			
			int numCursors = GraphCursors.getNumberVisible();
			long diff = 0;
		
			if(numCursors == 2) {
				
				int x0 = GraphCursors.getLeftCursor().getSampleNumber();
				int x1 = GraphCursors.getRightCursor().getSampleNumber();
	
				// Time gap between the cursors in microseconds, never negative; each channel gets
				// its value difference, right minus left.
				diff = Math.abs(Interface.getTimestampInUs(x0) - Interface.getTimestampInUs(x1));
				
				// Now update the values for each series on screen
				for(int i=0; i<channelsToUpdate.length; i++) {
					int channel = channelsToUpdate[i];
						
					float cursor0y = Interface.getDataSample(channel, x0);
					float cursor1y = Interface.getDataSample(channel, x1);
					Interface.setLatestValue(channel, cursor1y - cursor0y);
					
				}
			}
			
			// Show this in the info area
			TS timeSpan = new TS(TimeSpan.Units.us, diff);
			// With fewer than two cursors diff stays 0, so the info line shows a zero interval.
			timeSpan.optimiseUnits();			
			
			StringBuilder sb = new StringBuilder();
			
			sb.append("Interval = ");
			sb.append(Interface.getFormattedCursorInterval(timeSpan));
			sb.append(" (" + Interface.getFormattedTimeLegend() + ")");
			
			// drawHorizontalLabels draws this info text below the x axis.
			setInfoText(sb.toString());
			super.update();	
		}
	};

	/**
	 * Clears statistics on every on channel, then computes them for the selected channel only, so
	 * drawEasyStats draws lines for that channel alone.
	 */
	public class ToolStatistics extends Tool {
	
		int[] channelsToUpdate = null;
		
		@SuppressWarnings("deprecation")
		ToolStatistics() {
			super();
			channelsToUpdate = Interface.getListOfOnChannels();
			
			GraphCursors.allOff();
			update();
		}
	
		public void update() {
			
			channelsToUpdate = Interface.getListOfOnChannels();
		
			for(int i=0; i<channelsToUpdate.length; i++) {
				int channel = channelsToUpdate[i];
				Interface.resetChannelStatistics(channel);
			}
			Interface.calculateChannelStatistics(Interface.getSelectedChannel());
			
			// Only the graph is redrawn: a whole Interface.redraw would update this tool again.
			super.update();
		}
	
		public void remove() {
			super.remove();
			// Redraws after removal so the statistics lines disappear.
			GraphGraphView.this.mGraphView.redrawAll();
		}
	};

	/**
	 * Fits a line between the two cursors for the selected channel; removal resets the fit on
	 * every on channel.
	 */
	public class ToolBestFit extends Tool {
		
		int mXtickSize = 1;

		@SuppressWarnings("deprecation")
		ToolBestFit() {
			super();
			
			com.quaderen.easysense.TS logDuration = Interface.getLogDuration();
			mXtickSize = Math.round(logDuration.getAs(logDuration.getXTickUnits()).floatValue());
			
			// Does not call allOff first, because toolNone in selectGraphTool has already turned
			// the cursors off.
			GraphCursors.showTwoCursors(40, 60);
			update();
		}
		
		public void remove() {
			super.remove();
			
			int[] channels = Interface.getListOfOnChannels();
			for(int i=0; i<channels.length; i++) {
				Interface.resetBestFit(channels[i]);
			}
		}
		
		public void update() {
			
			int[] channels = Interface.getListOfOnChannels();
			
			if(GraphCursors.getNumberVisible() == 2) {
		
				int channel = Interface.getSelectedChannel();
				
				for(int i=0; i<channels.length; i++) {
					Interface.resetBestFit(channels[i]);
				}
				
				Interface.calculateBestFit(channel, GraphCursors.getLeftCursor().getSampleNumber(), GraphCursors.getRightCursor().getSampleNumber());
				
			}

			super.update();
		}
	};
	
	/**
	 * Moves the pen cursor to a sample position and posts a redraw; the active tool is not updated
	 * here.
	 */
	public void setCursorPosition(int xRequested) {
		GraphCursors.penMove(xRequested);
		
		GraphGraphView.this.mGraphView.redrawAll();
	}

	// Handles all the touch events for the graph - this is called very frequently, so keep it light.
	
	public class GraphTouchListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener,
			GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
		
		// Handle zoom
        ScaleGestureDetector mScaleGestureDetector = null;
        
        GestureDetector mGestureDetector = null;
        
		/**
		 * True between ACTION_DOWN and ACTION_UP in tool mode; only then do moves steer the
		 * cursors.
		 */
		boolean mPenDown = false;
		
        /**
         * Switches onTouch between gesture and menu mode and cursor mode.
         */
        boolean mToolsEnabled = false;
        
        /**
         * View size captured on each gesture event; onScroll uses it to turn pixel distances into
         * data units.
         */
        int mViewWidth = 0;
        int mViewHeight = 0;
        
        int mLastX = 0;
       
        public void setToolsEnabled(boolean bOn) {
        	mToolsEnabled = bOn;
        }
        
        /**
         * Finger spans at the start of a pinch; onScale measures the zoom against these, not
         * against the previous event.
         */
        float lastSpanX = 0;
        float lastSpanY = 0;
        
        /**
         * Zoom factors at the start of a pinch.
         */
        float mXzoom = 1.0f;
        float mYzoom = 1.0f;
        
		GraphTouchListener(Context c) {
    		mScaleGestureDetector = new ScaleGestureDetector(c, this);
    		
    		mGestureDetector = new GestureDetector(c, this);
    	}
		
		// Position across the graph area as a fraction from 0 to 1
		protected float getXPosition(View v, MotionEvent e) {
             
			// With a 1000 pixel view and a 100 pixel left border, a touch at x 550 gives 450/900 =
			// 0.5; touches in the label margin clamp to 0.
			float x_init = e.getX();
			float pWidth_x = v.getWidth() - mLastXborder;
            // The touch is already relative to the view: the plot border is taken away, so x is
            // measured from the plot's left edge.
            float pLeft_x_rel = x_init - mLastXborder;
            float pLeft_x_per = pLeft_x_rel / pWidth_x;
            
            if (pLeft_x_per < 0) pLeft_x_per = 0;
            else if (pLeft_x_per > 1) pLeft_x_per = 1;

            return pLeft_x_per;
		}	
        
        protected int getXposition(View v, MotionEvent e) {
             
            float pLeft_x_per = getXPosition(v, e);
              
            // The fraction of the visible span plus the window start, clamped to the window, then
            // snapped by Interface to the nearest recorded position; start 200, span 400 and 0.5
            // give 400.
            long dataX = (long)(ZoomAndScroll.getCurrentHorizontalSpan() * pLeft_x_per) + ZoomAndScroll.getStartX();
           
            if(dataX > ZoomAndScroll.getEndX()) {
            	dataX = ZoomAndScroll.getEndX();
            }
            if(dataX < ZoomAndScroll.getStartX()) {
            	dataX = ZoomAndScroll.getStartX();
            }
            
            return Interface.getNearestPosition(dataX, xAxisScale.isTimestamp());
		}

    	protected boolean onMove(View v, MotionEvent event) {
    		
    		mViewWidth = v.getWidth();
    		mViewHeight = v.getHeight();
    		
    		// The scale detector sees every event first, and the gesture detector is fed only when
    		// no pinch is in progress, so a pinch does not also scroll.
    		mScaleGestureDetector.onTouchEvent(event);
    		boolean bInProgressAndConsumed = mScaleGestureDetector.isInProgress();

    		if(bInProgressAndConsumed == false) {
    			mGestureDetector.onTouchEvent(event);
    		}
    		
    		return true;
    	}	
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Handle pan, zoom and tool interaction.
			
			boolean bConsumeEvent = true;
			
			// Without a tool, a press opens the menu for the area touched, and the same event
			// still goes to the gesture detectors.
			if(mToolsEnabled == false) {
				
				// Touching outside the graph area opens the matching menu
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// The bottom strip is checked first, so a press in the lower left corner opens
					// the x-axis menu.
					if(event.getY() > mLastYborder + mLastGraphHeight) {
						EasysenseMenu.getInstance().doPopup(mFragmentManager, mContext, R.id.action_xaxis);
					}
					else if(event.getX() < mLastXborder) {
						EasysenseMenu.getInstance().doPopup(mFragmentManager, mContext, R.id.action_yaxis);
					}
					else if(event.getY() < mLastYborder) {
						EasysenseMenu.getInstance().doPopup(mFragmentManager, mContext, R.id.action_title);
					}
					else{
						// Take a snapshot
						EasySense.Snapshot.request();
					}
				}
				
				bConsumeEvent = onMove(v, event);
			}
			else {
				// In tool mode no event reaches the gesture detectors, so panning and pinching are
				// off while a tool is active.
				if(mToolsEnabled) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						GraphCursors.penDown(getXposition(v, event));
						GraphGraphView.this.mGraphView.updateTool();
						mPenDown = true;
						return bConsumeEvent;
					}					
					else if(event.getAction() == MotionEvent.ACTION_UP) {
						mPenDown = false;
						GraphCursors.penUp();
						return bConsumeEvent;
					}
					else if(event.getAction() == MotionEvent.ACTION_MOVE) {
						if(mPenDown) {
							int p = getXposition(v, event);
							// The tool updates here only when penMove reports a change.
							if(GraphCursors.penMove(p)) {
								GraphGraphView.this.mGraphView.updateTool();
							}
							
							// For best fit the point selection is skipped and the move falls
							// through to return false.
							if(EasySense.getGraphTool() != GraphFragment.GraphTool.tBestFit) {
								Interface.setSelectedPoint(p);
								
								GraphGraphView.this.mGraphView.updateTool();
								return bConsumeEvent;
							}
						}
					}
				}
				
				bConsumeEvent = false;
			}
			
			return(bConsumeEvent);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			
			float currentSpanX = detector.getCurrentSpanX();
			float currentSpanY = detector.getCurrentSpanY();
			
			// Ratios against the spans at gesture start: spreading the fingers from 200 to 400
			// pixels gives 0.5, and with a starting factor of 2, setZoom receives 1.
			float x = lastSpanX/currentSpanX;
			float y = lastSpanY/currentSpanY;
			
			if(currentSpanY / currentSpanX	> 2) {	// More vertical than horizontal, we only allow the Y
				x = 1;
			}
			
			EasySense.touchMessage("onScale x=" + x + " y=" + y);
			GraphGraphView.this.mGraphView.setZoom(x*mXzoom, y*mYzoom);
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			EasySense.touchMessage("onScaleBegin");
			
			mXzoom = ZoomAndScroll.getZoomFactorX();
			mYzoom = ZoomAndScroll.getZoomFactorY();
						
			lastSpanX = detector.getCurrentSpanX();
			lastSpanY = detector.getCurrentSpanY();
			
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			
		}

		@Override
		public boolean onDown(MotionEvent e) {
			EasySense.touchMessage("On down");
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			EasySense.touchMessage("onFling");
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			EasySense.touchMessage("onLongPress");
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			EasySense.touchMessage("onScroll x=" + Float.toString(distanceX) + " zoom=" + ZoomAndScroll.getZoomFactorX());
			
			boolean bChanged = false;
			
			// The pixel distance as a fraction of the view, times the visible span in data units;
			// a 50 pixel drag on a 500 pixel view with 1000 samples visible shifts 100 samples.
			float xRelativeShift = ZoomAndScroll.getCurrentHorizontalSpan() * distanceX;
			xRelativeShift /= mViewWidth;
			float yRelativeShift = ZoomAndScroll.getCurrentVerticalSpan() * distanceY;
			yRelativeShift /= mViewHeight;
			
			if(ZoomAndScroll.scrollX(xRelativeShift)) {
				bChanged = true;
			}			
			
			if(ZoomAndScroll.scrollY(yRelativeShift)) {
				bChanged = true;
				// A vertical scroll is also pushed back into the visible Y range; a horizontal
				// scroll relies on scrollX alone.
				GraphGraphView.this.mGraphView.setVisibleY(ZoomAndScroll.getStartY(), ZoomAndScroll.getEndY());
			}
			
			if(bChanged) {
				GraphGraphView.this.mGraphView.redrawAll();
			}
			
			return true;
		}
		
	    @Override
	    public void onShowPress(MotionEvent e) {
			EasySense.touchMessage("onShowPress");
	    }

	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
			EasySense.touchMessage("onSingleTapUp");
	    	return true;
	    }
		
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	
        	// Resets the zoom; the view is updated and redrawn only if zoomOff reports a change.
        	boolean bChanged = ZoomAndScroll.zoomOff();

        	if(bChanged) {
        		GraphGraphView.this.mGraphView.setVisibleX(ZoomAndScroll.getStartX(), ZoomAndScroll.getEndX());
        		GraphGraphView.this.mGraphView.setVisibleY(ZoomAndScroll.getStartY(), ZoomAndScroll.getEndY());
        		GraphGraphView.this.mGraphView.redrawAll();
        	}
        	
        	return bChanged;
        }

	    @Override
	    public boolean onDoubleTapEvent(MotionEvent e) {
	        return false;
	    }

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}		    
	}	
	
	}
}
