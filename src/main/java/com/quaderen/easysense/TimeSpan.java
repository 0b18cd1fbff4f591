/*
 * Holds a time span as a count of microseconds, together with a preferred display unit. The Units
 * enum gives each unit its microsecond factor, field format, separator and a resource id for a
 * localised short name. Spans are built from parts or from a value in one unit, compared and
 * divided through their microsecond values, and formatted either in one unit or as fields running
 * from a larger unit down to a smaller one.
 */
package com.quaderen.easysense;

import android.content.Context;

import java.util.Calendar;

public class TimeSpan {	// A time difference (a span)
	private Long mMicroS = 0L;
	
	public enum Units {
		/**
		 * mValue equals each constant's position in values(), and code indexes values() with it;
		 * mMax is how many of this unit make up the next one, for example 60 seconds to a minute.
		 */
		us(0, "us",  "microsecond", 1000L, 1L, "%03d", 0, ":"),	
		ms(1, "ms","millisecond", 1000L, 1000L, "%03d", R.string.DATA_TABLE_MS, "."),
		s( 2,  "s",      "second", 60L, 1000000L, "%02d", R.string.DATA_TABLE_SECS, "."),
		m( 3,  "m", "minute", 60L, 60000000L, "%02d", R.string.DATA_TABLE_MINS, ":"),
		h( 4,  "h",   "hour", 24L, 3600000000L, "%02d", R.string.DATA_TABLE_HOURS, ":"),
		d( 5,  "d", "day", 365L, 86400000000L, "%02d", R.string.DATA_TABLE_DAYS, ":"),
		none( 6,  "-", "none", 0L, 0L, null, 0, ":");
		
		private String mUnits = null;
		private String mSIunits = null;
		private String mLongUnits = null;
		private String mFormat = null;
		private long mUsPerUnit = 0L;
		int mValue = 0;
		long mMax = 0L;
		int mIdShortString = 0;
		String mSeparator = null;
		
		Units( int v, String units, String longUnits, long max, long usPerUnit, String format, int idShortString, String separator ) {
			mUnits = units;
			mSIunits = units;
			mLongUnits = longUnits;
			mUsPerUnit = usPerUnit;
			mValue = v;
			mMax = max;
			mFormat = format;
			mIdShortString = idShortString;
			mSeparator = separator;
		}
		
		public static void setStringsFromResources( Context c ) {
			for ( Units u : Units.values() ) {
				int id = u.getIdShortString();
				if ( id != 0 )
					u.setUnits( c.getString( id ));
			}
		}
		
		long getConversionFactor() {
			return mUsPerUnit;
		}
		
		String getSeparator() {
			return mSeparator;
		}
		
		long toUs(long t) {
			// A negative product is logged, but the product is still returned.
			if ( (t * mUsPerUnit) < 0 )
				Zones.logError.message( "Panic" );
			return t * mUsPerUnit;
		}

		public String getSIunits() {
			return mSIunits;
		}

		public String getUnits() {
			return mUnits;
		}

		public void setUnits( String s ) {
			mUnits = s;
		}

		public int getIdShortString() {
			return mIdShortString;
		}

		public String getLongUnits() {
			return mLongUnits;
		}

		public int getInt() {
			return mValue;
		}

		public long getMax() {
			return mMax;
		}
		
		public String getFormat() {
			return mFormat;
		}
		
		public Units getUnitAfter() {
			Units[] values = Units.values();
			int newIndex = mValue;
			// Steps to the next larger unit; for example ms gives s, d gives none and none stays
			// none.
			if ( newIndex + 1 < values.length )
				newIndex++;	
			return values[ newIndex ];
		}
	};
	
	Units mNormalUnits = Units.none;
	
	//========== TimeSpan =============================
	TimeSpan( int day, int h, int m, int s, int ms ) {
		// Each part is widened to long in the multiplication; for example 1 minute 30 seconds
		// gives 90,000,000 us.
		long micros = day * Units.d.getConversionFactor();
		micros += h * Units.h.getConversionFactor();
		micros += m * Units.m.getConversionFactor();
		micros += s * Units.s.getConversionFactor();
		micros += ms * Units.ms.getConversionFactor();
		mMicroS = micros;
		// For the 90-second example, us, ms and s all divide evenly but m does not, so the units
		// become s.
		optimiseUnits();
	}

	//========== TimeSpan ============================= 
	TimeSpan( Units u, long timeInUnits ) {
		// Keeps u as the display unit, even when a larger unit would divide evenly.
		mMicroS = u.toUs( timeInUnits );
		mNormalUnits = u;
	}		
	
	public static TimeSpan newEasylogStartInterval() {
		return new TimeSpan( Units.ms, 30 );
	}
	
	//========== getNowTimeSpanSinceCalendar =============================
	public static TimeSpan getNowTimeSpanSinceCalendar(Calendar sinceTime) {
		Calendar now = Calendar.getInstance();
		// The elapsed wall-clock milliseconds since sinceTime, held in ms units.
		return new TimeSpan( Units.ms, now.getTimeInMillis() - sinceTime.getTimeInMillis() );
	}
	
	//========== getUs =============================
	public long getUs() {
		return mMicroS;
	}	

	//========== getUnits ============================= 
	public Units getUnits() {
		return mNormalUnits;
	}
	
	//========== setUnits ============================= 
	public void setUnits( Units u ) {
		mNormalUnits = u;
	}
	
	//========== setTo ============================= 
	public void setTo(TimeSpan t) {
		if ( t != null ) {
			mMicroS = t.getUs();
			mNormalUnits = t.getUnits();
		} else
			Zones.logError.message( "Null time" );
	}
	
	//========== setTo ============================= 
	public void setTo( Units u, int timeInUnits ) {
		mMicroS = u.toUs( timeInUnits );
		mNormalUnits = u;
	}
	
	//========== setTo ============================= 
	public void setTo( Units u, long timeInUnits ) {
		mMicroS = u.toUs( timeInUnits );
		mNormalUnits = u;
	}
	
	//========== getCopy ============================= 
	public TS getCopy() {
		TS t = new TS( mNormalUnits, 1L );
		t.setTo( this );
		return t;
	}

	//========== getTimeSpanCopy ============================= 
	public TimeSpan getTimeSpanCopy() {
		// The copy has the same microseconds but always has us as its display unit, not this
		// span's unit.
		return new TimeSpan( Units.us, getUs() );
	}
	
	//========== equalTo ============================= 
	public boolean equalTo(TimeSpan t) {
		// Comparisons use microseconds only; the display units play no part.
		return mMicroS.longValue() == t.getUs();
	}
	
	//========== greaterThan ============================= 
	public boolean greaterThan(TimeSpan t) {
		return mMicroS > t.getUs();
	}
	
	//========== greaterThanOrEqualTo ============================= 
	public boolean greaterThanOrEqualTo(TimeSpan t) {
		return mMicroS >= t.getUs();
	}
	
	//========== lessThan ============================= 
	public boolean lessThan(TimeSpan t) {
		return mMicroS < t.getUs();
	}

	//========== dividedBy ============================= 
	public long dividedBy(TimeSpan t) {	// Integer division of usec values, losing remainder
		long value = 0;
		// A zero divisor gives 0 rather than throwing.
		if (t.getUs() != 0)
			value = getUs() / t.getUs();
		return value;
	}

	public Float getAs( Units u ) {
		// Converts to a fractional value; for example 90,000,000 us read as m gives 1.5, and none
		// gives 0.
		if ( u == Units.none )
			return 0.0f;
		
		Units[] units = Units.values();
		float scaledValue = (float )mMicroS;
		for ( int i = 0; i < units.length; ++i ) {
			if (u == units[ i ])
				scaledValue /= (float)units[ i ].getConversionFactor();
		}
		return scaledValue;
	}
	
	public void optimiseUnits() {
		Units[] units = Units.values();
		for ( int i = 0; i < units.length; ++i ) {
			long conversion = units[ i ].getConversionFactor();
			// Ends on the largest unit that divides the span evenly with a nonzero quotient; none
			// is skipped by its zero factor, and a zero span keeps its current units.
			if ( conversion != 0 && (getUs() % conversion) == 0 )
				if ( (getUs() / conversion) != 0 )
					mNormalUnits = units[ i ];
		}
	}
	
	//========== getPart ============================= 
	public long getPart(Units u) {
		// Return the part corresponding to the specified units.

		long v = mMicroS;
		// Whole units, truncated; 90 seconds read in m gives 1, and none returns the raw
		// microseconds.
		if ( u != Units.none ) {
			Units[] units = Units.values();
			v /= units[ u.getInt() ].getConversionFactor();
		}	
		return v;
	}

	//========== getFormattedPart ============================= 
	public String getFormattedPart(Units u) {
		return null;
	}

	//========== getXTickUnits ============================= 
	public Units getXTickUnits() {
		Units u = Units.ms;	

		// In the seconds scale, ticks are always in seconds; otherwise later checks override
		// earlier ones, so 400 s gives s, then m at 6.7 minutes, and hours stay below 3.
		if ( xAxisScale.getXaxisScale() == xAxisScale.xSeconds ) {
			u = Units.s;
		} else {
			if (getAs( Units.s ) > 5)
				u = Units.s;
			if (getAs( Units.m ) > 5)
				u = Units.m;
			if (getAs( Units.h ) > 3)
				u = Units.h;
			if (getAs( Units.d ) > 3)
				u = Units.d;
		}
		
		return u;
	}
	
	//========== getDisplayDurationForUnits ============================= 
	public int getDisplayDurationForUnits(Units units) {
		long unitsPerUs = units.getConversionFactor();
		int displayDuration = Math.round( mMicroS / unitsPerUs );
		// Rounds up; 90 seconds in m divides to 1, and 1 minute is less than the span, so the
		// result is 2.
		if (displayDuration * unitsPerUs < mMicroS)
			displayDuration++;
		
		return displayDuration;
	}

	//========== addTimeSpan ============================= 
	public void addTimeSpan(TimeSpan t) {
		mMicroS += t.getUs();
	}

	//========== getFormattedInUnits ============================= 
	public String getFormattedInUnits( Units biggest, Units smallest ) {

		StringBuilder b = new StringBuilder();
		Units[] units = Units.values();
		long value = getUs();

		for ( int i = biggest.getInt(); i >= smallest.getInt(); --i ) {
			Units currentUnit = units[ i ];

			long conversionFactor = currentUnit.getConversionFactor();
			// Each field is the whole count of its unit in what remains, and the remainder carries
			// down to the next smaller unit.
			b.append( String.format( currentUnit.getFormat(), (int)(value / conversionFactor)));
			
			// Decide whether to append a separator or not
			boolean appendSeparator = i != smallest.getInt();
			// When microseconds are shown, ms and us run together as one fraction; for example
			// 30.5 s from s to us gives 30.500000.
			if ( smallest == Units.us ) {
				if ( units[ i ].equals( Units.ms ) )
					if ( !biggest.equals( Units.ms ) )
						appendSeparator = false;
			}			
			if ( appendSeparator ) {
				b.append( currentUnit.getSeparator() );
			}

			// For 90.5 seconds from m to ms this gives 01:30.500.
			value %= conversionFactor;
		}
		return b.toString();
	}
	
	//========== getFormattedLegendForUnits ============================= 
	public String getFormattedLegendForUnits( Units biggest, Units smallest ) {
		
		StringBuilder b = new StringBuilder();
		Units[] units = Units.values();

		for ( int i = biggest.getInt(); i >= smallest.getInt(); --i ) {
			Units currentUnit = units[ i ];
			b.append( currentUnit.getSIunits() );

			boolean appendSeparator = i != smallest.getInt();
			// Matches getFormattedInUnits by not putting a separator after ms when us is the
			// smallest unit.
			if ( smallest == Units.us )
				if ( units[ i ].equals( Units.ms) )
					appendSeparator = false;

			// Stops after s or ms, so units below them never appear; from h down to ms the legend
			// is h:m:s.
			if ( currentUnit.equals( Units.s ) || currentUnit.equals( Units.ms ) )
				break;
			
			if ( appendSeparator )
				b.append( currentUnit.getSeparator() );
		}
		return b.toString();
	}
	
	//========== getTimeAndUnits ============================= 
	public String getTimeAndUnits() {
		Long digits = getPart( mNormalUnits );
		// For a 90-second span in s units this gives "90 second"; the long name stays singular.
		return Long.toString ( digits ) + " " + mNormalUnits.getLongUnits();
	}
	
	//========== getTimeAndAbbreviatedUnits ============================= 
	public String getTimeAndAbbreviatedUnits() {
		Long digits = getPart( mNormalUnits );
		// Uses the short name, which is localised once setStringsFromResources has run.
		return Long.toString ( digits ) + " " + mNormalUnits.getUnits();
	}
}
