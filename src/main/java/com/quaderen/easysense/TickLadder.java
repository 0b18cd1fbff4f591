/*
 * Picks an axis tick spacing from the 1, 2, 5 × 10^k series for a maximum value, together with the
 * axis length rounded up to a whole number of ticks. Construct with the maximum, call calculate,
 * then read getTickInterval and getLadderLength.
 */
package com.quaderen.easysense;

public class TickLadder {
	long mMax = 1;
	long mLength = 1;
	int mTickInterval = 1;
	
	TickLadder( int max ) {
		mMax = max;
	}
	
	protected long getNiceLength(long l, int mult) {
		long d = l;
		if ( d % mult != 0 ) {
			// Rounds up to the next multiple of mult; for example 37 with 5 gives 40, while 35
			// stays 35.
			d = ((d / mult) + 1) * mult;
		}
		return d;
	}
	
	protected long getNumberOfTicks( long l, int mult ) {
		long d = getNiceLength( l, mult );
		return d / mult;
	}
	
	public void calculate(int max_ticks) {
		int tens = 1;
		int [] tickLadder = { 1, 2, 5 };
		int ladderIndex = 0;
		int interval = 1;
		int length = 1;
		
		// When mMax is zero or below, the interval and length both stay at 1.
		if ( mMax > 0 ) {
			while( true ) {
				int candidateTickInterval = tickLadder[ ladderIndex ] * tens;
				long number_of_ticks = getNumberOfTicks( mMax, candidateTickInterval );
				// Takes the first interval, smallest first, giving fewer ticks than max_ticks; for
				// example max 37 with max_ticks 10 tries 1 (37 ticks), 2 (19), then 5 (8), so
				// interval 5 and length 40.
				if ( number_of_ticks < max_ticks ) {
					mTickInterval = candidateTickInterval;
					mLength = getNiceLength( mMax, candidateTickInterval );
					EasySense.xaxisMessage( "Ladder length " + length + " interval " + interval );
					return;
				}
				
				ladderIndex++;
				if ( ladderIndex == tickLadder.length ) {
					ladderIndex = 0;
					tens *= 10;
				}
			}
		}
	}
	
	public long getLadderLength() {
		return mLength;
	}
	
	// The number of units per tick
	public int getTickInterval() {
		return mTickInterval;
	}
}
