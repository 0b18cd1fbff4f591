package com.quaderen.easysense;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class VerticalLadder {
	//the start and end of the ladder in scaled integer units
	long mLadderStart;
	long mLadderEnd;
	//the min and max of the actual data
	float mMax = 1;
	long mIntMax = 1;
	float mMin = 0;
	long mIntMin = 0;
	long mLength = 1;
	static int mTickLadder[] = {1,2,5};
	int mTickInterval=1;
	int mDecimals = 0;
	boolean mCurriculumLadder=false;
	long mConversion = 1;
	
	class VerticalLabels{
		//[].. labels with normalised positions within the graph
		GraphLabel[] mDivisions = {new GraphLabel("0", 0),new GraphLabel("1", 100)};

		//updated to the maximum width of labels on either the left or right hand side
		protected float mMaxWidth = 0;
		
	}//VerticalLabels
	class GraphLabel
	{
		protected String mLabel = null;
		protected float mNormalisedPosition=0;
		protected boolean mIsBold=false;
		public GraphLabel(String pLabel, float pNormalisedPosition)
		{
			mLabel = pLabel;
			mNormalisedPosition = pNormalisedPosition;
		}
		//isBold add-on
		public GraphLabel(String pLabel, float pNormalisedPosition, boolean pIsBold)
		{
			mLabel = pLabel;
			mNormalisedPosition = pNormalisedPosition;
			mIsBold=pIsBold;
		}
		//updated with  the label width onscreen
		protected float mLabelWidth=0;
	}//GraphLabel

	//build ladder from min, max and the number of decimals
	VerticalLadder(float pMin, float pMax, int pDecimals)
	{
		mMax=pMax;
		mMin=pMin;
		mDecimals = pDecimals;
		mConversion = (long) Math.pow(10, (double) mDecimals);
		mIntMin = Math.round((double) (pMin*mConversion));
		mIntMax = Math.round((double) (pMax*mConversion));
		Zones.logVerticalLadder.message("Min .. Max "+pMin +" .. "+ pMax+ "IntMin .. IntMax "+ mIntMin + " .. "+ mIntMax);
		//just in case no data between the min and max
		if (mIntMax==mIntMin)
		{
			mDecimals=1;
			mIntMin=0;
			mIntMax=10;
		}

	}

	//scale range
	public void setScale(float pMin, float pMax, int pDecimals, int pTicks)
	{
		//keep min below max
		mMax=pMax > pMin ? pMax : pMin;
		mMin=pMax > pMin ? pMin : pMax;
		mDecimals =pDecimals;
		//scale values to integers by the number of decimals
		mConversion = (long) Math.pow(10, (double) mDecimals);
		mIntMin = Math.round((double) (mMin*mConversion));
		mIntMax = Math.round((double) (mMax*mConversion));
		//just in case no data (or pMin=pMax but decimals high enough!)
		if (mIntMax==mIntMin)
		{
			mDecimals=0;
			mIntMin=0;
			mIntMax=10;
			mConversion=1;
		}
		Zones.logVerticalLadder.message("Min .. Max "+pMin +" .. "+ pMax+ "IntMin .. IntMax "+ mIntMin + " .. "+ mIntMax);
		calculate(pTicks);
	}


	/**
	 * Calculate a curriculum range, rounded out to whole tick intervals from the 1, 2, 5 tick ladder
	 * @param pMin  Min value in range
	 * @param pMax  Max value in range
	 * @param intNumberOfDecimals  The number of decimals required to display number
	 * @param intMaxTicks  Maximum ticks on display scaled with decimal points
	 * @return the range start and end as floats
	 */
	public static Range getCurriculumRange(float pMin, float pMax, int intNumberOfDecimals, int intMaxTicks) {
		//to start negative range or tick intervals we flip this to negative
		long negative = 1;
		long intTickInterval;

		//get maximum and minimum display range
		long intMin = getAsIntWithDecimals(pMin, intNumberOfDecimals);
		long intMax = getAsIntWithDecimals(pMax, intNumberOfDecimals);

		if (intMax < intMin) {
			negative = -1;
		}
		//calculate nice range, starting at interval 1
		int intTickSetIndex = 0;
		while (true) {
			int intTickLadderValue = mTickLadder[intTickSetIndex];
			//scale the ladder value by the current power of ten and sign
			intTickInterval = intTickLadderValue * negative;
			//get the number of ticks given the new interval
			long intNumberOfTicks = getNumberOfTicks(intMax - intMin, intTickInterval);
			//have we reached the maximum number of ticks display
			if (intNumberOfTicks < intMaxTicks) {
				//next get the length(point range) of ladder
				long intLadderLength = getNiceLength(intMax - intMin, intTickInterval);
				Zones.logVerticalLadder.message("Ladder length " + intLadderLength + " interval " + intTickInterval);
				//next get the nearest tick from the start to begin from
				long intLadderStart = getNearestTickValue(intMin, intTickInterval, true);
				long intLadderEnd = getNearestTickValue(intMax, intTickInterval, false);
				//equal mins and maxs
				if (intLadderEnd == intLadderStart) {
					intLadderEnd++;
				}

				return new Range(getIntAsFloatWithDecimals(intLadderStart, intNumberOfDecimals), getIntAsFloatWithDecimals(intLadderEnd, intNumberOfDecimals));
			}//if is number of ticks.
			else
			{
				//increase interval by
				//1 2 5 10 20 50 100 200 500
				intTickSetIndex++;
				if (intTickSetIndex == mTickLadder.length) {
					intTickSetIndex = 0;
					negative *= 10;//move on to the next power of ten
				}
			}//if ladder reached
		} //while
	}//getCurriculumRange




	public static float getIntAsFloatWithDecimals(long pInt, int pDecimals)
	{
		long conversion = (long)Math.pow(10,(double)pDecimals);
		float answer = pInt;
		if (pInt==0)
		{
			answer=0;
		}
		else
		{
			answer /= (float)conversion;
		}
		return(answer);
	}


	/**
	 * Convert a value to an integer scaled by ten to the power of the decimals
	 * @param pMax value to convert
	 */
	protected static long getAsIntWithDecimals(float pMax, int pDecimals)
	{
		long conversion = (long)Math.pow(10,(double)pDecimals);
		return (Math.round((double) (pMax*conversion)));
	}

	/**
	 * Move a value that is not on a tick to a whole tick interval, one interval down for the start of a range and one up for the end
	 * @param pMax value to move
	 */
	protected static long getNearestTickValue(long pMax, long pTickInterval, boolean low) {
		long answer = pMax;
		long offset = low ? -1 : 1; //low=-1 high=+1
		//only values off the tick intervals are moved
		if ((answer % pTickInterval) != 0)
		{
			answer = ((answer / pTickInterval) + offset) * pTickInterval;
		}
			return answer;
	}


	protected static long getNiceLength(long length, long pTickInterval) {
		long answer = length;
		if ((answer % pTickInterval) != 0)
		{
			answer = ((answer / pTickInterval) + 1) * pTickInterval;
		}
			return answer;
	}

	protected static long getNumberOfTicks(long length, long pTickInterval) {

		long answer = getNiceLength(length, pTickInterval);
		answer /= pTickInterval;
		return (answer);
	}


	public void calculate(int max_ticks)
	{
		int negative = 1;
		if (mIntMax < mIntMin)
		{
			negative=-1;
		}
		//calculate nice range, starting at interval 1
		int intTickSetIndex=0;
		while (true)
		{
			int intTickLadderValue = mTickLadder[intTickSetIndex];
			int intTickInterval = intTickLadderValue * negative;
			long intNumberOfTicks = getNumberOfTicks((mIntMax-mIntMin), intTickInterval);
			if (intNumberOfTicks<max_ticks)
			{
				mTickInterval = intTickInterval;
				mLength = getNiceLength((mIntMax - mIntMin), intTickInterval);
				EasySense.xaxisMessage("Ladder length " + mLength + " interval " + intTickInterval);
				//for the curriculum ladder move the start out to a whole interval
				mLadderStart = mIntMin;
				if (mCurriculumLadder)
				{
					if ((mIntMin % mTickInterval) != 0)
					{
						mLadderStart = ((mIntMin / mTickInterval)-1) * mTickInterval;
					}
				}
				//and the end
				mLadderEnd = mIntMax;
				if (mCurriculumLadder)
				{
					if ((mIntMax % mTickInterval) != 0)
					{
						mLadderEnd = (((int)mIntMax / mTickInterval)+1) * mTickInterval;
					}
				}
				//avoid zero length graph
				if (mLadderEnd==mLadderStart)
				{
					mLadderEnd+=1;
					mLadderStart-=1;
				}
				break;
			}
			else
			{
				//1 2 5 10 20 50 100 200 500
				intTickSetIndex++;
				if (intTickSetIndex== mTickLadder.length)
				{
					intTickSetIndex=0;
					negative *= 10;
				}
			}
		}
	}


	public int getFinalTickCount() {
		int intNumberOfTicks = (int)((mLadderEnd - mLadderStart) / mTickInterval);
		intNumberOfTicks ++;
		return intNumberOfTicks;
	}

	/**
	 * Return the number of digits after the decimal point to be displayed
	 * 	Algorithm: for each power of ten from 10^pDecimalCount down to 10
	 * 		If the value is not a multiple of it then add one to digits after point
	 * @param intAxisValue
	 * @param pDecimalCount
	 * @return number of digits after the decimal point
	 */
	public int getNumberOfDigitsAfterPoint(long intAxisValue, int pDecimalCount) {
		int intDigitsAfterPoint = 0;
		for (int decimalPoint = pDecimalCount ; decimalPoint > 0; decimalPoint--) {
			//get the power of ten for this digit
			long decimalPosition = Math.round(Math.pow(10, (double)decimalPoint));
			//check if the value has a remainder at this digit
			if ((intAxisValue % decimalPosition) != 0) {
				intDigitsAfterPoint++;
			}
		}
		return intDigitsAfterPoint;
	}


	/**
	 * Rules:
	 * Find the maximum number of digits after decimal point to display any value (use axis max, min or tick increment)
	 * Use the "0.000" or extended string for value
	 * @return string format for Decimal format class for ladder labels
	 */
	public String getFormatForVerticalLabels() {
		//the number of digits after any decimal point for any axis or tick label values; start with axis ladder max
		int intDigitsAfterPointMax = getNumberOfDigitsAfterPoint(mLadderEnd, mDecimals);
		int intDigitsAfterPointMin = getNumberOfDigitsAfterPoint(mLadderStart, mDecimals);
		int intDigitsAfterPointIncrement = getNumberOfDigitsAfterPoint(mTickInterval, mDecimals);

		int intDigitsAfterPoint = Math.max(intDigitsAfterPointMax, intDigitsAfterPointMin);
		intDigitsAfterPoint = Math.max(intDigitsAfterPoint, intDigitsAfterPointIncrement);

		//create the format
		StringBuilder formatDecimalPattern = new StringBuilder();
		formatDecimalPattern.append("0");
		if (intDigitsAfterPoint > 0) {
			formatDecimalPattern.append(".");
			for (int positionAfterDecimalPoint = 0; positionAfterDecimalPoint < intDigitsAfterPoint; positionAfterDecimalPoint ++) {
				formatDecimalPattern.append("0");
			}
		}

		return formatDecimalPattern.toString();
	}

	//return the 0..100% position for the value on this axis
	public float getPositionForValue(long intValue)
	{
		long tempAxisValue = intValue - mLadderStart;
		//scale to percentage of the axis width
		tempAxisValue *= 100;
		//divide by the height n points to get the percent of ladder width
		return (float) tempAxisValue / (mLadderEnd - mLadderStart);
	}

	public float getFloatNormalisedTickValue(int i)
	{
		//get tick value by multiplying interval by count (NOT the same as the current value in the ladder positions)
		long pointsIncrement =  mTickInterval * i;
		long ladderDistance = mLadderEnd - mLadderStart;
		//avoid /0 if no differences between max and mins
		ladderDistance= ladderDistance==0 ? 1 : ladderDistance;
		return (100f * pointsIncrement) / ladderDistance;
	}

	//return true if the i is on the zero tick
	public boolean isZeroTick(long i)
	{
		long pointsIncrement =  mLadderStart + (i * mTickInterval);
		return pointsIncrement==0;
	}

	/**
	 * Get the number of trailing zeros
	 * @param pinteger
	 * @return number of trailing zeros
	 */
	int getTrailingZeroCount(int pinteger)
	{
		int answer=0;
		if (pinteger!=0) {
			while ((pinteger % 10) == 0) {
				pinteger /= 10;
				answer++;
			}
		}
		return(answer);
	}


	public float getCalibratedDisplayRangeMax() {
		//return the ladder end scaled back by the decimal conversion
		float answer = mLadderEnd;
		answer/=mConversion;

		return(answer);
	}

	public float getCalibratedDisplayRangeMin() {
		//return the ladder start scaled back by the decimal conversion
		float answer = mLadderStart;
		answer/=mConversion;
		return(answer);
	}

	protected boolean isRangeSpanningZero()
	{
		//test if axis min is negative and max is positive
		if (mIntMax > 0 && mIntMin < 0) {
			return(true);
		}
		return(false);
	}

	/**
	 * Labels for a range of y values
 	 */
	protected void addLabelRange(ArrayList<GraphLabel>divisionList, DecimalFormat d, long intFrom, long intTo, int pInterval) {
		//start and end
		long y=intFrom;
		boolean lastTickAdded=false;

		//if the range start is not on a tick, label it and move the first tick label on by a quarter interval, up to the next tick
		long rangeStart = intFrom;
		if (rangeStart % pInterval != 0) {
			//always add the first one, because it is not on the pInterval label
			addLabel(divisionList, d, intFrom);
			rangeStart += (pInterval/4);
			long onTick = rangeStart / pInterval * pInterval;
			//division rounds towards zero, which is down for a positive start
			rangeStart = onTick < rangeStart ? onTick + pInterval : onTick;
			y=rangeStart;
		}//end of rangeStart not on pInterval
		//likewise move the last tick label back by a quarter interval, down to the tick below
		long rangeEnd= intTo;
		if (rangeEnd % pInterval != 0) {
			rangeEnd-=(pInterval/4);
			long onTick = rangeEnd / pInterval * pInterval;
			//division rounds towards zero, which is up for a negative end
			rangeEnd = onTick > rangeEnd ? onTick - pInterval : onTick;
			//always add last one because it is not on a pInterval
			addLabel(divisionList,d,intTo);
		}
		while (y <= rangeEnd) {
			addLabel(divisionList,d,y);
			lastTickAdded=y==rangeEnd;
			y+=pInterval;
		}//end of y loop
		//add the final if we haven't
		if (!lastTickAdded) {
			addLabel(divisionList,d,intTo);
		}//end of lastLabel

	}//end addLabelRange



	/**
	 * Label for the y value at its normalised position
	 *  If the y value = 0 then the label is bold
	 */
	protected void addLabel(ArrayList<GraphLabel>divisionList, DecimalFormat d, long y)
	{
		float t = getPositionForValue(y);
		float v = y;
		//scale the value back by the decimal conversion
		v /= (float)mConversion;
		boolean BigLabel=y==0;
		divisionList.add(new GraphLabel(d.format(v), t, BigLabel));
	}

	public VerticalLabels getVerticalLabels()
	{
		String L = getFormatForVerticalLabels();
		DecimalFormat d= new DecimalFormat(L);
		//add 0's.. min 1 digit
		d.setMinimumIntegerDigits(1);
		//place to store our outputs
		VerticalLabels l = new VerticalLabels();

		ArrayList<GraphLabel> divisionList = new ArrayList<GraphLabel>();

		if (isRangeSpanningZero())
		{
			//labels from zero up to the end if the range spans zero
			addLabelRange(divisionList,d,0, mLadderEnd, mTickInterval);
			//then add negative to zero
			addLabelRange(divisionList,d,mLadderStart, 0, mTickInterval);
		}
		else //range all on one side of zero
		{
			addLabelRange(divisionList,d, mLadderStart,mLadderEnd, mTickInterval);
		}

		//y axis array
		GraphLabel[] divisionArray = new GraphLabel[divisionList.size()];
		l.mDivisions = divisionList.toArray(divisionArray);

		return (l);
	}//getVerticalLabels


	public static class Range
	{

		Range(float rangeMin, float rangeMax)
		{
			mMin=rangeMin;
			mMax=rangeMax;
		}
		float mMin;
		float mMax;
		public float getMin()
		{
			return(mMin);
		}
		public float getMax()
		{
			return(mMax);
		}

	}
}
