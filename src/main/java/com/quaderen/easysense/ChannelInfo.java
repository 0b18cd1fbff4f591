package com.quaderen.easysense;

import android.graphics.Color;
import android.graphics.Path;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ChannelInfo {

    // Constants from datafile
    int             mSensorId = 0;
    String          mName = null;
    String          mUnits = null;
    int             mDecimals = 0;
    float           mRangeMin = 0;
    float           mRangeMax = 0;
    int             mRangeIndex = 0;
    long            mFirstAdc = 0;
    float           mFirstValue = 0;
    float           mLastValue = 100;
    boolean         mIsDisplayed = true;
    boolean         mIsSelected = false;
    boolean         mIsOn = true;
    DecimalFormat   mDecimalFormat = null;
    boolean         mIsNoSensor;
    ArrayList <Integer> mCalibrationData = null;
    private Float   mLatestReading = 0.0f;
    private String  mLatestUnits = null;
    // Variable data
    private int             mChannelNumber = 0;         // Own channel number
    private Path            mPath = null;               // Drawing path
    private Path            mReadingPath = null;        // Latest reading value path
    GraphBar                mBar = null;                  // Drawing with line segments
    protected int           mNumberOfPointsInPath = 0;  // Number of points in drawing path

    int             mSensorClass = 0;                   // Sensor class
    ArrayList <Float> mSampledData = null;              // The raw sampled values in user's units
    ArrayList <Float> mNormalisedData = null;           // Samples normalised between 0 and 100
    int             mColor = 0;                         // Color to use
    float           mNormalisedMin = 0;
    float           mNormalisedMax = 100;
    float           mNormalisedSD = 0;
    float           mNormalisedMean = 0;

    // Y-axis limits after user has manually changed value
    float            mCalibratedScaleMax = 0;
    float            mCalibratedScaleMin = 0;
    // Defaults for Y-axis scaling
    EasySense.YaxisScale       mScale = EasySense.YaxisScale.yDefault;
    boolean          mScaleAll = false;

    BestFitResults mBestFit = null;

    // Vertical labels and lines on output
    VerticalLadder mVerticalLadder = null;


    ////////////////////////////////////////////////////////
    //
    //      Common access methods
    //
    ////////////////////////////////////////////////////////

    // Variable with channel name etc
    ChannelInfo(int channelNumber, String sensorName)
    {
        mName = sensorName;
        mSampledData = new ArrayList<>();
        mNormalisedData = new ArrayList<>();
        mChannelNumber = channelNumber;
        mPath = new Path();
        mReadingPath = new Path();
        mBar = new GraphBar();
        mPath.reset();
        mBar.reset(normaliseSampleRange100(0));
        mReadingPath.reset();
        mNumberOfPointsInPath = 0;
        mVerticalLadder = new VerticalLadder(0, 1, 1);
        mScaleAll = false;
    }

    /**
     * The copy takes only the sensor settings and on and displayed state. Samples, paths and scale
     * are not carried over, the colour is always set to black, and the calibration list is passed
     * by reference, so both channels share it.
     */
    public ChannelInfo getCopy()
    {
        // Get copy
        ChannelInfo newChannel = new ChannelInfo(mChannelNumber, mName);

        // Populate with main data
        newChannel.initWithSensorId(mSensorId, mSensorClass, mName, getUnits(), getRangeMin(), getRangeMax(),
                (int) mFirstAdc, mFirstValue, mLastValue, getNumberOfDecimals(), mCalibrationData, mIsNoSensor, mIsSelected, Color.BLACK);

        newChannel.setOn(this.isOn());
        newChannel.setDisplayed(this.isDisplayed());
        return(newChannel);
    }

    /**
     * Leaves the range at 0..1 rather than 0..0, so the span used by normaliseSampleRange100 is
     * not zero. The decimal format is dropped so that it is rebuilt for the next sensor's
     * decimals.
     */
    public void reset()
    {
        mName = null;
        mSampledData.clear();
        mNormalisedData.clear();
        // A new list: a copy shares its original's table, which must keep it
        mCalibrationData = new ArrayList<Integer>();
        mRangeMin = 0;
        mRangeMax = 1;
        mSensorId = 0;
        mPath.reset();
        // The bar baseline is the normalised position of the value zero. With range -10..30 that
        // is 25, not 0.
        mBar.reset(normaliseSampleRange100(0));
        mReadingPath.reset();
        mNumberOfPointsInPath = 0;
        mDecimalFormat = null;
    }

    // Scaling - starts at manual
    public void resetScale()
    {
        setYaxisManualScale(mRangeMin, mRangeMax);
    }

    /**
     * Every scale mode first falls back to the full sensor range. Min-max and zero-max then shrink
     * the axis to the recorded data, which needs the statistics to be up to date first.
     */
    public void setYaxisScale(EasySense.YaxisScale scale)
    {
        mScale = scale;
        // Default - reset and go
        resetScale();
        // Look for special cases
        if ((EasySense.YaxisScale.yMinMaxScale == scale) ||
                (EasySense.YaxisScale.yZeroMaxScale == scale))
        {
            // These need a recalculation of max, etc.
            calculateStatistics();
            // Zero-max keeps 0 as the bottom of the axis and only tracks the data maximum.
            setYaxisManualScale((EasySense.YaxisScale.yMinMaxScale == scale) ? getCalibratedMin() : 0, getCalibratedMax());
        }
    }

    public EasySense.YaxisScale getYaxisScale()
    {
        return mScale;
    }

    public void setYaxisManualScale(float min, float max)
    {
        mCalibratedScaleMax = max;
        mCalibratedScaleMin = min;
        mVerticalLadder.setScale(min, max, mDecimals, 10);
    }

    public float getCalibratedScaleMin()
    {
        return mCalibratedScaleMin;
    }

    public float getNormalisedScaleMin()
    {
        return normaliseSampleRange100(mCalibratedScaleMin);
    }

    public float getCalibratedScaleMax()
    {
        return mCalibratedScaleMax;
    }

    public float getNormalisedScaleMax()
    {
        return normaliseSampleRange100(mCalibratedScaleMax);
    }

    public boolean getScaleAll()
    {
        return mScaleAll;
    }

    public void setScaleAll(boolean scaleAll)
    {
        mScaleAll = scaleAll;
    }

    public float getCalibratedDisplayRangeMax()
    {
        return mVerticalLadder.getCalibratedDisplayRangeMax();
    }

    public float getNormalisedDisplayRangeMax()
    {
        return normaliseSampleRange100(mVerticalLadder.getCalibratedDisplayRangeMax());
    }

    /**
     * Labels are recalculated with 10 divisions on every call, so a scale change is picked up
     * without a separate refresh.
     */
    public VerticalLadder.VerticalLabels getVerticalLabels()
    {
        mVerticalLadder.calculate(10);
        return mVerticalLadder.getVerticalLabels();
    }

    public float getCalibratedDisplayRangeMin()
    {
        return mVerticalLadder.getCalibratedDisplayRangeMin();
    }

    public float getNormalisedDisplayRangeMin()
    {
        return normaliseSampleRange100(mVerticalLadder.getCalibratedDisplayRangeMin());
    }

    // Recalculate path
    public void recalculatePath(boolean isTimestamp)
    {
        mPath.reset();
        mBar.reset(normaliseSampleRange100(0));
        float normalised;

        for (int x = 0; x < mNormalisedData.size(); x++) {
            normalised = mNormalisedData.get(x);
            addPointToPath(mPath, x, 100 - normalised, isTimestamp);
        }
    }

    // Clear all the samples
    public void clearSamples()
    {
        mSampledData.clear();
        mNormalisedData.clear();
        mPath.reset();
        mReadingPath.reset();
    }

    // Test to see if two channels are actually the same sensor (not an exact test - so not equals).
    public boolean isSameSensorAs(ChannelInfo compareChannel)
    {
        boolean bSame = false;

        if (compareChannel != null) {
            if ((mName.contentEquals(compareChannel.mName)) &&
                    (mSensorId == compareChannel.getSensorId()) &&
                    (mRangeMin == compareChannel.getRangeMin()) &&
                    (mRangeMax == compareChannel.getRangeMax()) &&
                    (mUnits.contentEquals(compareChannel.getUnits())) &&
                    (mRangeIndex == compareChannel.getRangeIndex())) {
                bSame = true;
            }
        }

        return bSame;
    }

    // has a valid calibration table been recorded
    public boolean hasValidCalibrationTable()
    {
        boolean bValid = true;

       if (mCalibrationData == null)
           bValid = false;

        return bValid;
    }

    // Test to see if two channels are actually the same sensor with same units+scaling - for autoscale
    public boolean isSameSensorForScaling(ChannelInfo compareChannel)
    {
        boolean bSame = false;

        if (compareChannel != null) {
            if ((mName.contentEquals(compareChannel.mName)) &&
                    (mRangeMin == compareChannel.getRangeMin()) &&
                    (mRangeMax == compareChannel.getRangeMax()) &&
                    (mUnits.contentEquals(compareChannel.getUnits()))) {
                bSame = true;
            }
        }

        return bSame;
    }

    // Return drawing path
    public Path getPath()
    {
        return mPath;
    }

    public Path getBarPath()
    {
        return mBar.getPath();
    }

    // Add a circle marking the point to the given path
    public void addCrossToPath(Path p, float x, float y)
    {
        p.moveTo(x, y);
        p.addCircle(x, y, EasySense.getLineWidth()*2, Path.Direction.CW);
    }

    /**
     * NaN samples add nothing to the line or the bars, which leaves a gap. The x coordinate comes
     * from the sample position, not from y, and the first real point starts the path with moveTo.
     */
    public void addPointToPath(Path p, int position, float y, boolean isTimestamp)
    {
        if (!Float.isNaN(y)) {
            // Time uses value
            long x = xAxisScale.getXcoordinateForPosition(position);
            if (EasySense.isDrawPoints())
                addCrossToPath(p, x, y);
            else if (p.isEmpty())
                p.moveTo(x, y);
            else
                p.lineTo(x, y);
            // Now add bar
            mBar.addBar(x, y);
        }
    }

    // Add a point to drawing path (in 0 - 100 range) etc.
    public void addDataSample(float sample, boolean isTimestamp)
    {
        int x;
        float normalised;

        // Always hold the latest value
        mLatestReading = sample;
        mSampledData.add(sample);
        // Add to path
        x = mNormalisedData.size();
        normalised = normaliseSampleRange100(sample);
        mNormalisedData.add(normalised);
        addPointToPath(mPath, x, 100 - normalised, isTimestamp);
    }

    // Add a point to drawing path (in 0 - 100 range) etc. for a given time - note the sample numbers go sequentially even if the 'clock' skips a few steps.
    public void addTimestampedDataSample(long timeInUs, float sample)
    {
        int x;
        float normalised;

        // Always hold the latest value
        mLatestReading = sample;
        mSampledData.add(sample);
        // Add to path
        x = mNormalisedData.size();
        normalised = normaliseSampleRange100(sample);
        mNormalisedData.add(normalised);
        addPointToPath(mPath, x, 100 - normalised, xAxisScale.isTimestamp());
    }

    // Add a point to drawing path, given its number in case we are going back and forth over a region that has been sampled earlier. CompleteRegion() not required.
    public void processDataSample(int sampleNumber, float sample, boolean isTimestamp)
    {
        float normalised;

        // Always hold the latest value
        mLatestReading = sample;

        if ((mSampledData.size() - sampleNumber) > 0) {
            Zones.logError.message("processDataSample: Oh dear " + sampleNumber);
        }
        // Don't have an x-axis scaling for a graphing area yet
        Interface.getLastTimestampPosition();
        // So just put the value in the next slot and allow the graphics system to draw regions as required. Test sample number in case of replays
        if  (sampleNumber >= mSampledData.size())  {
            normalised = normaliseSampleRange100(sample);
            mSampledData.add(sample);
            mNormalisedData.add(normalised);
            addPointToPath(mPath, sampleNumber, 100 - normalised, isTimestamp);
        }
    }

    // Convert a sample to stored long value with user specified no. of decimal places
    public long getSampleAsLongWithDecimalPlaces(float sample)
    {
        long answer;
        long conversionFactor = (long)Math.pow(10f, (double)mDecimals);

        answer = Math.round((double)sample * (double)(conversionFactor));

        return(answer);
    }

    // Convert back again to a float value with decimal places - in doubles to avoid rounding error
    public float getLongSampleAsFloat(long longSample)
    {
        return (float)((double)longSample / Math.pow(10.0, (double)mDecimals));
    }

    // Update range given and re-calculate normalised values - in case user has changed range - re-initialises min and max.
    public void updateRange(float newRangeMin, float newRangeMax, boolean isTimestamp) {

        mRangeMax = newRangeMax;
        mRangeMin = newRangeMin;
        // Reset scaling - may have to change
        resetScale();

        // Re-normalised values
        mNormalisedData.clear();
        for (int i = 0; i < mSampledData.size(); i++) {
            mNormalisedData.add(normaliseSampleRange100(mSampledData.get(i)));
        }
        // Re-scaled path
        recalculatePath(isTimestamp);
    }

    // Process a sample for recording with autoranging
    public boolean processAutorangeDataSample(int sampleNumber, float sample, boolean isTimestamp)
    {
        float normalised;
        boolean doRecalculations = false;
        long rangeMaxLong = getSampleAsLongWithDecimalPlaces(mRangeMax);
        long rangeMinLong = getSampleAsLongWithDecimalPlaces(mRangeMin);
        long sampleLong = getSampleAsLongWithDecimalPlaces(sample);

        // Populate with parameters for sample
        if (!Float.isNaN(sample)) {
            sample = getLongSampleAsFloat(sampleLong);
            // A new extreme becomes the range limit itself, so the widest sample normalises to
            // exactly 0 or 100.
            if (sampleLong > rangeMaxLong) {
                mRangeMax = sample;
                // Yes we have changed it
                doRecalculations = true;
            }
            if (sampleLong < rangeMinLong) {
                mRangeMin = sample;
                // Yes we have changed it
                doRecalculations = true;
            }
        }

        // Always hold the latest value
        mLatestReading = sample;
        // Don't have an x-axis scaling for a graphing area yet
        Interface.getLastTimestampPosition();
        // So just put the value in the next slot and allow the graphics system to draw regions as required.
        if  (sampleNumber >= mSampledData.size()) {
            mSampledData.add(sample);
            // When the range changes, the sample is stored raw only. The normalised list and path
            // are then one entry short until the caller acts on the true result, for example
            // through updateRange, which renormalises everything.
            if (!doRecalculations) {
                normalised = normaliseSampleRange100(sample);
                mNormalisedData.add(normalised);
                addPointToPath(mPath, sampleNumber, 100 - normalised, isTimestamp);
            }
        }
        return doRecalculations;
    }

    public void calibrateAndAddSamples(int[] inputSamples, int numberOfSamples, boolean isTimestamp)
    {

        int     x;
        float   normalisedSample;
        float   originalSample;

        // Each ADC reading goes through the calibration table before normalising, so mFirstAdc,
        // mFirstValue, mLastValue and mCalibrationData must already be set by initWithSensorId.
        for (int arrayPosition = 0; arrayPosition < numberOfSamples; arrayPosition++) {
            originalSample = calibrateAdcValue((long) inputSamples[arrayPosition]);
            normalisedSample = normaliseSampleRange100(originalSample);
            // Add data sample
            mSampledData.add(originalSample);
            x = mNormalisedData.size();
            mNormalisedData.add(normalisedSample);
            // Add to path
            addPointToPath(mPath, x, 100 - normalisedSample, isTimestamp);

        }
    }

    // For data files compress the sample rate by a factor of compressionRatio
    public void compressSamples(int compressionRatio)
    {

        int x;
        float normalisedSample;
        float originalSample;
        ArrayList<Float>    newSampledData;
        ArrayList<Float>    newNormalisedData;
        boolean isTimestamp;

        // Both lists must be non-empty, otherwise nothing is touched, including the path.
        if ((mSampledData.size() > 0) && (mNormalisedData.size() > 0)) {

            newSampledData = new ArrayList<>();
            newNormalisedData = new ArrayList<>();

            // Initialise path
            mPath.reset();
            mBar.reset(normaliseSampleRange100(0));
            mNumberOfPointsInPath = 0;
            isTimestamp = Interface.isTimestamp();

            // Now compress
            for (int i = 0; i < mSampledData.size(); i++) {
                if ((i % compressionRatio) == 0) {
                    originalSample = mSampledData.get(i);
                    normalisedSample = mNormalisedData.get(i);
                    // Add to path
                    newSampledData.add(originalSample);
                    x = newNormalisedData.size();
                    newNormalisedData.add(normalisedSample);
                    addPointToPath(mPath, x, 100 - normalisedSample, isTimestamp);
                }
            }
            // Now put compressed data in
            mSampledData = newSampledData;
            mNormalisedData = newNormalisedData;
        }
    }

    // Normalise a sample value to 0 - 100 for the given channel range
    public float normaliseSampleRange100(float calibratedSample)
    {
        Float   channelSpan = mRangeMax - mRangeMin;
        Float   valueAsFraction = 0f;
        Float   sample = calibratedSample;

        // Both branches subtract the minimum. A minimum of 0 leaves the sample unchanged.
        if (mRangeMin < 0)
            sample = sample - mRangeMin;
        else if (mRangeMin > 0)
            sample = sample - mRangeMin;
        valueAsFraction = sample / channelSpan;
        return(valueAsFraction * 100f);
    }
    // Unnormalise a sample value
    public float unNormaliseSampleRange100(float normalisedValue)
    {
        Float   channelSpan = mRangeMax - mRangeMin;
        float   value = normalisedValue * channelSpan/100;
        return(value + mRangeMin);
    }

    // Unnormalise a gradient value
    public float unNormaliseGradientRange100(float normalisedValue, float xScalePerReading)
    {
        Float channelSpan = mRangeMax - mRangeMin;
        // Div - normalise - div not mult as units are usually "/s"
        float gradientPerReading = normalisedValue * channelSpan / 100;
        // And convert
        return gradientPerReading / xScalePerReading;
    }

    // Sample accessors

    // Getters / setters
    // Own number
    public int  getChannelNumber()      {   return(mChannelNumber);      }
    public int  getRangeIndex()         {   return(mRangeIndex);         }
    public int  getSensorId()           {   return(mSensorId);           }

    public void setRangeIndex(int index)          {   mRangeIndex = index;        }

    // Get data sample requested, clamped to the last sample
    public Float getDataSampleAtIndex(int index)
    {
        int dataSize = mSampledData.size();
        Float   theFloat;
        if (dataSize > 0) {
            // Ensure we don't overrun
            if (index >= dataSize)
                index = dataSize - 1;
            theFloat = mSampledData.get(index);
        } else {
            theFloat = Float.NaN;
        }
        return(theFloat);
    }
    public int  getNoOfSamples()        {   return(mSampledData.size()); }

    // Get data
    public Float[]    getSampledData()        {
        Float [] data = new Float[mSampledData.size()];
        return(mSampledData.toArray(data));
    }

    public ArrayList<Float> getNormalisedData()               { return(mNormalisedData);  }


    // Display controls
    public void setDisplayed(boolean newState)  { mIsDisplayed = newState;  }


    public boolean  getDisplayed()      { return(mIsDisplayed && mIsOn);   }
    public void     setOn(boolean newState)         { mIsOn = newState;         }
    public int      getNumberOfDecimals()           {   return(mDecimals);                   }
    /**
     * A channel marked as no sensor always reports off, whatever mIsOn holds.
     */
    public boolean  isOn()              {   return((mIsOn && (!mIsNoSensor)));               }
    public void     setOn()             { mIsOn = true;                      }
    public void     setOff()            { mIsOn = false;                     }
    // Latest value
    public void     resetLatestValues() {   mLatestReading = 0.0f; mLatestUnits = mUnits;   }
    public void     setLatestReading(float reading)     {   mLatestReading = reading;        }
    public void     setLatestUnits(String units)        {   mLatestUnits = units;            }
    public String   getLatestUnits()    {   return(mLatestUnits);                            }
    public float    getLatestReading()  {   return(mLatestReading);                          }
    /**
     * Indexes past the end, and an empty list, give NaN, which formatSample shows as a blank.
     */
    public Float    getSample(int sampleNumber)
    {
        Float theSample = Float.NaN;

        if ((mSampledData.size() != 0) && (sampleNumber < mSampledData.size()))    {
            theSample = mSampledData.get(sampleNumber);
        }

        return theSample;
    }
    public Float getNormalisedSample(int sampleNumber)
    {
        Float theSample = Float.NaN;
        if (sampleNumber < mNormalisedData.size()) {
            theSample = mNormalisedData.get(sampleNumber);
        }
        return theSample;
    }

    /**
     * A segment that starts or ends exactly on zero does not count as crossing.
     */
    protected boolean lineCrossesXaxis(float lastValue, float currentValue)
    {
        boolean bCrosses = false;
        float   lastSign = Math.signum(lastValue);
        float   currentSign = Math.signum(currentValue);

        // Crosses x axis if signs are different and neither are zero
        if ((lastSign != currentSign) && (lastSign != 0) && (currentSign != 0))
            bCrosses = true;

        return bCrosses;
    }

    /**
     * Signed trapezium area: a rectangle at lastValue plus a triangle for the change. Positions 2
     * to 4 with values 1 and 3 give 1*2 + 2*2/2 = 4.
     */
    public float calculateAreaForTwoPoints(float lastPosition, float lastValue, float currentPosition, float currentValue)
    {
        // Area of rect
        float   area = lastValue * (currentPosition - lastPosition);
        // And the triangle
        area += (currentPosition - lastPosition)*(currentValue - lastValue)/2;
        return area;
    }
    // Calculate the area of a plot between given range
    public float calculateArea(int fromSample, int toSample)
    {
        float   area = 0;
        int     currentPosition;
        float   currentValue;
        int     lastPosition;
        float   lastValue;
        float    xCrossPosition;

        // the area all relative to 0 (roughly)
        for (int i=fromSample+1; i<=toSample; i++)
        {
            currentPosition = i;
            currentValue = getSample(currentPosition);
            lastPosition = i-1;
            lastValue = getSample(lastPosition);

            // Are we crossing x axis?
            if (lineCrossesXaxis(lastValue, currentValue)) {
                // Then need two sections
                xCrossPosition = Math.abs((lastValue/(currentValue - lastValue))* (currentPosition - lastPosition)) + lastPosition;
                area += calculateAreaForTwoPoints(lastPosition, lastValue, xCrossPosition, 0);
                area += calculateAreaForTwoPoints(xCrossPosition, 0, currentPosition, currentValue);

            } else {
                // One section
                area += calculateAreaForTwoPoints(lastPosition, lastValue, currentPosition, currentValue);
            }
        }
        return area;
    }

    // Format a given sample for output
    public String formatSample(float sample)
    {
        String  outputSample;

        // Handle blank samples
        if (Float.isNaN(sample)) {
            outputSample = " ";
        } else {
            DecimalFormat d = getDecimalFormat();
            outputSample = d.format(sample);
        }
        return(outputSample);
    }

    // Output formatted sample
    public String getFormattedSample(int sampleNumber)
    {
        float sample = getSample(sampleNumber);
        return formatSample(sample);
    }

    // Output formatted latest sample
    public String getFormattedLatestValue()
    {
        return formatSample(mLatestReading);
    }

    /**
     * The format is built once and cached. reset clears it. Decimals are capped at
     * EasySense.mMaximumDigits. For example, 2 decimals give the pattern "0.00", so 3.1 shows as
     * 3.10.
     */
    public DecimalFormat getDecimalFormat()
    {
        // Set up - but only initialise once
        if (mDecimalFormat == null) {
            String decimalPattern = "0";
            int afterDot = getNumberOfDecimals();
            if (afterDot > EasySense.mMaximumDigits)
                afterDot = EasySense.mMaximumDigits;
            if (afterDot != 0) decimalPattern += ".";
            for (int i = 0; i < afterDot; i++) {
                decimalPattern += "0";
            }
            mDecimalFormat = new DecimalFormat(decimalPattern);
            mDecimalFormat.setMinimumIntegerDigits(1);
        }
        return(mDecimalFormat);
    }

    public void clearAllSamples()
    {
        mSampledData.clear();
        mNormalisedData.clear();
        mPath.reset();
        mBar.reset(normaliseSampleRange100(0));
    }

    /**
     * The same as mRangeMax - mRangeMin. Both branches subtract the minimum, and a minimum of 0
     * leaves the maximum as the span.
     */
    public Float getSpan()
    {
        // If we have positive values in range on Y axis, we take away the minimum
        Float  span = mRangeMax;
        if (mRangeMin < 0)
            span -= mRangeMin;
        else if (mRangeMin > 0)
            span -= mRangeMin;

        return span;
    }

    Float getRangeMin()        { return(mRangeMin);     }
    Float getRangeMax()        { return(mRangeMax);     }

   public int getSensorClass()
   {
       return(mSensorClass);
   }
    public String getName()
    {
        return (mName);
    }
    // Color
    public int getColor()
    {
        // A colour of 0 counts as unset and is shown as magenta.
        return (mColor == 0 ? Color.MAGENTA: mColor );
    }
    public void setColor(int color)
    {
        mColor = color;
    }

    public String getUnits()
    {
        return (mUnits);
    }

   public boolean isDisplayed()
   {
       return(mIsDisplayed && isOn());
   }

    public boolean isNoSensor()
    {
        return(mIsNoSensor);
    }

    public void setIsDisplayed(boolean newStatus)
    {
        mIsDisplayed = newStatus;
    }
    //
    //      Channel class method
    //
    public void initWithSensorId(int sensorId,
                     int     sensorClass,
                     String  name,
                     String  units,
                     float   rangeMin,
                     float   rangeMax,
                     int     firstAdc,
                     float   firstValue,
                     float   lastValue,
                     int     decimals,
                     ArrayList<Integer> calData,
                     boolean isNoSensor,
                     boolean isSelected,
                     int color) {

        //  Store locally
        mSensorId = sensorId;
        mSensorClass = sensorClass;
        mName = name;
        mUnits = units;
        mLatestUnits = mUnits;
        mRangeMin = rangeMin;
        mRangeMax = rangeMax;
        mDecimals = decimals;
        mFirstAdc = firstAdc;
        mFirstValue = firstValue;
        mLastValue = lastValue;
        mCalibrationData = calData;
        mIsNoSensor = isNoSensor;
        mIsSelected = isSelected;
        mColor = color;

        // The axis is reset to the new sensor's full range, so the scale never keeps limits from a
        // previous sensor.
        resetScale();
    }

    //
    //      Pairs calibration stuff
    //
    // Convert user's value from ADC range due to calibration
    public float calibrateAdcValue(long input)
    {
        // Only the low 16 bits of the reading, and of each width, are used, so signed values from
        // the int array read as 0..65535.
        input = (input & 0xffff);
        // Below in 0 point range?
        if (input >= mFirstAdc) {
            // Deal with range of value per segment
            float    fixedCalibrationRange = (mLastValue - mFirstValue)/mCalibrationData.size();
            long    analogueValue = mFirstAdc;
            boolean found = false;
            long    lastAnalogueValue = 0;
            int     baseValue = 0;

            // Find relevant segment in which to linearly interpolate
            for (int i = 0; i < mCalibrationData.size(); i++) {
                // Adjacent value
                lastAnalogueValue = analogueValue;
                // At the top?
                analogueValue += (mCalibrationData.get(i) & 0xffff);
                if (input <= analogueValue)    {
                    found = true;
                } else {
                    found = false;
                }
                if (found) {
                    baseValue = i;
                    break;
                }
            }

            // Now linear interpolate value. If not in range just return end point value
            if (found) {
                return ((float) (input - lastAnalogueValue) * fixedCalibrationRange / (float) (analogueValue - lastAnalogueValue) + (baseValue * fixedCalibrationRange) + mFirstValue);
            } else {
                // Readings past the last segment clamp to mLastValue, and readings below mFirstAdc
                // clamp to mFirstValue.
                return mLastValue;
            }
        } else {
            // Not in range
            return mFirstValue;
        }
    }

    //
    //      Simple inverse of calibrateAdcValue
    //
    long getRawAdcValueForAnalogueValue(float inputValue)
    {
        float fixedCalibrationRange = (mLastValue - mFirstValue)/mCalibrationData.size();
        long    adcValue = mFirstAdc;
        float   analogueValue = mFirstValue;
        long adcLimit = mFirstAdc;
        int i = 0;

        // Find max
        for (i = 0; i < mCalibrationData.size(); i++) {
            int adcIncrement = mCalibrationData.get(i);
            adcLimit += adcIncrement;
        }

        // Now linear interpolate value. If not in range just return end point value
        if (inputValue <= mFirstValue) {
            adcValue = mFirstAdc;
        } else if (inputValue >= mLastValue) {
            adcValue = adcLimit;
        } else {
            // Find bin that sample lies in
            for (i = 0; i < mCalibrationData.size(); i++) {
                if ((analogueValue + fixedCalibrationRange) > inputValue) {
                    float bin_percentage = (inputValue - analogueValue) / fixedCalibrationRange;
                    int adcIncrement = mCalibrationData.get(i);
                    long adcOffset = Math.round(bin_percentage * adcIncrement);
                    adcValue = adcValue + adcOffset;
                    // done
                    break;
                } else {
                    analogueValue += fixedCalibrationRange;
                    // Next bin
                    int adcIncrement = mCalibrationData.get(i);
                    adcValue += adcIncrement;
                }
            }
        }
        return adcValue;
    }

    // Calculate stats
    public void               calculateStatistics()
    {
        float   sample;
        double  cumulative=0, cumulativeSD=0;

        // Initialise
        mNormalisedMin = 100;
        mNormalisedMax = 0;
        mNormalisedMean = 0;
        mNormalisedSD = 0;

        // For each one
        for (int i = 0; i < mNormalisedData.size(); i++) {
            sample = mNormalisedData.get(i);
            mNormalisedMin = Math.min(sample, mNormalisedMin);
            mNormalisedMax = Math.max(sample, mNormalisedMax);
            cumulative += sample;
        }
        mNormalisedMean = (float)(cumulative/mNormalisedData.size());

        for (int i = 0; i < mNormalisedData.size(); i++) {
            sample = mNormalisedData.get(i);
            cumulativeSD += (sample - mNormalisedMean) * (sample - mNormalisedMean);
        }
        // Population SD: the sum is divided by n, not n-1.
        mNormalisedSD = (float)Math.sqrt(cumulativeSD/mNormalisedData.size());
    }

    // Accessed normalised values - saves lots of re-calculations
    public float    getNormalisedMin()    { return mNormalisedMin; };
    public float    getNormalisedMax()    { return mNormalisedMax; };
    public float    getNormalisedMean()   { return mNormalisedMean; };

    // Get string of all details
    public String   getMeanString()
    {
        return "Mean = " + formatSample(getCalibratedMean()) + ", SD = " + formatSample(getCalibratedSD());
    }
    // Get string of all details
    public String   getMaxString()
    {
        return "Max = " + formatSample(getCalibratedMax());
    }
    // Get string of all details
    public String   getMinString()
    {
        return "Min = " + formatSample(getCalibratedMin());
    }

    // accessed calibrated values - re-calculates every time
    public float    getCalibratedMin()    { return unNormaliseSampleRange100(mNormalisedMin); };
    public float    getCalibratedMax()    { return unNormaliseSampleRange100(mNormalisedMax); };
    public float    getCalibratedMean()   { return unNormaliseSampleRange100(mNormalisedMean); };
    public float    getCalibratedSD()     { return mNormalisedSD * (mRangeMax - mRangeMin) / 100; };  // a spread: no range offset

    // Best fit
    public void calculateBestFit(int     startSample, int     endSample)
    {
        BestFitResults  result = null;
        int       noOfSamples = 0;
        float   totalX = 0, totalY = 0;
        float   covXY = 0, varX = 0;
        float    firstX = -1, lastX = -1;

        // Find actual start and end
        int       first = Math.min(startSample, endSample);
        int       last = Math.max(startSample, endSample);

        // Find values in range
        for (int i = first; i <= last; i++) {
            float sample = getNormalisedSample(i);
            if (!Float.isNaN(sample)) {
                noOfSamples++;
                totalX += i;
                totalY += sample;
                // -1 marks "none found yet", which works because sample indexes are never negative
                // here.
                if (firstX == -1) firstX = i;
                lastX = i;
            }
        }
        // Everything cool?
        if ((lastX >= 0) && (firstX >= 0)) {
            float avgY = totalY/noOfSamples;
            float avgX = totalX/noOfSamples;
            for (int i = first; i <= last; i++) {
                float sample = getNormalisedSample(i);
                if (!Float.isNaN(sample)) {
                    float yMinusMean = sample - avgY;
                    float xMinusMean = i - avgX;
                    covXY += yMinusMean * xMinusMean;
                    varX += xMinusMean * xMinusMean;
                }
            }
            // And calculate
            float gradient = (covXY/varX);
            float intercept = avgY - gradient*avgX;

            // R2
            float sumSquareXMean = 0;
            float sumSquareYMean = 0;
            // Find values in range
            for (int i = first; i <= last; i++) {
                float sample = getNormalisedSample(i);
                if (!Float.isNaN(sample)) {
                    sumSquareXMean += (sample - avgY)  * (sample - avgY);
                    float yCalc = intercept + gradient*i;
                    sumSquareYMean += (sample - yCalc) * (sample - yCalc);
                }
            }
            // r2 is 1 minus residual over total sum of squares. A perfect line gives 1.
            float rSquared = 1 - sumSquareYMean/sumSquareXMean;

            result = new BestFitResults(first, last, gradient, intercept, rSquared);
        }
        mBestFit = result;
    }

    public void resetBestFit()
    {
        mBestFit = null;
    }

    public int     getBestFitStartX()
    {
        int returnValue = 0;
        if (mBestFit != null)
            returnValue = mBestFit.getStartX();
        return returnValue;
    }

    public int     getBestFitEndX()
    {
        int returnValue = 0;
        if (mBestFit != null)
            returnValue = mBestFit.getEndX();
        return returnValue;
    }
    public float    getBestFitNormalisedY(int xPoint)
    {
        float returnValue = 0.0f;
        if (mBestFit != null)
            returnValue = mBestFit.getNormalisedY(xPoint);
        return returnValue;
    }
    public String   getBestFitString(float xScalePerReading)
    {
        String  returnValue = null;
        if (mBestFit != null)
            returnValue = mBestFit.getString(xScalePerReading);
        return returnValue;
    }

    /**
     * Values are kept normalised, so they must be converted with the owning channel's current
     * range when displayed.
     */
    public class    BestFitResults
    {
        public  int     mFirstSample;
        public  int     mLastSample;
        public  float   mNormalisedGradient;
        public  float   mNormalisedIntersect;
        public  float   mRsquared;

        public BestFitResults(int     _firstSample, int     _lastSample, float _normalisedGradient, float _normalisedIntersect, float  rSquared)
        {
            mFirstSample = _firstSample;
            mLastSample = _lastSample;
            mNormalisedGradient = _normalisedGradient;
            mNormalisedIntersect = _normalisedIntersect;
            mRsquared = rSquared;
        }

        public float    getGradient()        { return(unNormaliseSampleRange100(mNormalisedGradient)); }
        public int     getStartX()        { return(mFirstSample); }
        public int     getEndX()          { return(mLastSample);  }
        public float    getNormalisedY(int xPoint)     { return xPoint*mNormalisedGradient + mNormalisedIntersect;  }

        public String   getString(float xScalePerReading)
        {
            StringBuilder  b = new StringBuilder();
            // Need to unnormalise
            float  m = unNormaliseGradientRange100(mNormalisedGradient, xScalePerReading);
            float  r2 = mRsquared;

            b.append("y = ");
            b.append(Interface.formatSampleAsStringWithDecimals(m, 5));
            b.append("x");
            // Always unnormalised
            float   c = unNormaliseSampleRange100(mNormalisedIntersect);
            // Only a positive intercept needs a plus sign added, because a negative one is
            // formatted with its own minus.
            if (c > 0) b.append("+");
            b.append(formatSample(c));
            b.append(", r2 = ");
            b.append(Interface.formatSampleAsStringWithDecimals(r2, 2));

            return b.toString();
        }
    }

	// End of class
}
