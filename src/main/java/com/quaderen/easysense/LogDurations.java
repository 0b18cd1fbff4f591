/*
 * Two enums hold the time choices for a recording and the filters between them. Durations is a
 * fixed table of recording lengths, each tied to a TS and a string resource, which pickers read
 * per time unit as strings or by index. SamplingRates is a table of log intervals, each offered
 * for an inclusive range of durations and up to a sensor count. getRatesForDuration filters that
 * table for a chosen duration, and the index, string and width helpers all work over the filtered
 * list, so a picker index only has meaning against the same duration and sensor count. Both tables
 * are scanned in declaration order, shortest first.
 */
package com.quaderen.easysense;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class LogDurations
{
    // Enumerate the different recording periods
    public enum Durations
    {
        /**
         * The first argument runs 0 to 38 in declaration order, and within one unit the entries
         * rise in length, so a list filtered by unit comes out sorted ascending.
         */
        ms20(0, new TS(TimeSpan.Units.ms, 20), R.string.DURATION_20_MS),
        ms25(1, new TS(TimeSpan.Units.ms, 25), R.string.DURATION_25_MS),
        ms50(2, new TS(TimeSpan.Units.ms, 50), R.string.DURATION_50_MS),
        ms100(3, new TS(TimeSpan.Units.ms, 100), R.string.DURATION_100_MS),
        ms200(4, new TS(TimeSpan.Units.ms, 200), R.string.DURATION_200_MS),
        ms500(5, new TS(TimeSpan.Units.ms, 500), R.string.DURATION_500_MS),
        s1(6, new TS(TimeSpan.Units.s, 1), R.string.DURATION_1_SECS),
        s2(7, new TS(TimeSpan.Units.s, 2), R.string.DURATION_2_SECS),
        s5(8, new TS(TimeSpan.Units.s, 5), R.string.DURATION_5_SECS),
        s10(9, new TS(TimeSpan.Units.s, 10), R.string.DURATION_10_SECS),
        s20(10, new TS(TimeSpan.Units.s, 20), R.string.DURATION_20_SECS),
        s30(11, new TS(TimeSpan.Units.s, 30), R.string.DURATION_30_SECS),
        m1(12, new TS(TimeSpan.Units.m, 1), R.string.DURATION_1_MINS),
        m2(13, new TS(TimeSpan.Units.m, 2), R.string.DURATION_2_MINS),
        m5(14, new TS(TimeSpan.Units.m, 5), R.string.DURATION_5_MINS),
        m10(15, new TS(TimeSpan.Units.m, 10), R.string.DURATION_10_MINS),
        m20(16, new TS(TimeSpan.Units.m, 20), R.string.DURATION_20_MINS),
        m30(17, new TS(TimeSpan.Units.m, 30), R.string.DURATION_30_MINS),
        h1(18, new TS(TimeSpan.Units.h, 1), R.string.DURATION_1_HOURS),
        h2(19, new TS(TimeSpan.Units.h, 2), R.string.DURATION_2_HOURS),
        h3(20, new TS(TimeSpan.Units.h, 3), R.string.DURATION_3_HOURS),
        h4(21, new TS(TimeSpan.Units.h, 4), R.string.DURATION_4_HOURS),
        h5(22, new TS(TimeSpan.Units.h, 5), R.string.DURATION_5_HOURS),
        h6(23, new TS(TimeSpan.Units.h, 6), R.string.DURATION_6_HOURS),
        h7(24, new TS(TimeSpan.Units.h, 7), R.string.DURATION_7_HOURS),
        h8(25, new TS(TimeSpan.Units.h, 8), R.string.DURATION_8_HOURS),
        h12(26, new TS(TimeSpan.Units.h, 12), R.string.DURATION_12_HOURS),
        d1(27, new TS(TimeSpan.Units.d, 1), R.string.DURATION_1_DAYS),
        d2(28, new TS(TimeSpan.Units.d, 2), R.string.DURATION_2_DAYS),
        d3(29, new TS(TimeSpan.Units.d, 3), R.string.DURATION_3_DAYS),
        d4(30, new TS(TimeSpan.Units.d, 4), R.string.DURATION_4_DAYS),
        d5(31, new TS(TimeSpan.Units.d, 5), R.string.DURATION_5_DAYS),
        d6(32, new TS(TimeSpan.Units.d, 6), R.string.DURATION_6_DAYS),
        d7(33, new TS(TimeSpan.Units.d, 7), R.string.DURATION_7_DAYS),
        d10(34, new TS(TimeSpan.Units.d, 10), R.string.DURATION_10_DAYS),
        d14(35, new TS(TimeSpan.Units.d, 14), R.string.DURATION_14_DAYS),
        d21(36, new TS(TimeSpan.Units.d, 21), R.string.DURATION_21_DAYS),
        d28(37, new TS(TimeSpan.Units.d, 28), R.string.DURATION_28_DAYS),
        d35(38, new TS(TimeSpan.Units.d, 35), R.string.DURATION_35_DAYS),
        ;
        int mValue = 0;
        TS mDuration = null;
        int mStringId = 0;

        private Durations(int value, TS duration, int stringId)
        {
            mValue = value;
            mDuration = duration;
            mStringId = stringId;
        }

        // Get the units specified
        public TimeSpan.Units getUnits()
        {
            // The unit comes from the stored TS, so s1 reports seconds and ms500 milliseconds;
            // this is the key getDurationsForUnit filters on.
            return mDuration.getUnits();
        }

        // Get the duration of the recording
        public TS getDuration()
        {
            return (mDuration.getCopy());
        }


        // Get a list of the durations for the given units
        public static ArrayList<TS> getDurationsForUnit(TimeSpan.Units u)
        {
            // values() yields declaration order, so the result is ascending; for seconds it holds
            // 1, 2, 5, 10, 20 and 30, and a unit with no entries gives an empty list.
            Durations[] durations = Durations.values();
            ArrayList<TS> list = new ArrayList<TS>();

            for (int i = 0; i < durations.length; i++)
            {
                if (durations[i].getUnits() == u)
                {
                    list.add(durations[i].getDuration().getCopy());
                }
            }
            return (list);
        }

        /**
         * Labels are the numeric part in the unit itself, not text from mStringId; for minutes the
         * array is 1, 2, 5, 10, 20, 30, so picker position i matches getDurationForIndex(u, i).
         */
        public static String[] getDurationStrings(TimeSpan.Units u)
        {
            ArrayList<TS> durations = getDurationsForUnit(u);
            String[] strings = new String[durations.size()];

            for (int i = 0; i < strings.length; i++)
            {
                long v = durations.get(i).getPart(u);
                // The long part is narrowed to int; the largest value in the table is 35.
                strings[i] = Integer.toString((int)v);
            }

            return (strings);
        }

        public static TS getDurationForIndex(TimeSpan.Units u, int index)
        {
            TS t = null;
            ArrayList<TS> durations = getDurationsForUnit(u);

            // The index counts within the unit's sublist, not mValue; an index at or past the
            // sublist size gives null, e.g. index 6 for seconds.
            if (index < durations.size())
            {
                t = durations.get(index).getCopy();
            }

            return (t);
        }

    }

    // The recording rates that can be set
    public enum SamplingRates
    {
        /**
         * Arguments are value, log interval, shortest and longest duration the interval is offered
         * for (both inclusive), most sensors allowed, and a label. Only the four fastest entries
         * limit sensors: us20 and us25 to 1, us50 to 2, us100 to 4.
         */
        us20(0, new TS(TimeSpan.Units.us, 20), new TS(TimeSpan.Units.ms, 20),  new TS(TimeSpan.Units.ms, 50),    1, "string"),
        us25(0, new TS(TimeSpan.Units.us, 25), new TS(TimeSpan.Units.ms, 20),  new TS(TimeSpan.Units.ms, 100),    1, "string"),
        us50(0, new TS(TimeSpan.Units.us, 50), new TS(TimeSpan.Units.ms, 20),  new TS(TimeSpan.Units.ms, 200),    2, "string"),
        us100(0, new TS(TimeSpan.Units.us, 100), new TS(TimeSpan.Units.ms, 20),  new TS(TimeSpan.Units.ms, 200),    4, "string"),
        us200(0, new TS(TimeSpan.Units.us, 200), new TS(TimeSpan.Units.ms, 20),  new TS(TimeSpan.Units.ms, 500),    8, "string"),
        us500(0, new TS(TimeSpan.Units.us, 500), new TS(TimeSpan.Units.ms, 20),  new TS(TimeSpan.Units.s, 2),    8, "string"),
        ms1(0, new TS(TimeSpan.Units.ms, 1), new TS(TimeSpan.Units.ms, 20),  new TS(TimeSpan.Units.s, 2),    8, "string"),
        ms2(0, new TS(TimeSpan.Units.ms, 2), new TS(TimeSpan.Units.ms, 20),  new TS(TimeSpan.Units.s, 5),    8, "string"),
        ms5(0, new TS(TimeSpan.Units.ms, 5), new TS(TimeSpan.Units.ms, 50),  new TS(TimeSpan.Units.s, 20),    8, "string"),
        ms10(0, new TS(TimeSpan.Units.ms, 10), new TS(TimeSpan.Units.ms, 100),  new TS(TimeSpan.Units.s, 30),    8, "string"),
        ms20(0, new TS(TimeSpan.Units.ms, 20), new TS(TimeSpan.Units.ms, 200),  new TS(TimeSpan.Units.m, 1),    8, "string"),
        ms25(0, new TS(TimeSpan.Units.ms, 25), new TS(TimeSpan.Units.ms, 500),  new TS(TimeSpan.Units.m, 1),    8, "string"),
        ms50(0, new TS(TimeSpan.Units.ms, 50), new TS(TimeSpan.Units.ms, 500),  new TS(TimeSpan.Units.m, 2),    8, "string"),
        ms100(0, new TS(TimeSpan.Units.ms, 100), new TS(TimeSpan.Units.s, 1),  new TS(TimeSpan.Units.m, 5),    8, "string"),
        ms200(0, new TS(TimeSpan.Units.ms, 200), new TS(TimeSpan.Units.s, 2),  new TS(TimeSpan.Units.m, 10),    8, "string"),
        ms500(0, new TS(TimeSpan.Units.ms, 500), new TS(TimeSpan.Units.s, 5),  new TS(TimeSpan.Units.m, 30),    8, "string"),
        s1(0, new TS(TimeSpan.Units.s, 1), new TS(TimeSpan.Units.s, 10),  new TS(TimeSpan.Units.h, 1),    8, "string"),
        s2(0, new TS(TimeSpan.Units.s, 2), new TS(TimeSpan.Units.s, 20),  new TS(TimeSpan.Units.h, 2),    8, "string"),
        s5(0, new TS(TimeSpan.Units.s, 5), new TS(TimeSpan.Units.m, 1),  new TS(TimeSpan.Units.h, 5),    8, "string"),
        s10(0, new TS(TimeSpan.Units.s, 10), new TS(TimeSpan.Units.m, 2),  new TS(TimeSpan.Units.h, 8),    8, "string"),
        s20(0, new TS(TimeSpan.Units.s, 20), new TS(TimeSpan.Units.m, 5),  new TS(TimeSpan.Units.h, 12),    8, "string"),
        s30(0, new TS(TimeSpan.Units.s, 30), new TS(TimeSpan.Units.m, 5),  new TS(TimeSpan.Units.d, 1),    8, "string"),
        m1(0, new TS(TimeSpan.Units.m, 1), new TS(TimeSpan.Units.m, 10),  new TS(TimeSpan.Units.d, 2),    8, "string"),
        m2(0, new TS(TimeSpan.Units.m, 2), new TS(TimeSpan.Units.m, 20),  new TS(TimeSpan.Units.d, 5),    8, "string"),
        m5(0, new TS(TimeSpan.Units.m, 5), new TS(TimeSpan.Units.h, 1),  new TS(TimeSpan.Units.d, 10),    8, "string"),
        m10(0, new TS(TimeSpan.Units.m, 10), new TS(TimeSpan.Units.h, 2),  new TS(TimeSpan.Units.d, 21),    8, "string"),
        m20(0, new TS(TimeSpan.Units.m, 20), new TS(TimeSpan.Units.h, 4),  new TS(TimeSpan.Units.d, 35),    8, "string"),
        m30(0, new TS(TimeSpan.Units.m, 30), new TS(TimeSpan.Units.h, 5),  new TS(TimeSpan.Units.d, 35),    8, "string"),
        h1(0, new TS(TimeSpan.Units.h, 1), new TS(TimeSpan.Units.h, 12),  new TS(TimeSpan.Units.d, 35),    8, "string"),
        ;

        static TS mFastThreashold = new TS(TimeSpan.Units.ms, 20); // anything below this is a fast sample rate

        private SamplingRates(int value, TS logInterval, TS start, TS stop, int maxSensors, String text)
        {
            mValue = value;
            mLogInterval = logInterval;
            mStartRange = start;
            // A negative start range is only logged; construction carries on and the entry stays
            // in the table.
            if (mStartRange.getUs() <0)
            {
            	Zones.logError.message("Panic");
            }
            mEndRange = stop;
            mMaximumSensors = maxSensors;
            mString = text;
        }

        int mValue = 0;
        TS mStartRange = null;
        TS mEndRange = null;
        TS mLogInterval = null;
        String mString = null;
        int mMaximumSensors = 8;

        public TS getStartRange()
        {
            // Returns the constant's own TS field rather than going through getCopy as
            // Durations.getDuration does, so callers share the instance held by the enum constant.
            return (mStartRange);
        }

        public TS getEndRange()
        {
            return (mEndRange);
        }

        public TS getInterval()
        {
            return (mLogInterval);
        }

        // returns the largest number of sensors the logger can store for the given rate - this is used
        // to compute only the possible rates to show depending on the number on.
        public int getMaximumNumberOfSensors()
        {
            return (mMaximumSensors);
        }

        public long getNumberPerSecond()
        {
            TS second = new TS(TimeSpan.Units.s, 1); // Get in just seconds to get the smae format
            long secondInUs;
            long interval;
            long number;

            secondInUs = second.getUs();
            interval = mLogInterval.getUs();
            // Both sides are converted with getUs so they share one scale; integer division
            // truncates, so ms20 gives 50, ms25 gives 40, and any interval longer than a second,
            // such as s2, gives 0.
            number = secondInUs / interval;

            return (number);
        }

        // Number of intervals that fit in one of the given unit
        public long getNumberPerUnit(TimeSpan.Units u, TS interval)
        {
            TS time = new TS(u, 1);
            long timeInUs;
            long intervalInUs;
            long number;

            timeInUs = time.getUs();
            intervalInUs = interval.getUs();
            // Truncates like getNumberPerSecond; if u is shorter than the interval the count is 0.
            number = timeInUs / intervalInUs;

            return (number);
        }

        public static long getFastThreasholdInMicroseconds()
        {
            return (mFastThreashold.getUs());
        }

        // Get the width of the text box to display all the sample rates
        // Width is returned in pixels
        public static float getTextBoxWidthForSampleRates(Context context)
        {
            float size = 0;
            SamplingRates[] rates = SamplingRates.values();
            Paint p = new Paint();
            Rect bounds = new Rect();

            // Each label is measured at the picker's text size with one trailing space added, and
            // the widest wins; every entry is measured, not only those a duration allows, so the
            // width stays fixed as the offered list changes.
            p.setTextSize(EasySense.getPickerTextSizePx());
            for (int i = 0; i < rates.length; i++)
            {
                // null is passed as the duration; getFormattedString builds its text from the
                // interval alone.
                String s = rates[i].getFormattedString(null);
                s = s + " "; // leave space at the end of string
                p.getTextBounds(s, 0, s.length(), bounds);
                size = Math.max(size, bounds.width());
            }
            return (size);
        }

        public boolean isFastSampleRate()
        {
            // Compares in milliseconds against the 20 ms threshold with a strict less-than, so
            // ms20 is not fast while ms10 and the faster entries above it are.
            return (getInterval().getAs(TimeSpan.Units.ms) < mFastThreashold.getAs(TimeSpan.Units.ms));
        }

        // Get a list of the sampling rates suitable for the given duration and number of sensors
        public static ArrayList<SamplingRates> getRatesForDuration(TS duration, boolean bFastAllowed, int numberOfSensors)
        {
            SamplingRates[] rates = SamplingRates.values();
            ArrayList<SamplingRates> list = new ArrayList<SamplingRates>();
            // Whether fast rates may appear depends on Loggers.isConnectedLoggerFast(), read once
            // per call.
            boolean fastIsAllowed = Loggers.isConnectedLoggerFast();

            for (int i = 0; i < rates.length; i++)
            {
            	SamplingRates sr = rates[i];

            	// An entry passes only if the sensor count fits, start <= duration <= end, and it
            	// is not a barred fast rate. For a 1-minute duration with one sensor this keeps
            	// ms20 through s5: ms10 ends at 30 s, s5 starts exactly at 1 minute and is kept,
            	// and s10 starts at 2 minutes.
            	if (numberOfSensors <= sr.getMaximumNumberOfSensors()) // sensors okay
            	{
                    if (duration.greaterThanOrEqualTo(sr.getStartRange()))
                    {
                        if (sr.getEndRange().greaterThanOrEqualTo(duration)) // has to be <= hence >=
                        {
                        	// check if fast is allowed with selected logger
                        	if (fastIsAllowed || !sr.isFastSampleRate())
                        	{
                                list.add(sr);
                        	}
                        }
                    }
                }
            }
            return (list);
        }

        public static TS getRateForDurationAndIndex(TS duration, int index, boolean bFastAllowed)
        {
            // The sensor count is read from RecordingDetails rather than passed in, so an index
            // taken from getSampleRateStrings matches only when the count given there is the same.
            ArrayList<SamplingRates> list = getRatesForDuration(duration, bFastAllowed, RecordingDetails.getNumberOfOnSensors());
            TS t = null;

            if (index < list.size())
            {
                // The result is the interval, not the SamplingRates constant; an index past the
                // filtered list gives null.
                t = (list.get(index).getInterval()).getCopy();
            }
            return (t);
        }

        // Get a formatted string for this sampling rate.
        public String getFormattedString(TS duration)
        {
            TS interval = getInterval();
            String s;

            // The text is the number of intervals per the unit that getUnitAfter returns for the
            // interval's own unit, then the interval's part with its SI suffix; if that next unit
            // is the second, ms20 yields 50 per that unit followed by 20 with the millisecond
            // suffix.
            s =  getNumberPerUnit(interval.getUnits().getUnitAfter(), interval) + "/" + interval.getUnits().getUnitAfter().getLongUnits() + " (" + interval.getPart(interval.getUnits()) +
                 interval.getUnits().getSIunits() + ")";
            return (s);
        }

        public static String[] getSampleRateStrings(TS duration, int numberOfOnSensors)
        {
            ArrayList<SamplingRates> rates = getRatesForDuration(duration, false, numberOfOnSensors);
            String[] strings = new String[rates.size()];

            for (int i = 0; i < strings.length; i++)
            {
                // Each label gets a leading and a trailing space, while
                // getTextBoxWidthForSampleRates measures with the trailing one only.
                strings[i] = " " + rates.get(i).getFormattedString(duration) + " ";
            }

            return (strings);
        }
    }

}
