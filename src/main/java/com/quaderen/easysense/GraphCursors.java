package com.quaderen.easysense;

// This class manages the cursors on the graph.
public class GraphCursors 
{
	/**
	 * These are built during static initialisation, so the axis scale and zoom state must already
	 * be usable when this class first loads.
	 */
	static GraphCursor mCursorA=new GraphCursor(40,"A"); // Start at 40 percent
	static GraphCursor mCursorB=new GraphCursor(60,"B"); // start at 60 percent

	// Cursor being moved
	static GraphCursor mMovingCursor=null;
	static GraphCursor mStillCursor=null;

	// Singleton class
	protected static GraphCursors mThis=null;
	public static GraphCursors getInstance()
	{
		if(mThis==null) mThis=new GraphCursors();
		return mThis;
	}
	
	// Find the nearest cursor on the visible graphs to the graph data position
	protected static GraphCursor findNearestCursor(int foundGraphSamplePosition)
	{
		GraphCursor nearestCursor=null;
		// B is only considered when A is visible; a lone visible B is never picked, so B is
		// treated as the second cursor only.
		if(mCursorA.isVisible())
		{
			if(mCursorB.isVisible())
			{	// Two cursors on there.
				long distanceA=mCursorA.distanceToSample(foundGraphSamplePosition);
				long distanceB=mCursorB.distanceToSample(foundGraphSamplePosition);
				// On a tie, A wins.
				if(distanceA>distanceB) 
						nearestCursor=mCursorB;
				else
						nearestCursor=mCursorA;
			}
			else
					nearestCursor=mCursorA;
		}
		if(nearestCursor!=null) Zones.logCursors.message("Nearest is " + nearestCursor.getName());
		return nearestCursor;	
	}
	
	// Hide both cursors
	public static void allOff()
	{
		mCursorA.showCursor(false);
		mCursorB.showCursor(false);
	}
	
	// Show one cursor at the given percentage position
	public static void showOneCursor(int percentRange)
	{
		mCursorA.setToPercentRange(percentRange);
		mCursorA.showCursor(true);
		mCursorB.showCursor(false);
	}
	
	// Show two cursors at the given percentage positions
	public static void showTwoCursors(int perc1,int perc2)
	{
		mCursorA.setToPercentRange(perc1);
		mCursorB.setToPercentRange(perc2);
		mCursorA.showCursor(true);
		mCursorB.showCursor(true);
	}
	
	// Add a cursor
	private static void addCursor(int percentRange)
	{
		GraphCursor placeCursor=mCursorA;
		// Fills A first, then B. A third add moves B again.
		if(mCursorA.isVisible()) // use the other cursor if in use
			placeCursor=mCursorB; 
		placeCursor.showCursor(true);
		placeCursor.setToPercentRange(percentRange);
	}	
	
	// Pen down on the graph at a given sample position
	public static void penDown(int pos)
	{
		penMove(pos);
	}
	
	// Pen up stop moving cursor.
	public static boolean penUp()
	{
		mMovingCursor=null;
		return false;
	}

	// Pen moving on a given position in the graph
	public static boolean penMove(int foundGraphSamplePosition)
	{
		boolean moved=false;
		// The cursor is chosen once per drag, at pen down or the first move, and penUp clears it,
		// so a drag keeps hold of the same cursor even if it passes the other one.
		if(mMovingCursor==null)
		{
			mMovingCursor=findNearestCursor(foundGraphSamplePosition); // Find a cursor to move
			mStillCursor=null;
		}
		if (mMovingCursor!=null)
		{
			// The still cursor is always the other one of the pair, whichever cursor is being
			// dragged.
			mStillCursor=mMovingCursor.equals(mCursorA)?mCursorB:mCursorA;
			
			boolean badCursorPosition=false;
			if(mMovingCursor.isVisible())
			{
				if(mStillCursor.isVisible())
				{
					// Can't have the two cursors on the same pixel
					if(mStillCursor.getSampleNumber()==foundGraphSamplePosition)
					{
						badCursorPosition=true;
					}else
					{
						badCursorPosition=false;
					}
				}
			}
			if(mMovingCursor.isVisible() && !badCursorPosition)
			{
				moved=(foundGraphSamplePosition!=mMovingCursor.getSampleNumber())?true:false;
				if(moved) mMovingCursor.moveToPosition(foundGraphSamplePosition);
			}
		}
		return moved;
	}    
	
	// Get left hand visible cursor
	public static GraphCursor getLeftCursor()
	{	
		GraphCursor left=null;
		if(mCursorA.isVisible())
		{
			left=mCursorA;
			if(mCursorB.isVisible())
			{
				// The cursor nearer sample 0 is taken as the left one.
				if(left.distanceToSample(0)>mCursorB.distanceToSample(0)) left=mCursorB;
			}
		}
		
		return left;
	}
	
	// Get right hand visible cursor
	public static GraphCursor getRightCursor()
	{	
		GraphCursor right=null;
		if(getNumberVisible()==2)
		{
			right=getLeftCursor();
			// Only valid with two visible cursors; with one cursor there is no right cursor and
			// null is returned.
			if(right.equals(mCursorA))
					right=mCursorB;
				else
					right=mCursorA;
		}
		return right;
	}
	
	// How many visible cursors
	public static int getNumberVisible()
	{
		int cursors=0;
		// B is counted only alongside A, matching the rule that A is always shown first.
		if(mCursorA.isVisible())
		{
			cursors++;
			if(mCursorB.isVisible()) cursors++;
		}
		return cursors;
	}
	

}
