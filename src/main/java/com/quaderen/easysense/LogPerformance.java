/*
 * Collects timing figures for a logging run: the gaps between successive sample() calls give a
 * count, minimum, maximum and mean, while drawTime and dataBlockTime keep running maxima and a
 * draw counter. startLog only stamps the start and clears the last-sample time; the other totals
 * carry over from earlier runs.
 */
package com.quaderen.easysense;

class LogPerformance
{
    protected long msLastSample = 0;
    protected long msMaxIntersample = 0;
    /**
     * Starts at 99999, which getMsMinIntersample returns until a second sample arrives.
     */
    protected long msMinIntersample = 99999;
    protected long msTotalIntersample = 0;

    protected long msStartLog; // app local time
    protected long msEndLog; // app local time

    protected long numberOfSamples = 0;

    protected long maxDrawTime = 0;
    protected long drawCount = 0;
    protected long numberDrawNewSamples = 0;

    protected long maxDataBlockTime = 0;

    public void startLog()
    {
        msStartLog = System.currentTimeMillis();
        msLastSample = 0;
    }

    public void endLog()
    {
        msEndLog = System.currentTimeMillis();
    }

    public void sample()
    {
        long msNow = System.currentTimeMillis();
        long msIntersample;

        // The first sample after startLog only records its time, so N calls add N - 1 intervals to
        // numberOfSamples.
        if (msLastSample != 0)
        {
            msIntersample = msNow - msLastSample;
            msTotalIntersample += msIntersample;
            msMaxIntersample = Math.max(msIntersample, msMaxIntersample);
            msMinIntersample = Math.min(msIntersample, msMinIntersample);
            numberOfSamples += 1;
        }
        msLastSample = msNow;
    }

    public long getMsMaxIntersample()
    {
        return (msMaxIntersample);
    }

    public long getMsMinIntersample()
    {
        return (msMinIntersample);
    }

    public long getMsAvgIntersample()
    {
        long answer = 0;

        if (numberOfSamples > 0)
        {
            // Integer division truncates: 250 ms over 3 intervals gives 83.
            answer = msTotalIntersample / numberOfSamples;
        }
        return (answer);
    }

    public long getNumberOfSamples()
    {
        return (numberOfSamples);
    }

    public void drawTime(long msTime)
    {
        maxDrawTime = Math.max(msTime, maxDrawTime);
        drawCount += 1;
    }

    public void drawNewSamples()
    {
        numberDrawNewSamples += 1;
    }

    public long getNumberDrawNewSamples()
    {
        return (numberDrawNewSamples);
    }

    public long getDrawTime()
    {
        return (maxDrawTime);
    }

    public long getDrawCount()
    {
        return (drawCount);
    }

    public void dataBlockTime(long blockTimeInMs)
    {
        maxDataBlockTime = Math.max(maxDataBlockTime, blockTimeInMs);
    }

    public long getDataBlockTime()
    {
        return (maxDataBlockTime);
    }

}
