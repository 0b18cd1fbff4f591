/*
 * Holds the shared state of a logging session in one lazily created Observable singleton: the
 * channel list, the timestamp list, the sampling interval and duration, trigger settings, the
 * selected channel and point, and a list of items that each own one keyed Name=value line of the
 * text data file. The constructor builds that item list in a fixed order. Static accessors find an
 * item by its InterfaceData key with a linear search and cast it to the matching subclass, so
 * getInstance must have run before them or the null lists fail. On load, parseLine offers each
 * file line to the items, and the one whose key matches decodes the value; each item's
 * getFileString rebuilds its line or lines for saving, prefixed by any section text. Recording
 * code feeds samples, timestamps and timing data in through static methods, and view changes reach
 * observers as InternalMessage values after setChanged.
 */
package com.quaderen.easysense;

import static com.quaderen.easysense.EasySense.getRecordStatus;
import static com.quaderen.easysense.EasySense.interfaceMessage;
import static com.quaderen.easysense.EasySense.isViewingOverlay;
import static com.quaderen.easysense.EasySense.tableMessage;
import static com.quaderen.easysense.EasySense.triggerMessage;

import android.annotation.SuppressLint;
import android.util.Log;

import com.quaderen.easysense.AlertUser.Alert;
import com.quaderen.easysense.EasySense.DataModeType;
import com.quaderen.easysense.EasySense.EasySenseFeature;
import com.quaderen.easysense.EasySense.InternalMessage;
import com.quaderen.easysense.EasySense.PlotType;
import com.quaderen.easysense.EasySense.ProgramMode;
import com.quaderen.easysense.EasySense.RecordingStatus;
import com.quaderen.easysense.EasySense.YaxisScale;
import com.quaderen.easysense.Logger.TriggerCondition;
import com.quaderen.easysense.Logger.TriggerSourceType;
import com.quaderen.easysense.Timing.TimingExperimentType;
import com.quaderen.easysense.VerticalLadder.VerticalLabels;

import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Observable;
import java.util.Queue;

/**
 * Subclassing Observable lets the static methods below reach UI listeners through the single
 * instance. Every notification is preceded by setChanged because java.util.Observable ignores
 * notifyObservers while its changed flag is clear, and clears the flag each time it notifies.
 */
public class Interface extends Observable {
	static Interface mInterface = null;
	/**
	 * Created in the constructor. getInterfaceData searches it front to back and returns the first
	 * item with the requested key, so each key must appear only once.
	 */
	static ArrayList<InterfaceDataItem> mDataItems = null;
	/**
	 * Cleared by parseAndSetValue whenever an item rejects its value; no method in this class sets
	 * it back to true.
	 */
	public static boolean bDataValid = true;
	
	/**
	 * Index into mChannelList. setSelectedChannel() with no argument moves it to the first
	 * displayed channel when the current one is not displayed.
	 */
	private static int mSelectedChannel = 0;  // the current channel being displayed
	
	private static int mNumberOfHardwareChannels = 0;
	private static TriggerSourceType mTriggerSource = TriggerSourceType.triggerNone;
	/**
	 * Trigger level and trigger channel are kept in plain fields here, unlike the trigger source
	 * and condition, which live in file items.
	 */
	private static float mTriggerLevel = 0;
	private static int mTriggerChannel = 0;
	private static String mLoadedFilePath = null;
	/**
	 * FIFO of sample rows handed to the display side: addNewSamples appends, and getNewSamples
	 * polls and returns null when the queue is empty. Created at the end of the constructor.
	 */
	static Queue<Float[]> mNewSamples = null;
	/**
	 * Progress dialog text and cancel flag, read by observers after msgShowProgress. Both
	 * updateProgress overloads set all three before notifying.
	 */
	private static String mProgressTitle = null;
	private static String mProgressMessage = null;
	private static boolean mProgressCancellable = false;
	private static Alert mAlert = Alert.aNoAlert;
	/**
	 * Span of the previous log, filled in once from the sample count and interval by
	 * updateElapsedInMicroseconds, and cleared to 0 when overlays are removed.
	 */
	private static long mElapsedInMicroseconds = 0;
	/**
	 * Time of each sample position, shared by all channels: position i of every channel belongs to
	 * entry i here. The accessors lock on the list object itself.
	 */
	protected static ArrayList<TimeSpan> mTimestamps = new ArrayList<TimeSpan>();
	private static int mSelectedTableCell = -1;
	
	// extra text written ahead of some data items in the data file
	private static String xtraProgMode = "EasySense Data File\r\n" +"[Common]\r\n" + "SetupFile=0\r\n";
	/**
	 * Each of these strings is written verbatim, with CRLF line ends, just before one item's key,
	 * which is how the file gets its section headers and fixed settings lines. xtraTimeIndex is
	 * attached through the TimeIndex enum entry rather than through an item constructor.
	 */
	private static String xtraDataMode = "[Graphical]\r\n";
	private static String xtraTimeIndex = "[Timing]\r\n";
	private static String xtraMaxDisplayReading = "NumGraphs=1\r\n";
	private static String xtraTriggerLevel = "GraphLinethickness=1\r\n" + "GraphCrossSize=0\r\n" + "ShowGrid=Fine\r\n";
	private static String xtraNumSamplesToTake = "Trigger_DigitalChannel=A\r\n" + "Trigger_PreTriggerPosition=N_0PC\r\n";
	private static String xtraGraphParam = "OverlayMode=0\r\n" + "SplitterPosition=0\r\n";
	/**
	 * The GraphParam lines written here come back on load as GraphParam lines. InterfaceDataGraph
	 * accepts them and ignores every one whose second field is not Title.
	 */
	private static String xtraHeader = "GraphParam=0,CurrentYX,0,0\r\n" + "GraphParam=0,Visibility,8,1,1,1,1,1,1,1,1\r\n" + "TableParam=Visibility,8,1,1,1,1,1,1,1,1\r\n";

	// redraw request count is to check if more screen samples should be sent
	protected static int mRedrawRequestCount = 0;

	/**
	 * Number of new samples to gather before a screen update. setSamplesPerScreenUpdate()
	 * recomputes it from the interval, and the value is never below 1.
	 */
	static
	int mSamplesPerScreenUpdate = 1;
	/**
	 * Defaults referenced by the InterfaceData enum entries. InterfaceDataInteger and
	 * InterfaceDataFloat pick a default up in reset() only when its boxed type is exactly Integer
	 * or Float.
	 */
	static Integer mDefaultDPs = 5;
	static Float mDefaultMass = (float) 0.33;
	static Float mDefaultAtoBdistance = (float) 1.0;

	/**
	 * Entries below this index are overlays kept from earlier logs. advanceLiveChannel moves it to
	 * the end of the list, and removeOverlayChannels returns it to 0.
	 */
	static int mFirstLiveChannel = 0; // keeps track of where overlays are
	/**
	 * Cached result of getListOfDisplayChannels; mListOfDisplayChannelsInvalid marks it stale.
	 * Methods that add, replace, advance, remove overlays, switch on or show and hide channels
	 * call invalidateListOfDisplayChannels.
	 */
	public static int[] mListOfDisplayChannels = null;
	public static Boolean mListOfDisplayChannelsInvalid = true;
	
	/**
	 * Sample index chosen on the graph by setSelectedPoint, and whether it should be drawn
	 * highlighted.
	 */
	protected static int mSelectedXPosition = 0;
	protected static boolean mSelectedPositionHighlighted = false;

	/**
	 * Pairs of (upper limit, step) in milliseconds, read by roundUpDurationInMilliseconds. A
	 * duration below a limit is rounded up to a multiple of that pair's step, and the final limit
	 * of 0 catches everything else with a one-day step. For example 43 rounds to 45, 1234 rounds
	 * to 2000 and 45300 rounds to 50000.
	 */
	static long[] durationRoundingInfo = { 50, 5, 500, 50, 1000, 100,
                                            30 * 1000, 1000, 60 * 1000, 5 * 1000,
                                            300 * 1000, 10 * 1000, 1800 * 1000,
                                            60 * 1000, 3600 * 1000, 300 * 1000,
                                            24 * 3600 * 1000, 3600 * 1000, 0, 24 * 3600 * 1000 };

	/**
	 * Every channel, with overlays before mFirstLiveChannel and live channels from it onward.
	 * Channel numbers used throughout this class are indexes into this list.
	 */
	static ArrayList<ChannelInfo> mChannelList = null; // Start with no channels

	/**
	 * Last duration and interval chosen for logging. getLogDuration falls back to mLogDuration
	 * only when no duration can be derived from the samples, and getIntervalInMicroSeconds falls
	 * back to mLogInterval when the Interval item holds 0.
	 */
	static TS mLogDuration = null;
	static TimeSpan mLogInterval = null;

	String mNewLine = "\r\n";
	boolean mSetupChanged = false;
	int mNumberOfSamplesTaken = 0;
	String lastOpenFileName = null;

	boolean[] mChannelEnabled = new boolean[100];

	// **********************************
	public class InterfaceDataTimeAndDate extends InterfaceDataItem {
		int mIntValue = 0;
		/**
		 * Time of day and date for this key (StartTime or Trigger_Time). Created as the current
		 * time, and replaced with the current time by reset(), which setStartTimeNow and
		 * setTriggerTimeNow call.
		 */
		Calendar mDate = null;
		
		// strings should always be 2 chars
		protected final String mTwoDigitFormat = "%02d";

		public InterfaceDataTimeAndDate(InterfaceData d, String xtraText) {
			super(d, xtraText);
			mDate = Calendar.getInstance();
		}

		public void reset() {
			mDate = Calendar.getInstance();
		}
		
		public Calendar getCalendar() {
			return mDate;
		}

		public int getValue() {
			return mIntValue;
		}

		public void setValue(int v) {
			mIntValue = v;
		}

		/**
		 * Builds a span from hours, minutes and seconds only, so the date is dropped.
		 * getformattedAbsoluteTimeAtPosition adds this span to sample times.
		 */
		public TimeSpan getTimeSpan() {
			return new TimeSpan(0,mDate.get(Calendar.HOUR_OF_DAY), mDate.get(Calendar.MINUTE),mDate.get(Calendar.SECOND),0);
		}

		/**
		 * Expects time and date as two comma-separated digit groups, HHMMSS then DDMMYYYY, read by
		 * fixed character positions. The file's month, 1 to 12, becomes Calendar's 0-based month
		 * by subtracting 1. A line without exactly two fields leaves the stored time unchanged,
		 * and any parse error resets it to the current time. Either way the result is true, so
		 * this item never makes parseLine report a failure.
		 */
		public boolean parseValue(String subLine) {
			boolean bOk = true;
			String tokens[] = subLine.split(",");
			
			try {
				if (tokens.length == 2) {
					String date = tokens[1];
					mDate.set(Calendar.YEAR,Integer.valueOf(date.substring(4, 8)));
					mDate.set(Calendar.DAY_OF_MONTH,Integer.valueOf(date.substring(0, 2)));
					mDate.set(Calendar.MONTH,Integer.valueOf(date.substring(2, 4)) - 1);

					String time = tokens[0];

					mDate.set(Calendar.HOUR_OF_DAY,Integer.valueOf(time.substring(0, 2)));
					mDate.set(Calendar.MINUTE,Integer.valueOf(time.substring(2, 4)));
					mDate.set(Calendar.SECOND,Integer.valueOf(time.substring(4, 6)));				
				}
			} catch (Exception e) {
				mDate = Calendar.getInstance();
			}
			return bOk;
		}

		/**
		 * Writes HHMMSS, a comma, then DDMMYYYY, each field zero-padded, which is the layout
		 * parseValue reads back. For 14:30:05 the time field is 143005.
		 */
		public StringBuilder getFileString() {
			StringBuilder b = new StringBuilder(super.getFileString());
			b.append(String.format(mTwoDigitFormat, mDate.get(Calendar.HOUR_OF_DAY)));
			b.append(String.format(mTwoDigitFormat, mDate.get(Calendar.MINUTE)));
			b.append(String.format(mTwoDigitFormat, mDate.get(Calendar.SECOND)));
			b.append(getDataSeparator());

			b.append(String.format(mTwoDigitFormat, mDate.get(Calendar.DATE)));
			b.append(String.format(mTwoDigitFormat, mDate.get(Calendar.MONTH)
										+ 0 + 1)); // + 1 to offset month value
			b.append(String.format("%04d", mDate.get(Calendar.YEAR)));
			return b;
		}
		
		/**
		 * Gives HH_MM_SS.ssl, or unknown.ssl when there is no calendar. Locale.UK keeps the digits
		 * ASCII whatever the device locale.
		 */
		public StringBuilder getTimeOnlyFileName() {
			StringBuilder b = new StringBuilder();
			if (mDate != null) {
				b.append(String.format(Locale.UK,"%02d_%02d_%02d", mDate.get(Calendar.HOUR_OF_DAY),mDate.get(Calendar.MINUTE),mDate.get(Calendar.SECOND)));
			} else {
				b.append("unknown");
			}
			b.append(".ssl");
			return b;
		}
		
		/**
		 * Gives DD-MM-YYYY HH_MM_SS.ssl, the name getFileName returns. For 9:05:07 the time part
		 * reads 09_05_07.
		 */
		public StringBuilder getDateAndTimeFileName() {
			StringBuilder b = new StringBuilder();
			if (mDate != null) {
					b.append(String.format(Locale.UK,"%02d-%02d-%04d %02d_%02d_%02d", mDate.get(Calendar.DAY_OF_MONTH),0+mDate.get(Calendar.MONTH) + 1,mDate.get(Calendar.YEAR),mDate.get(Calendar.HOUR_OF_DAY),mDate.get(Calendar.MINUTE),mDate.get(Calendar.SECOND)));
			} else {
				b.append("unknown");
			}
			b.append(".ssl");
			return b;
		}
	}

	// **********************************
	public class InterfaceDataHeader extends InterfaceDataItem {
		public boolean bMarkTwoHeaderFound = false;

		public InterfaceDataHeader(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		public void reset() {
			bMarkTwoHeaderFound = false;
		}

		/**
		 * Decodes one channel description and appends it as a new ChannelInfo. A line whose index
		 * already lies within the channel list is ignored, so when a file has both Header and
		 * HeaderMk2 lines for a channel, only the first one read creates it. The field count
		 * selects the layout the writer produces: 9 fields put the units at position 2, and 10
		 * fields, with the extra name of the Mk2 form, put them at 3. Any other count is reported
		 * as a failure.
		 */
		public boolean parseValue(String subLine) {
			// decode sensor data
			boolean bOk = true;
			String tokens[] = subLine.split(",");

			int index = Integer.valueOf(tokens[0]);

			if (index >= mChannelList.size()) {
				int channelNumber = Integer.valueOf(tokens[0]);
				ChannelInfo channel = new ChannelInfo(channelNumber, tokens[1]);
				
				// The channel number also serves as the sensor id, which picks the channel's
				// colour below and its position in the list.
				channel.mSensorId = channelNumber; // set default sensor associated with channel
				int headerIndex = 0;
				if (tokens.length == 10) {
					headerIndex = 3;
				}
				if (tokens.length == 9) {
					headerIndex = 2;
				}
				if (headerIndex == 0) {
					bOk = false;
				} else {
					// After the units come the minimum, the maximum, a second minimum/maximum pair
					// that is skipped, and then the decimal count. An unreadable decimal count is
					// ignored, and the channel keeps the decimals ChannelInfo started with.
					channel.mUnits = tokens[headerIndex++];
					channel.mRangeMin = Float.valueOf(tokens[headerIndex++]);
					channel.mRangeMax = Float.valueOf(tokens[headerIndex++]);

					headerIndex++; // don't need this one
					headerIndex++; // or this one
					try {
						channel.mDecimals = Integer.valueOf(tokens[headerIndex++]);
					} catch (Exception e) {
					}
					channel.mColor = EasySense.getChannelColor(channel.mSensorId); // set color depending on sensor
					channel.setScaleAll(false);
					channel.setYaxisScale(YaxisScale.yDefault);
					// Inserts at the channel's own number. ArrayList.add(index, e) accepts an
					// index up to the current size, and the check above excludes smaller ones, so
					// header lines must list channels 0, 1, 2 and so on in order; otherwise this
					// throws IndexOutOfBoundsException.
					mChannelList.add(channel.mSensorId, channel);
				}
			}
			return bOk;
		}

		/**
		 * Writes one line per on channel from getListOfOnChannels, with the extra text once before
		 * the first line. Channels are renumbered 0, 1, 2 by their place in that list, so with
		 * channels 1 and 3 on, the file gets indexes 0 and 1. The min/max pair is written twice
		 * and a final 1 closes each line, giving the 9 or 10 fields parseValue expects.
		 */
		public StringBuilder getFileString() {
			StringBuilder b = new StringBuilder();
			String x = super.getXtraString();
			if (x != null) {
				b.append(super.getXtraString());
			}

			int [] channelsList = Interface.getListOfOnChannels();
			for (int i = 0; i < channelsList.length; i++) {
				int channel = channelsList[i];
				if (i != 0) {
					b.append(mNewLine);
				}
				b.append(super.getDataItemString());
		
				addWithDataSeparator(b, Integer.toString(i));
				addWithDataSeparator(b, getChannelName(channel));
		
				// Only the Mk2 key repeats the name, which gives that form its tenth field.
				if (getDataType() == InterfaceData.dataHeaderMk2) {
					addWithDataSeparator(b, Interface.getChannelName(channel));
				}
				addWithDataSeparator(b, Interface.getChannelUnits(channel));
				addWithDataSeparator(b, Float.toString(Interface.getChannel(channel).getRangeMin()));
				addWithDataSeparator(b, Float.toString(Interface.getChannel(channel).getRangeMax()));
				addWithDataSeparator(b, Float.toString(Interface.getChannel(channel).getRangeMin()));
				addWithDataSeparator(b, Float.toString(Interface.getChannel(channel).getRangeMax()));
				addWithDataSeparator(b, Integer.toString(Interface.getChannel(channel).getNumberOfDecimals()));
				b.append(Integer.toString(1));
			}
			return b;
		}
	}

	// **********************************
	public class InterfaceDataSamples extends InterfaceDataItem {
		public InterfaceDataSamples(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		public void reset() {

		};

		/**
		 * Reads one AD row: an optional timestamp, then one value per channel in list order. A row
		 * with fewer fields than there are channels is rejected, and nothing from it is stored.
		 */
		public boolean parseValue(String subLine) {
			// decode sensor data. Note we need to include Timestamp data where
			// available
			String tokens[] = subLine.split(",", -1);

			ArrayList<ChannelInfo> channels = Interface.getChannels();
			long timeInHNS = 0;

			boolean bOk;

			// The limit of -1 on the split keeps empty fields, so a blank written for NaN still
			// counts here and holds its channel's place. Rows written by getFileString also end
			// with a separator, which gives one empty field after the last value.
			bOk = (tokens.length >= channels.size());

			int offset = 0;
			// In timestamp mode the first field is a time in ticks, which is divided by 10 to get
			// microseconds: 12345670 becomes 1234567 us. The same microsecond value is stored with
			// each channel's sample.
			boolean hasTimestamp = (Interface.getDataMode() == DataModeType.kTimestamp);
			if (bOk) {
				// add Timestamp
				TimeSpan t = null;
				if (hasTimestamp) {
					// can have Timestamp
					try {
						timeInHNS = Long.valueOf(tokens[0]);
					} catch (NumberFormatException e) {
						bOk = false;
					}

					if (bOk) {
						t = new TimeSpan(TimeSpan.Units.us, timeInHNS / 10);
						offset++; // just added the offset from the time
													// value in the input data
					}
				} else {
					// Without timestamps in the file, each row's time is its position times the
					// current interval. With 500000 us and two timestamps already in the list, the
					// next row gets 1000000 us. The Interval line therefore has to be read before
					// the AD rows for these times to match it.
					t = getTimestampForNextPosition();
				}
				if (t != null) {
					Interface.addTimestamp(t);
				}

				// add samples for each channel
				for (int i = 0; i < channels.size() && bOk; i++) {
					Float f = 0.0f;
					// Steps past the timestamp field when one was read.
					int i1 = i + offset;
					try {
						f = Float.valueOf(tokens[i1]);
					} catch (NumberFormatException e) {
						// A blank (the writer's NaN) or unreadable value is kept as NaN, so the
						// channel's later samples stay at their own positions.
						f = Float.NaN;
					}
					if (hasTimestamp) {
						channels.get(i).addTimestampedDataSample(timeInHNS / 10, f);
					} else {
						channels.get(i).addDataSample(f, true);
					}
				}
			}
			return bOk;
		}
		
		
		/**
		 * The pattern 0.0#### writes at least one and at most five decimals, so 3 becomes 3.0 and
		 * 1.234567 becomes 1.23457. A value with more than eight integer digits is written with
		 * only its lowest eight.
		 */
		private DecimalFormat getDecimalFormatForFile() {
			String decimalPattern = "0.0####";
			
			// A point as the decimal separator in every locale, as the file's fields are split on commas
			DecimalFormat d = new DecimalFormat(decimalPattern, new DecimalFormatSymbols(Locale.UK));
			d.setMinimumIntegerDigits(1);
			d.setMaximumIntegerDigits(8);

			return d;
		}
		
		/**
		 * Writes one AD row for each position from 0 up to getNumberOfSamples(), which is the
		 * NumSamplesToTake value rather than a channel's actual count, and includes only channels
		 * that are on and have a sensor. Each row is the key, an optional time in ticks
		 * (microseconds times 10, the inverse of parseValue), then every value followed by a
		 * comma. A sample whose formatted text contains NaN leaves an empty field, which reads
		 * back as NaN.
		 */
		public StringBuilder getFileString() {
			DecimalFormat d = getDecimalFormatForFile();

			StringBuilder b = new StringBuilder();
			String fileString = super.getFileString().toString();

			int [] channelsList = Interface.getListOfOnChannels();

			// write all samples, outer loop is samples, inner loop is channel
			boolean isTimestamp= (Interface.getDataMode() == DataModeType.kTimestamp);

			for (int i = 0; i < Interface.getNumberOfSamples(); i++) {
				b.append(fileString);
				if (isTimestamp) {
					TimeSpan t = Interface.getTimestamp(i);
					if (t != null) {
						b.append(t.getUs() * 10).append(getDataSeparator());
					}
				}

				// add all the data for this sample position
				for (int j = 0; j < channelsList.length; j++) {
					// for consistency get a proper number
					String sampleString = d.format(getDataSample(channelsList[j],i));

					if (!(sampleString.contains("NaN"))) {
						b.append(sampleString);
					}
					b.append(getDataSeparator());
				}
				b.append(mNewLine);
			}
			return b;
		}
	}

	// **********************************
	public class InterfaceDataTriggerCondition extends InterfaceDataItem {
		/**
		 * Condition stored for this trigger key. The analogue item is the one getTriggerCondition
		 * and setTriggerCondition use.
		 */
		TriggerCondition mTriggerCondition = TriggerCondition.none;

		public InterfaceDataTriggerCondition(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		public TriggerCondition getValue() {
			return mTriggerCondition;
		}

		public void setValue(TriggerCondition condition) {
			mTriggerCondition = condition;
		}

		public void reset() {
		};

		/**
		 * Takes the first comma field as the condition name. Trigger keys are marked as trigger
		 * items, so parseAndSetValue never calls this while a file is loading.
		 */
		public boolean parseValue(String subLine) {
			boolean bOk = true;
			String tokens[] = subLine.split(",");
			if (tokens.length > 0 && tokens[0] != null) {
				mTriggerCondition = TriggerCondition.fromString(tokens[0]);
			}
			return bOk;
		}

		public StringBuilder getFileString() {
			StringBuilder b = super.getFileString();
			b.append(mTriggerCondition.getString());
			return b;
		}
	}

	// **********************************
	public class InterfaceDataTriggerOn extends InterfaceDataItem {
		TriggerSourceType mTriggerSource = TriggerSourceType.triggerNone;

		public InterfaceDataTriggerOn(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		/**
		 * Every read and every write of the trigger source is reported through triggerMessage.
		 */
		public TriggerSourceType getValue() {
			triggerMessage("setTrigger in DataItem " + mTriggerSource.toString());
			return mTriggerSource;
		}

		public void setValue(TriggerSourceType condition) {
			mTriggerSource = condition;
			triggerMessage("setTrigger in DataItem " + condition.toString());
		}

		public void reset() {
		}

		/**
		 * As with the condition, loading never reaches this parse for the Trigger_On key, so the
		 * source keeps its current value when a file is read.
		 */
		public boolean parseValue(String subLine) {
			boolean bOk = true;
			String tokens[] = subLine.split(",");
			if (tokens.length > 0 && tokens[0] != null) {
				mTriggerSource = TriggerSourceType.fromString(tokens[0]);
			}
			return bOk;
		}

		public StringBuilder getFileString() {
			StringBuilder b = super.getFileString();
			b.append(mTriggerSource.getString());
			return b;
		}
	}

	// **********************************
	public class TimingRawSample {
		/**
		 * One RD row: an edge count and the time stored with it.
		 */
		int mEdges;
		double mTime;
		
		TimingRawSample(int edges,double time) {
			mEdges = edges;
			mTime = time;
		}
		
		public int getEdges() {
			return mEdges;
		}
		
		public double getTime() {
			return mTime;
		}
	}
	
	// **********************************
	public class InterfaceDataTimingRawData extends InterfaceDataItem {
		/**
		 * Raw timing rows. addValue also copies the row count into the TimingRDSize integer item
		 * after each addition.
		 */
		ArrayList<TimingRawSample> mRawData = new ArrayList<TimingRawSample>();
		
		public InterfaceDataTimingRawData(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		public ArrayList<TimingRawSample> getValue() {
			return mRawData;
		}

		public void addValue(TimingRawSample t) {
			mRawData.add(t);
			setDataInteger(InterfaceData.dataTimingTimingRDSize,mRawData.size());
		}

		public void reset() {
			mRawData.clear();
		}

		public void setValue(ArrayList<TimingRawSample> r) {
			mRawData = r;
		}

		/**
		 * Reads edges,time after removing spaces, so "3, 0.125" adds edges 3 at time 0.125. A line
		 * with fewer than two fields is skipped and still counts as success, while a non-numeric
		 * field is reported as a failure. The time is parsed as a float before it is stored as a
		 * double.
		 */
		public boolean parseValue(String subLine) {
			boolean bOk = true;
			
			// remove spaces and split
			String tokens[] = subLine.replace(" ","").split(",");
			
			// need both the edge count and the time
			if (tokens != null && tokens.length > 1) {
				if (mRawData == null) {
					mRawData = new ArrayList<TimingRawSample>();
				}
				try {
					int i = Integer.valueOf(tokens[0]);
					float x = Float.valueOf(tokens[1]);
					addValue(new TimingRawSample(i,x));
				} catch (NumberFormatException e) {
					bOk = false;
				}

			}
			return bOk;
		}

		/**
		 * Writes one RD=edges,time line per row, joined by CRLF with none after the last. With no
		 * rows the result is empty, so not even the key is written.
		 */
		public StringBuilder getFileString() {
			String fileString = super.getFileString().toString();
			String separator = getDataSeparator();
			StringBuilder b = new StringBuilder();

			if (mRawData != null) {
				for (int i = 0; i < mRawData.size(); i++) {
					if (i != 0) {
						b.append(mNewLine);
					}
					TimingRawSample t = mRawData.get(i);
					b.append(fileString).append(t.getEdges()).append(separator)
							.append(t.getTime());
				}
			}
			return b;
		}
	}

	// **********************************
	public class InterfaceDataTimingSCData extends InterfaceDataItem {
		/**
		 * Rows of timing values, one float array per TimingSCData line. Null until the first row
		 * is added, and null again after reset().
		 */
		ArrayList<float[]> mSCdata = null;

		public InterfaceDataTimingSCData(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		public ArrayList<float[]> getValue() {
			return mSCdata;
		}

		public void setValue(ArrayList<float[]> a) {
			mSCdata = a;
		}

		public void addValue(float[] a) {
			if (mSCdata == null) {
				mSCdata = new ArrayList<float[]>();
			}
			mSCdata.add(a);
		}

		public void reset() {
			setValue(null);
		}

		/**
		 * Every line becomes one row, with blank or unreadable fields turned into NaN, and the
		 * line is never rejected. String.split drops trailing empty fields, so a row whose last
		 * values were NaN, and were written as blanks, reads back shorter; an empty value gives a
		 * one-entry row holding NaN.
		 */
		public boolean parseValue(String subLine) {
			boolean bOk = true;
			
			// remove spaces and split
			String tokens[] = subLine.replace(" ","").split(",");
			
			// if we have one or more
			if (tokens != null && tokens.length > 0) {
				if (mSCdata == null) {
					mSCdata = new ArrayList<float[]>();
				}
					
				float [] values = new float[tokens.length];
				for (int i=0;i < tokens.length;i++) {
					float x = Float.NaN;
					try {
						x = Float.valueOf(tokens[i]);
					} catch (NumberFormatException e) {
					}
					values[i] = x;
				}
				mSCdata.add(values);
			}
			return bOk;
		}

		/**
		 * Writes each row as the key followed by its values separated by commas, with NaN as an
		 * empty field and rows joined by CRLF. The result is empty when there is no data.
		 */
		public StringBuilder getFileString() {
			String separator = getDataSeparator();
			StringBuilder b = new StringBuilder();

			if (mSCdata != null) {
				for (int i = 0; i < mSCdata.size(); i++) {
					if (i != 0) {
						b.append(mNewLine);
					}
					float [] values = mSCdata.get(i); 
					// Appends a new header builder on each row.
					b.append(super.getFileString());
					for (int j=0;j < values.length;j++) {
						if (j != 0) {
							b.append(separator);
						}
						Float v = values[j];
						if (!(Float.isNaN(v))) {
							b.append(Float.toString(v));
						}
					}
					
				}
			}
			return b;
		}
	}

	// **********************************
	public class InterfaceDataTimingMode extends InterfaceDataItem {
		/**
		 * Timing experiment in use; reset() returns it to Time_atA.
		 */
		TimingExperimentType mTimingMode = TimingExperimentType.Time_atA;

		public InterfaceDataTimingMode(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		public Timing.TimingExperimentType getValue() {
			return mTimingMode;
		}

		public void setValue(TimingExperimentType e) {
			mTimingMode = e;
		}

		public void reset() {
			setValue(TimingExperimentType.Time_atA);
		};

		/**
		 * Matches the value, with spaces removed, against each experiment's enum name(). When
		 * nothing matches, failure is reported and the current mode is kept.
		 */
		public boolean parseValue(String subLine) {
			boolean bOk = false;
			String s = subLine.replace(" ", "");
			
			TimingExperimentType values[] = TimingExperimentType.values();
			// we have to find the matching string entry
			for (int i = 0; i < values.length; i++) {
				String thisString = values[i].name();
				if (thisString != null) {
					if (thisString.equals(s)) {
						bOk = true;
						mTimingMode = values[i];
						break;
					}
				}
			}
			return bOk;
		}

		public StringBuilder getFileString() {
			StringBuilder b = super.getFileString();
			b.append(mTimingMode);
			return b;
		}
	}

	// **********************************
	public class InterfaceDataProgMode extends InterfaceDataItem {
		/**
		 * Program mode for the whole session. This item is the first entry of mDataItems, so
		 * getProgramMode finds it on the first comparison, and its extra text, which holds the
		 * file's title line and first section, opens the output when items are written in list
		 * order.
		 */
		ProgramMode mProgramMode = ProgramMode.kEasylogMode;

		public InterfaceDataProgMode(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		public ProgramMode getValue() {
			return mProgramMode;
		}

		public void setValue(ProgramMode p) {
			mProgramMode = p;
		}

		public void reset() {
		};

		/**
		 * Matches the value, with spaces removed, against each mode's getString() text. A
		 * timing-mode file loaded while the timing feature is off switches to kEasylogMode and
		 * reports failure, so parseLine returns ProgMode as the failing key. The x-axis scale is
		 * then prepared for the mode now held, because getProgramMode() reads this same item.
		 */
		public boolean parseValue(String subLine) {
			boolean bOk = false;
			String s = subLine.replace(" ", "");
			ProgramMode values[] = ProgramMode.values();
			// we have to find the matching string entry
			for (int i = 0; i < values.length; i++) {
				String thisString = values[i].getString();
				if (thisString != null) {
					if (thisString.equals(s)) {
						bOk = true;
						mProgramMode = values[i];
						break;
					}
				}
			}
			
			// if timing mode and we dont have support just make sure we go into easysense
			if (mProgramMode.equals(ProgramMode.kTimingMode) && !(EasySenseFeature.featureTiming.isEnabled())) {
				mProgramMode = ProgramMode.kEasylogMode;
				bOk = false;
			}
				
			if (mProgramMode != null) {
				// we have to prepare the xAxisScale class
				xAxisScale.prepareForProgramMode(Interface.getProgramMode());
			}
			return bOk;
		}

		public StringBuilder getFileString() {
			StringBuilder b = super.getFileString();
			b.append(mProgramMode.getString());
			return b;
		}
	}

	// **********************************
	public class InterfaceDataTimingChannelChoices extends InterfaceDataItem {
		/**
		 * Per-channel display flags for timing mode. reset() starts them as 16 false entries.
		 */
		boolean [] mChannelChoices = null;

		public InterfaceDataTimingChannelChoices(InterfaceData d,String xtraText) {
			super(d,xtraText);
			reset();
		}

		public boolean [] getValue() {
			return mChannelChoices;
		}

		/**
		 * Stores a copy, so later changes to the caller's array do not reach this item. getValue
		 * hands out the stored array itself.
		 */
		public void setValue(boolean [] choices) {
			mChannelChoices = choices.clone();
		}

		public void reset() {
			mChannelChoices = new boolean [16];
			for (int i=0;i < mChannelChoices.length;i++) {
				mChannelChoices[i] = false;
			}
		}
		/**
		 * Reads a count followed by that many flags, where 1 means on: "3,1,0,1" gives on, off,
		 * on. A count below 0, or larger than the number of flags present, is rejected without
		 * changing the stored choices. A non-integer field throws NumberFormatException to the
		 * caller.
		 */
		public boolean parseValue(String subLine) {
			boolean bOk = true;
			String tokens[] = subLine.split(",");
			int numberChannels = 0;
			
			// first token is the number of channels
			if (tokens.length > 0) {
				numberChannels = Integer.valueOf(tokens[0]);
			}
			
			// each channel needs its own token after the count
			if (numberChannels < 0 || numberChannels > tokens.length - 1) {
				return false;
			}
			mChannelChoices = new boolean[numberChannels];
			
			// the remaining tokens are 1 for on, anything else for off
			for (int i = 0; i < mChannelChoices.length; i++) {
				if ((i + 1) < tokens.length) {
					int v = Integer.valueOf(tokens[i+1]);
					boolean isOn = (v == 1);
					mChannelChoices[i] = isOn;
				}
			}
			
			return bOk;
		}
		

		/**
		 * Writes the count and then each flag as 1 or 0, each followed by a comma, as in 3,1,0,1,
		 * with a trailing comma that split ignores on reload.
		 */
		public StringBuilder getFileString() {
			StringBuilder b = super.getFileString();
			String dataSep = getDataSeparator();
			
			int numberChannels = 0;
			if (mChannelChoices != null) {
				numberChannels = mChannelChoices.length;
			}
			
			b.append(numberChannels).append(dataSep);
			for (int i=0;i < numberChannels;i++) {
				b.append(mChannelChoices[i]? "1" : "0").append(dataSep);
			}
			return b;
		}
	}

	// **********************************
	public class InterfaceDataGraph extends InterfaceDataItem {
		/**
		 * Dataset title written on the GraphParam Title line; null means no title is set.
		 */
		String mGraphName = null;

		public InterfaceDataGraph(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		public String getValue() {
			return mGraphName;
		}

		public void setValue(String name) {
			mGraphName = name;
		}

		public void reset() {
			mGraphName = null;
		};

		/**
		 * Builds DD-MM-YYYY HH_MM_SS from the current time, for a Title line that carries no name.
		 */
		@SuppressLint("DefaultLocale")
		String getGraphNameFromTime() {
			// When we need a name we can use the current Time
			Calendar c = Calendar.getInstance();
			return String.format(Locale.UK, "%02d-%02d-%04d %02d_%02d_%02d",
					c.get(Calendar.DATE),
					c.get(Calendar.MONTH) + 1,
					c.get(Calendar.YEAR),
					c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE),
					c.get(Calendar.SECOND));
		}

		/**
		 * Only a GraphParam line whose second field is Title sets the name, taken from the third
		 * field, so a name containing a comma keeps only the part before it. Other GraphParam
		 * lines, such as the CurrentYX and Visibility lines from the header extra text, are
		 * accepted and change nothing. A value with no comma at all throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public boolean parseValue(String subLine) {
			boolean bOk = true;
			String tokens[] = subLine.split(",");
			if (tokens[1].contentEquals("Title")) {
				// get the name given to this dataset (e.g. "test graph"),
				// which will be saved along with the data to make retrieving it easier.
				if (tokens.length > 2) {
					mGraphName = tokens[2];
				} else {
					mGraphName = getGraphNameFromTime();
				}
			}
			return bOk;
		}

		/**
		 * Writes GraphParam=0,Title,name, the form parseValue looks for. With no title the line
		 * ends after Title, and reloading that line gives a time-based name.
		 */
		public StringBuilder getFileString() {
			StringBuilder b = super.getFileString();
			b.append("0").append(getDataSeparator());
			b.append("Title").append(getDataSeparator());
			if (mGraphName != null) {
				b.append(mGraphName);
			}
			return b;
		}
	}

	// **********************************
	public class InterfaceDataMode extends InterfaceDataItem {
		/**
		 * Sample count that goes with the data mode. It is stored as an int, so longs passed in
		 * are narrowed to int.
		 */
		int mNumberSamplesTaken = 0;
		DataModeType mDataMode = DataModeType.kContinuous;

		public InterfaceDataMode(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		public long getValue() {
			return mNumberSamplesTaken;
		}

		public DataModeType getMode() {
			return mDataMode;
		}

		public void setValue(DataModeType mode, long l) {
			mDataMode = mode;
			mNumberSamplesTaken = (int) l;
		}

		public void setSamplesTaken(long s) {
			mNumberSamplesTaken = (int) s;
		}

		/**
		 * Returns to continuous mode, with the count currently held in NumSamplesToTake.
		 */
		public void reset() {
			setValue(DataModeType.kContinuous, Interface.getNumberOfSamples());
		}

		/**
		 * Reads mode,count, where mode must equal the text of kContinuous or kTimestamp. The count
		 * is read and copied into NumSamplesToTake even when the mode is unknown; in that case the
		 * previous mode is kept and failure is reported.
		 */
		public boolean parseValue(String subLine) {
			boolean bOk = true;
			String tokens[] = subLine.split(",");

			if (tokens[0].contentEquals(DataModeType.kContinuous.toString())) {
				mDataMode = DataModeType.kContinuous;
			} else if (tokens[0].contentEquals(DataModeType.kTimestamp
					.toString())) {
				mDataMode = DataModeType.kTimestamp;
			} else {
				bOk = false;
			}

			mNumberSamplesTaken = Integer.valueOf(tokens[1]);
			Interface.setNumberOfSamples(mNumberSamplesTaken);
			return bOk;
		}

		/**
		 * Writes the larger of the stored count and the longest channel's count. A stored 280 with
		 * a channel holding 300 samples writes 300, so a reloaded file asks for every row it
		 * contains.
		 */
		public StringBuilder getFileString() {
			StringBuilder b = super.getFileString();

			// make sure the file is consistent. Ensure number of samples is
			// equal to actual points
			int numberSamples = Math.max(mNumberSamplesTaken,Interface.getMaxActualNumberOfSamples());
			b.append(mDataMode.toString());
			b.append(getDataSeparator());
			b.append(numberSamples);
			return b;
		}
	}

	// **********************************
	public class InterfaceDataGraphAxis extends InterfaceDataItem {
		public InterfaceDataGraphAxis(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		/**
		 * The value lives in xAxisScale's own global state rather than in this item, so reading or
		 * setting it here affects the axis for the whole view.
		 */
		public xAxisScale getValue() {
			return xAxisScale.getXaxisScale();
		}

		public void setValue(xAxisScale x) {
			xAxisScale.setXaxisScale(x);
		}

		/**
		 * Always succeeds. The first comma field is handed to xAxisScale.getScaleFromString.
		 */
		public boolean parseValue(String subLine) {
			xAxisScale value = xAxisScale.getScaleFromString(subLine.split(",")[0]);
			setValue(value);
			return true;
		}

		public StringBuilder getFileString() {
			StringBuilder b = super.getFileString();
			b.append(xAxisScale.getXaxisScale().getSslString());
			return b;
		}
	}

	// **********************************
	public class InterfaceDataGraphLineBar extends InterfaceDataItem {
		public InterfaceDataGraphLineBar(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		/**
		 * As with the axis item, the plot type is held by PlotType itself.
		 */
		public PlotType getValue() {
			return EasySense.PlotType.get();
		}

		public void setValue(PlotType p) {
			EasySense.PlotType.set(p);
		}

		/**
		 * The text Bar selects the bar plot and anything else gives the line plot, so this never
		 * reports failure.
		 */
		public boolean parseValue(String subLine) {
			String tokens[] = subLine.split(",");
			PlotType plotType = PlotType.plotLine;
			if (tokens[0].contentEquals("Bar")) {
				plotType = PlotType.plotBar;
			}

			setValue(plotType);
			return true;
		}

		public StringBuilder getFileString() {
			StringBuilder b = super.getFileString();
			b.append(PlotType.get().getSslFileText());
			return b;
		}
	}

	// **********************************
	public class InterfaceDataFloat extends InterfaceDataItem {
		float mValue = 0.0f;

		/**
		 * Takes its starting value from the enum default through reset().
		 */
		public InterfaceDataFloat(InterfaceData d, String xtraText) {
			super(d, xtraText);
			reset();
		}

		public InterfaceDataFloat(InterfaceData d, String xtraText, float default_value) {
			super(d, xtraText);
			mValue = default_value;
		}

		public float getValue() {
			return mValue;
		}

		public void setValue(float v) {
			mValue = v;
		}

		@Override
		public void reset() {
			float f = 0;

			Object defaultValue = mDataItem.getDefaultValue();
			if (defaultValue != null) {
				if (defaultValue.getClass() == Float.class) {
					f = (Float) defaultValue;
				}
			}
			setValue(f);
		}

		@Override
		public boolean parseValue(String subLine) {
			boolean bOk = true;

			try {
				mValue = Float.valueOf(subLine);
			} catch (NumberFormatException e) {
				bOk = false;
			}
			return bOk;
		}

		@Override
		public StringBuilder getFileString() {
			// StringBuilder.append(float) writes the Float.toString form, such as 0.1 or 1.0E-4,
			// which Float.valueOf reads back.
			StringBuilder b = super.getFileString();
			b.append(mValue);
			return b;
		}
	}

	// **********************************
	public class InterfaceDataLong extends InterfaceDataItem {
		long mLongValue = 0;

		public InterfaceDataLong(InterfaceData d, String xtraText) {
			super(d, xtraText);
		}

		public long getValue() {
			return mLongValue;
		}

		public void setValue(long v) {
			mLongValue = v;
		}

		public void reset() {
			setValue(0);
		}

		/**
		 * A non-numeric value reports failure and keeps the old value. The Interval,
		 * MaxDisplayTime and IntersampleTime items hold ticks, 10 per microsecond.
		 */
		public boolean parseValue(String subLine) {
			boolean bOk = true;
			try {
				mLongValue = Long.valueOf(subLine);
			} catch (NumberFormatException e) {
				bOk = false;
			}
			return bOk;
		}

		public StringBuilder getFileString() {
			StringBuilder b = super.getFileString();
			b.append(mLongValue);
			return b;
		}
	}

	// **********************************
	public class InterfaceDataInteger extends InterfaceDataItem {
		int mIntValue = 0;

		public InterfaceDataInteger(InterfaceData d, String xtraText) {
			super(d, xtraText);
			reset();
		}

		public int getValue() {
			return mIntValue;
		}

		/**
		 * Uses the enum default only when it is boxed as Integer, such as 10 for PulleyNumSpokes
		 * or mDefaultDPs. Entries declared without a default start at 0.
		 */
		public void reset() {
			int i = 0;

			Object defaultValue = mDataItem.getDefaultValue();
			if (defaultValue != null) {
				if (defaultValue.getClass() == Integer.class) {
					i = (Integer) defaultValue;
				}
			}
			setValue(i);
		}

		public void setValue(int v) {
			mIntValue = v;
		}

		/**
		 * Integer.valueOf is not caught here, so a non-integer value throws NumberFormatException
		 * out through parseAndSetValue and parseLine instead of returning false.
		 */
		public boolean parseValue(String subLine) {
			boolean bOk = true;
			mIntValue = Integer.valueOf(subLine);
			return bOk;
		}

		public StringBuilder getFileString() {
			StringBuilder b = super.getFileString();
			b.append(mIntValue);
			return b;
		}
	}

	// **********************************
	public class InterfaceDataItem {
		/**
		 * Base for every file item: the InterfaceData key it answers to, optional extra text
		 * written before it, and the comma separator that subclasses use between fields.
		 */
		InterfaceData mDataItem = null;
		String mXtraText = null;
		String mDataSeparator = ",";
		final String mNewLine = "\r\n";

		public InterfaceDataItem(InterfaceData d, String xtraText) {
			mDataItem = d;
			mXtraText = xtraText;
		};

		
		public void reset() {
		};

		public boolean isTimingOnly() {
			return mDataItem.isTimingItem();
		}

		public String getDataSeparator() {
			return mDataSeparator;
		}

		/**
		 * Both overloads append a field followed by its trailing comma.
		 */
		protected String addWithDataSeparator(String s, String addition) {
			return (s + addition + getDataSeparator());
		}

		protected void addWithDataSeparator(StringBuilder b, String addition) {
			b.append(addition);
			b.append(getDataSeparator());
		}

		protected String addNewLine(String s) {
			return (s + "\r\n");
		}

		public InterfaceData getDataType() {
			return mDataItem;
		}

		/**
		 * Splits the line at '=' and compares the part before it exactly with this item's key, so
		 * Header never matches HeaderMk2. A match on a trigger key is accepted without decoding,
		 * which leaves trigger settings unchanged on load. When parseValue returns false, the key
		 * is returned and bDataValid is cleared; null means no match or success. A matching line
		 * with nothing after '=' has no second part, and tokens[1] then throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public String parseAndSetValue(String line) {
			String tag = null;
			String tokens[] = line.split("=");

			boolean bFound = tokens[0].contentEquals(mDataItem.toString());

			if (bFound) {
				// tag is not null if an error has occured
				if (!mDataItem.isTriggerItem()) {
					if (!parseValue(tokens[1])) {
						bDataValid = false;
						tag = tokens[0];
					}
				}
			}
			return tag;
		}

		/**
		 * The default rejects every value, so a key whose item does not override this fails
		 * whenever it appears in a file.
		 */
		public boolean parseValue(String subLine) {
			return false;
		}

		public String getXtraString() {
			return mXtraText;
		}

		/**
		 * The key and '=' without any extra text. The header writer uses it to start each line
		 * after the first.
		 */
		public String getDataItemString() {
			return mDataItem.toString() + "=";
		}

		/**
		 * Output order is the enum entry's extra text, then this item's own extra text, then Key=.
		 * Subclasses append their value to the returned builder.
		 */
		public StringBuilder getFileString() {
			StringBuilder b = new StringBuilder();

			String x = mDataItem.getXtraText();
			if (x != null) {
				b.append(x);
			}

			if (mXtraText != null) {
				b.append(mXtraText);
			}
			b.append(mDataItem.toString());
			b.append("=");
			return b;
		}
	}

	// **********************************

	public enum InterfaceData {
		/**
		 * Keys of the data file, each with its exact spelling in the file and a flag for whether
		 * it belongs to the trigger settings. Entries declared with a class are timing settings
		 * that the constructor creates by reflection and adds only when the timing feature is
		 * enabled. Entries without a class are created explicitly in the constructor.
		 */
		dataDataMode("Datamode", false), // String
		dataInterval("Interval", false), // String
		dataMaxDisplayReading("MaxDisplayReading", false), // String
		dataMaxDisplayTime("MaxDisplayTime", false), // :275453125
		dataStartLogTime("StartTime", false), // 091300:290713
		dataGraphLineBar("GraphLineBar", false), // Line or bar
		dataGraphAxis("GraphAxis", false),
		dataTriggerLevel("Trigger_Level", true), // 0.000000
		dataTriggerTime("Trigger_Time", true), // 000000:000000
		dataTriggerOn("Trigger_On", true), // Off
		dataTriggerCompAnalog("Trigger_CompAnalogue", true), // none
		dataTriggerCompDigital("Trigger_CompDigital", true), // none
		dataTriggerAnalogChannel("Trigger_AnalogueChannel", true), // 1
		dataTriggerDigitalChannel("Trigger_DigitalChannel", true), // A
		dataPreTriggerPosition("Trigger_PreTriggerPosition", true), // N_0PC
		dataNumSamplesToTake("NumSamplesToTake", false), // 280
		dataIntersampleTime("IntersampleTime", false), // :5000000
		dataGraphParam("GraphParam", false), // CurrentYX
		dataHeaderMk2("HeaderMk2", false), // 0,St,Store,St,°C,-23,163,7,0,2
		dataHeader("Header", false), // 0,Temperature,Temperature,°C,-50,100,7,0,2
		dataSamples("AD", false), dataProgMode("ProgMode", false), // USING_EASYLOG or USING_CONFIG

		// Timing mode additions
		dataTimingTimeIndex("TimeIndex", false,true,InterfaceDataInteger.class,1,xtraTimeIndex),
		/**
		 * TimeIndex above carries xtraTimeIndex as enum extra text, so its [Timing] section header
		 * is written before it even though reflective creation gives the item null extra text of
		 * its own.
		 */
		dataTimingTimeNDP("TimeNDP", false,true,InterfaceDataInteger.class,mDefaultDPs),
		dataTimingDistanceIndex("DistanceIndex", false,true,InterfaceDataInteger.class,0),
		dataTimingDistanceNDP("DistanceNDP", false,true,InterfaceDataInteger.class,mDefaultDPs), // 1
		dataTimingVelocityIndex("VelocityIndex", false,true,InterfaceDataInteger.class,2), // 1
		dataTimingVelocityNDP("VelocityNDP", false,true,InterfaceDataInteger.class,mDefaultDPs), // 1
		dataTimingAccelerationIndex("AccelerationIndex", false,true,InterfaceDataInteger.class,2), // 1
		dataTimingAccelerationNDP("AccelerationNDP", false,true,InterfaceDataInteger.class,mDefaultDPs), // 1
		dataTimingMomentumIndex("MomentumIndex", false,true,InterfaceDataInteger.class,1), // 1
		dataTimingMomentumNDP("MomentumNDP", false,true,InterfaceDataInteger.class,mDefaultDPs), // 1
		dataTimingKEIndex("KEIndex", false,true,InterfaceDataInteger.class,1), // 1
		dataTimingKENDP("KENDP", false,true,InterfaceDataInteger.class,mDefaultDPs), // 1
		dataTimingSmallLengthEnteredIndex("SmallLengthEnteredIndex", false,true,InterfaceDataInteger.class), // 1
		dataTimingLargeLengthEnteredIndex("LargeLengthEnteredIndex", false,true,InterfaceDataInteger.class), // 1
		dataTimingMassEnteredIndex("MassEnteredIndex", false,true,InterfaceDataInteger.class), // 1
		dataTimingTimingChannelChoices("TimingChannelChoices", false,true,InterfaceDataTimingChannelChoices.class), // 1
		dataTimingTimingMode("TimingMode", false,true,InterfaceDataTimingMode.class), // 1
		/**
		 * Float entries need Float defaults, written with f or taken from a Float field, or
		 * InterfaceDataFloat.reset ignores them and starts at 0.
		 */
		dataTimingSICLength("SICLength", false,true,InterfaceDataFloat.class,0.1f), // 1 store as float but display as int
		dataTimingSegLength("SegLength", false,true,InterfaceDataFloat.class,0.04f), // 1 store as float but display as int
		dataTimingDistanceAtoB("DistanceAtoB", false,true,InterfaceDataFloat.class,mDefaultAtoBdistance), // 1 in
																// metres -
																// defaults to 1
		dataTimingMassA("MassA", false,true,InterfaceDataFloat.class,mDefaultMass), // 1
		dataTimingMassB("MassB", false,true,InterfaceDataFloat.class,mDefaultMass), // 1
		dataTimingPicketPitch("PicketPitch", false,true,InterfaceDataFloat.class,0.04f), // 1
		dataTimingPicketIncrement("PicketIncrement", false,true,InterfaceDataInteger.class,1), // 1
		dataTimingPulleyDiameter("PulleyDiameter", false,true,InterfaceDataFloat.class,0.047f), // 1
		dataTimingPulleyNumSpokes("PulleyNumSpokes", false,true,InterfaceDataInteger.class,10), // 1
		dataTimingPulleyIncrement("PulleyIncrement", false,true,InterfaceDataInteger.class,10), // 1
		/**
		 * Kept equal to the number of raw timing rows by InterfaceDataTimingRawData.addValue.
		 */
		dataTimingTimingRDSize("TimingRDSize", false,true,InterfaceDataInteger.class), // 1
		dataTimingRD("RD", false,true,InterfaceDataTimingRawData.class), // 1,0.0
		dataTimingTimingSCWidth("TimingSCWidth", false,true,InterfaceDataInteger.class), // 0
		dataTimingTimingSCData("TimingSCData", false,true,InterfaceDataTimingSCData.class); // TimingSCData

		private String stringValue;
		private boolean mIsTriggerItem = false;
		private boolean mIsTimingItem = false;
		private String mXtraText = null;
		/**
		 * Item subclass created by reflection; null for entries built with the two-argument
		 * constructor.
		 */
		private Class mClass = null;
		Object mDefaultValue = null;

		private InterfaceData(String toString, boolean isTriggerItem) {
			setValues(toString, isTriggerItem,false);
		};

		private InterfaceData(String toString, boolean isTriggerItem, boolean isTimingItem, Class c) {
			setValues(toString, isTriggerItem, isTimingItem);
			mIsTimingItem = isTimingItem;
			mClass = c;
		};

		private InterfaceData(String toString, boolean isTriggerItem, boolean isTimingItem, Class c, Object defaultValue) {
			setValues(toString, isTriggerItem, isTimingItem);
			mIsTimingItem = isTimingItem;
			mClass = c;
			mDefaultValue = defaultValue;
		};

		private InterfaceData(String toString, boolean isTriggerItem,boolean isTimingItem, Class c, Object defaultValue,String xtraText) {
			setValues(toString, isTriggerItem, isTimingItem);
			mIsTimingItem = isTimingItem;
			mClass = c;
			mDefaultValue = defaultValue;
			mXtraText = xtraText;
		};

		/**
		 * Stores only the key text and the trigger flag. The timing flag passed in is not used
		 * here, which is why the constructors set mIsTimingItem themselves.
		 */
		public void setValues(String toString, boolean isTriggerItem,boolean isTimingItem) {
			this.stringValue = toString;
			this.mIsTriggerItem = isTriggerItem;
		}

		/**
		 * Creates this entry's item through its declared (Interface, InterfaceData, String)
		 * constructor. The Interface parameter is the enclosing instance that an inner-class
		 * constructor takes first, and null is passed as the item's own extra text. Returns null
		 * when the entry has no class or creation throws, and the constructor then skips the
		 * entry.
		 */
		public InterfaceDataItem getInstanceOfClass(Interface inter) {
			InterfaceDataItem d = null;
			if (mClass != null) {
				try {
					@SuppressWarnings("unused")
					Constructor<InterfaceDataInteger> c = InterfaceDataInteger.class.getConstructor(new Class[] { Interface.class, InterfaceData.class, String.class });

					@SuppressWarnings("unused")
					Constructor[] c2s = mClass.getConstructors();

					Constructor cc = mClass.getDeclaredConstructor(
							new Class[] { Interface.class, InterfaceData.class, String.class });
					d = (InterfaceDataItem) cc.newInstance(inter, this, null);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return d;
		}

	
		/**
		 * The key exactly as it appears before '=' in the file.
		 */
		@Override
		public String toString() {
			return this.stringValue;
		}

		public void reset() {
		};

		public String getXtraText() {
			return mXtraText;
		}

		public Object getDefaultValue() {
			return mDefaultValue;
		}

		public boolean isTriggerItem() {
			return mIsTriggerItem;
		}

		public boolean isTimingItem() {
			return mIsTimingItem;
		}

	}

	// **********************************

	Interface() {
		// set up some defaults.
		mChannelList = new ArrayList<ChannelInfo>();
		// Runs once, through getInstance. mDataItems must be assigned before anything here calls a
		// static accessor, because the accessors read it directly.
		mDataItems = new ArrayList<InterfaceDataItem>();
		
		// Starting values of 10 s and 500 ms.
		mLogDuration = getDefaultLogDuration();
		mLogInterval = getDefaultLogInterval();
		
		// Set up a list of all the Datafile items in EasySense, so we
		// can look up values by the text version (for loading files).
		mDataItems.add(new InterfaceDataProgMode(InterfaceData.dataProgMode,
				xtraProgMode)); // must be first in list

		// create list of timing-mode related items
		InterfaceData[] dataEntries = InterfaceData.values();
		
		// add timing entries first
		for (int i=0;i < dataEntries.length;i++) {
			// Only entries declared with an item class produce an item here. The rest return null
			// and are added explicitly below.
			InterfaceDataItem id = dataEntries[i].getInstanceOfClass(this);
			if (id != null) {
				// we add if its not a timing item, or timing is enabled
				boolean isEnabled = true;
				if (id.isTimingOnly()) {
					isEnabled = (EasySenseFeature.featureTiming.isEnabled());
				}
				if (isEnabled) {
					mDataItems.add(id);
				}
			}
		}
		
		// The remaining items are created directly. Each key gets one item, because lookups return
		// the first match.
		mDataItems.add(new InterfaceDataMode(InterfaceData.dataDataMode,
				xtraDataMode));
		mDataItems.add(new InterfaceDataLong(InterfaceData.dataInterval, null));
		mDataItems.add(new InterfaceDataLong(InterfaceData.dataMaxDisplayReading,xtraMaxDisplayReading));
		mDataItems.add(new InterfaceDataLong(InterfaceData.dataMaxDisplayTime, null));
		mDataItems.add(new InterfaceDataTimeAndDate(InterfaceData.dataStartLogTime, null));
		mDataItems.add(new InterfaceDataGraphLineBar(InterfaceData.dataGraphLineBar,	null));
		mDataItems.add(new InterfaceDataGraphAxis(InterfaceData.dataGraphAxis, null));
		mDataItems.add(new InterfaceDataFloat(InterfaceData.dataTriggerLevel,xtraTriggerLevel));
		mDataItems.add(new InterfaceDataTimeAndDate(InterfaceData.dataTriggerTime, null));
		mDataItems.add(new InterfaceDataTriggerOn(InterfaceData.dataTriggerOn, null));
		mDataItems.add(new InterfaceDataTriggerCondition(InterfaceData.dataTriggerCompAnalog, null));
		mDataItems.add(new InterfaceDataTriggerCondition(InterfaceData.dataTriggerCompDigital, null));
		mDataItems.add(new InterfaceDataLong(InterfaceData.dataTriggerAnalogChannel, null));
		mDataItems.add(new InterfaceDataLong(InterfaceData.dataNumSamplesToTake, xtraNumSamplesToTake));
		mDataItems.add(new InterfaceDataLong(InterfaceData.dataIntersampleTime, null));
		mDataItems.add(new InterfaceDataGraph(InterfaceData.dataGraphParam,xtraGraphParam));
		mDataItems.add(new InterfaceDataHeader(InterfaceData.dataHeaderMk2,xtraHeader));
		mDataItems.add(new InterfaceDataHeader(InterfaceData.dataHeader, null));
		mDataItems.add(new InterfaceDataSamples(InterfaceData.dataSamples, null));
		
		// getLogDuration still falls back to mLogDuration here, because NumSamplesToTake is 0, so
		// the default 10 s over 500 ms gives 21 samples.
		int numberOfSamples = (int) ((getLogDuration().getUs() / getLogInterval().getUs()) + 1);
		setNumberOfSamples(numberOfSamples);
		mNewSamples = new LinkedList<Float[]>();
	}

	// **********************************
	public static void setProgramMode(ProgramMode p) {
		// Snapshot and timing modes plot against reading number, and every other mode plots
		// against time.
		InterfaceDataProgMode pm = (InterfaceDataProgMode) getInterfaceData(InterfaceData.dataProgMode);
		pm.setValue(p);

		// set the way we display the graph
		if (p == EasySense.ProgramMode.kSnapshotMode
				|| p == EasySense.ProgramMode.kTimingMode) {
			xAxisScale.setXaxisScale(xAxisScale.xReading);
		} else {
			xAxisScale.setXaxisScale(xAxisScale.xTime);
		}

	}

	// **********************************
	public static void setTimingExperimentType(TimingExperimentType t) {
		InterfaceDataTimingMode tm = (InterfaceDataTimingMode) getInterfaceData(InterfaceData.dataTimingTimingMode);
		if (tm != null) {
			tm.setValue(t);
		}
	}

	// **********************************
	public static void setTimingRawData(ArrayList<TimingRawSample> raw) {
		InterfaceDataTimingRawData r = (InterfaceDataTimingRawData) getInterfaceData(InterfaceData.dataTimingRD);
		if (r != null) {
			r.setValue(raw);
		}
	}

	// **********************************
	public static TimingExperimentType getTimingExperimentType() {
		// Returns null when the timing items were not created because the timing feature is off.
		InterfaceDataTimingMode tm = (InterfaceDataTimingMode) getInterfaceData(InterfaceData.dataTimingTimingMode);
		TimingExperimentType t = null;
		if (tm != null) {
			t = tm.getValue();
		}
		return t;
	}

	// **********************************
	public static ProgramMode getProgramMode() {
		// Casts without a null check. The ProgMode item is in the list whenever the constructor
		// has run, because it is added unconditionally.
		InterfaceDataProgMode p = (InterfaceDataProgMode) getInterfaceData(InterfaceData.dataProgMode);
		return p.getValue();
	}

	// **********************************
	public static DataModeType getDataMode() {
		// The data mode item is also added unconditionally, so this only relies on getInstance
		// having run.
		InterfaceDataMode p = (InterfaceDataMode) getInterfaceData(InterfaceData.dataDataMode);
		return p.getMode();
	}

	// **********************************
	public static void setNumberOfSamplesTaken(long l) {
		InterfaceDataMode p = (InterfaceDataMode) getInterfaceData(InterfaceData.dataDataMode);
		if (p != null) {
			p.setSamplesTaken(l);
		}
	}

	// **********************************
	public static boolean isTimestamp() {
		return (getDataMode() == DataModeType.kTimestamp);
	}

	// **********************************
	static InterfaceDataItem getInterfaceData(
			InterfaceData d) {
		// Linear search of mDataItems for the first item with this key. Null when the key has no
		// item, as for timing keys with the feature off.
		InterfaceDataItem item = null;
		for (int i = 0; i < mDataItems.size(); i++) {
			if (mDataItems.get(i).getDataType() == d) {
				item = mDataItems.get(i);
				break;
			}
		}
		return item;
	}

	// **********************************
	static long getInterfaceDataLong(
			InterfaceData d) {
		long l = 0;
		// The cast assumes the key's item is an InterfaceDataLong; a missing item yields 0.
		InterfaceDataLong id = (InterfaceDataLong) getInterfaceData(d);
		if (id != null) {
			l = id.getValue();
		}
		return l;
	}

	// **********************************
	static void setInterfaceDataLong(
			InterfaceData d, long l) {
		InterfaceDataLong id = (InterfaceDataLong) getInterfaceData(d);
		if (id != null) {
			id.setValue(l);
		}
	}

	// **********************************
	static int getDataInteger(
			InterfaceData d) {
		int i = 0;
		// A missing item, such as a timing key with the feature disabled, yields 0.
		InterfaceDataInteger id = (InterfaceDataInteger) getInterfaceData(d);
		if (id != null) {
			i = id.getValue();
		}
		return i;
	}

	// **********************************
	public static void setDataInteger(InterfaceData d,
			int i) {
		InterfaceDataInteger id = (InterfaceDataInteger) getInterfaceData(d);
		if (id != null) {
			id.setValue(i);
		}
	}

	// **********************************
	public static void setDataMode(DataModeType mode, long samples) {
		InterfaceDataMode d = (InterfaceDataMode) getInterfaceData(InterfaceData.dataDataMode);
		if (d != null) {
			d.setValue(mode, samples);
		}
	}

	// **********************************
	public static void setTimingChannelChoices(boolean[] choices) {
		InterfaceDataTimingChannelChoices d = (InterfaceDataTimingChannelChoices) getInterfaceData(InterfaceData.dataTimingTimingChannelChoices);
		if (d != null) {
			d.setValue(choices);
		}
	}

	// **********************************
	public static void dumpChannelChoices(boolean[] choices) {
		// Logs "Length n" followed by each flag, for example "Length 2 true false".
		StringBuilder s = new StringBuilder();
		s.append("Length ").append(choices.length);
		for (int i=0;i < choices.length;i++) {
			s.append(" ").append(choices[i]);
		}
		Zones.logTiming.message(s.toString());
	}

	// **********************************
	public static boolean[] getTimingChannelChoices() {
		boolean[] choices = null;
		InterfaceDataTimingChannelChoices d = (InterfaceDataTimingChannelChoices) getInterfaceData(InterfaceData.dataTimingTimingChannelChoices);
		if (d != null) {
			choices = d.getValue();
		}
		return choices;
	}

	// **********************************
	public static boolean isTimingChannelDisplayed(int channel) {
		// Channels beyond the stored choices, or every channel when no choices exist, count as
		// displayed.
		boolean isDisplayed = true; // default to displayed
		
		InterfaceDataTimingChannelChoices d = (InterfaceDataTimingChannelChoices) getInterfaceData(InterfaceData.dataTimingTimingChannelChoices);
		if (d != null) {
			boolean [] choices = d.getValue();
			if (choices != null) {
				if (channel < choices.length) {
					isDisplayed = choices[channel];
				}
			}
		}
		return isDisplayed;
	}

	// **********************************
	public static float getDataFloat(InterfaceData dataItem) {
		InterfaceDataFloat d = (InterfaceDataFloat) getInterfaceData(dataItem);
		// NaN marks a missing item, distinct from any stored setting.
		float answer = Float.NaN;
		if (d != null) {
			answer = d.getValue();
		}
		return answer;
	}

	// **********************************
	public static void setDataFloat(InterfaceData dataItem,
													float f) {
		InterfaceDataFloat d = (InterfaceDataFloat) getInterfaceData(dataItem);
		if (d != null) {
			d.setValue(f);
		}
	}

	/**
	 * Before a new log, fixes the span of the existing data while the sample count still describes
	 * it, then moves the start time to now.
	 */
	public static void preLogHousekeeping() {
		// need to update elapsed time before start of log so we have time for historical analysis
		if (getMaxActualNumberOfSamples() > 0) {
			updateElapsedInMicroseconds();
		}

		// reset start time for new log
		setStartTimeNow();
	}

	
	/**
	 * After a log, sets MaxDisplayReading to the last sample index and derives the display time
	 * and sample count. In continuous mode, 21 samples at 500000 us give last index 20 and
	 * 10000000 us, which stays 10000 ms after rounding, so MaxDisplayTime becomes 100000000 ticks
	 * and NumSamplesToTake 21. A duration of 10200 ms would round up to 11000 ms and give 23
	 * samples. Timestamp mode uses the last timestamp instead, with one sample per timestamp.
	 */
	public static void postLogHousekeeping() {
		// now we have the latest samples, get new maximum
		int maxReading = getMaxActualNumberOfSamples();

		// set the maximum sample. If we have one or more samples just set by them
		if (maxReading > 0) {
			maxReading--; // move to be 0 biased - e.g. 2 samples is really to maxReading=1
		}
		setMaxDisplayReading(maxReading);

		if (getDataMode() == EasySense.DataModeType.kContinuous) {
			// for continuous mode we assume every point is captured every interval
			long maxTime = (maxReading * getIntervalInMicroSeconds());
			maxTime = roundUpDurationInMilliseconds(maxTime / 1000);
			maxTime *= 1000;	

			setMaxDisplayTime(usToTicks(maxTime));
			setNumberOfSamples((maxTime / getIntervalInMicroSeconds()) + 1);

			updateElapsedInMicroseconds(); // this changes whenever a new log is created
		} else {
			// get results from timestamped results. Maxtime is the last timestamp
			long maxTimeUs = getLastTimestamp();
			// Ticks again: the last timestamp in microseconds times 10.
			setMaxDisplayTime(maxTimeUs * 10);
			setNumberOfSamples(getNumberOfTimestamps());
		}
	}

	// **********************************
	public static void reset() {
		// Returns every file item to its default, empties the timestamps, sets each channel's
		// latest value to NaN with its current units, and then runs each channel's own reset of
		// latest values. The channels and their samples are kept.
		if (mDataItems != null) {
			for (int i = 0; i < mDataItems.size(); i++) {
				mDataItems.get(i).reset();
			}
		}
		mTimestamps.clear();

		blankLatestValues();
		for (ChannelInfo c : mChannelList) {
			c.resetLatestValues();
		}
	}

	// **********************************
	public static void addTimestamps(TimeSpan[] t) {
		for (int i = 0; i < t.length; i++) {
			addTimestamp(t[i]);
		}
	}

	// **********************************
	public static void addTimestamp(TimeSpan t) {
		synchronized (mTimestamps) {
			mTimestamps.add(t);
		}
	}

	// **********************************
	public static TimeSpan getTimestamp(int position) {
		// Returns null for a position past the end.
		synchronized (mTimestamps) {
			TimeSpan t = null;
			if (position < mTimestamps.size()) {
				t = mTimestamps.get(position).getTimeSpanCopy();
			}
			return t;
		}
	}

	// ********************************** 
	public static long getTimestampInUs(int position) {
		synchronized (mTimestamps) {
			long time = 0;
			if (position < mTimestamps.size()) {
				time = mTimestamps.get(position).getUs();
			}
			return time;
		}
	}

	// **********************************
	public static void compressTimestamps(int compressionRatio) {
		// Keeps positions 0, r, 2r and so on, so with ratio 3 the entries 0 to 9 shrink to 0, 3, 6
		// and 9. The field is replaced with the new list rather than edited.
		if (mTimestamps.size() > 0) {

			ArrayList<TimeSpan> newTimestamps = new ArrayList<TimeSpan>();

			for (int i = 0; i < mTimestamps.size(); i++) {
				if ((i % compressionRatio) == 0) {
					newTimestamps.add(mTimestamps.get(i));
				}
			}

			mTimestamps = newTimestamps;
		}
	}

	// **********************************
	public static TimeSpan getTimestampForNextPosition() {
		// Time of the next position in continuous mode: the current count times the interval. Four
		// timestamps at 250000 us give 1000000 us, and optimiseUnits then picks display units.
		synchronized (mTimestamps) {
			int position = mTimestamps.size();
			TimeSpan t = new TimeSpan(TimeSpan.Units.us, position
					* getIntervalInMicroSeconds());
			t.optimiseUnits();
			return t;
		}
	}

	// **********************************
	public static int getNumberOfTimestamps() {
		return mTimestamps.size();
	}

	// **********************************
	public static int getNearestTimestampPosition(float x) {
		// do a binary search looking for the nearest position to x
		int position = 0;
		// Assumes timestamps rise with position; with three or fewer timestamps the search is
		// skipped and 0 is returned. Trace for 0, 100, 200, 300, 400 us and x = 260: middle 2 is
		// below x so floor becomes 2, then middle 3 is above so roof becomes 3. Distances of 40
		// and 60 pick position 3, and equal distances pick the roof.
		int numberTimestamps = getNumberOfTimestamps();
		int middle = numberTimestamps / 2;
		int roof = numberTimestamps - 1;
		int floor = 0;

		if (numberTimestamps > 3) {
			do {
				middle = (roof + floor) / 2;

				float middleValue = getTimestamp(middle).getUs();

				if ((middleValue - x) < 0) {
					floor = middle;
				} else {
					roof = middle;
				}
				if (roof == floor) {
					break;
				}
			} while (Math.abs(roof - floor) != 1);

			// we have floor and roof. Get nearest value
			float roofDistance = Math.abs(getTimestamp(roof).getUs() - x);
			float floorDistance = Math.abs(getTimestamp(floor).getUs() - x);
			if (roofDistance > floorDistance) {
				position = floor;
			} else {
				position = roof;
			}
		}
		return position;
	}

	// **********************************
	public static long getLastTimestamp() {
		// Microseconds of the final timestamp, or 0 when the list is empty. This is the duration
		// of timestamped logs.
		long last = 0;
		// get the last timestamp in microseconds

		int count = getNumberOfTimestamps();

		if (count > 0) {
			last = getTimestamp(count - 1).getUs();
		}
		return last;
	}

	// **********************************
	public static int getLastTimestampPosition() {
		// Index of the last timestamp; both a single timestamp and an empty list give 0.
		int last = getNumberOfTimestamps();
		if (last > 0) {
			last--;
		}
		return last;
	}

	// **********************************
	public static void clearTimestamps() {
		mTimestamps.clear();
	}

	// **********************************
	public static void resetIntervalAndDuration() {
		// Restores the same 10 s and 500 ms as the default getters without touching the Interval
		// item, so getIntervalInMicroSeconds keeps returning any interval already stored there.
		mLogDuration = new TS(TimeSpan.Units.s, 10);
		mLogInterval = new TS(TimeSpan.Units.ms, 500);
	}

	// **********************************
	public static void clearAllChannels() {
		// Samples belong to the channels, so clearing the list together with the timestamps
		// empties all recorded data.
		mChannelList.clear();
		clearTimestamps();
	}

	// **********************************
	public static void resetChannelStatistics(int channel) {
		// not yet implemented
	}

	// **********************************
	public static void calculateChannelStatistics(int channel) {
		// calculates and updates the statistics for this channel
		ChannelInfo c = getChannel(channel);
		if (c != null) {
			c.calculateStatistics();
		}
	}

	// **********************************
	public static void calculateBestFit(int channel, int startSample, int endSample) {
		// calculates the best fit for this from start to end sample
		ChannelInfo c = getChannel(channel);
		if (c != null) {
			c.calculateBestFit(startSample, endSample);
		}
	}

	// **********************************
	public static void resetBestFit(int channel) {
		// sets best fit to null
		ChannelInfo c = getChannel(channel);
		if (c != null) {
			c.resetBestFit();
		}
	}

	// *********************************
	public static void setYaxisChannelScale(int channel, YaxisScale scale) {
		// Set the scale type for this channel
		ChannelInfo c = getChannel(channel);
		if (c != null) {
			c.setYaxisScale(scale);
		}
	}

	// *********************************
	public static YaxisScale getChannelYaxisScale(int channel) {
		// Get the scale type for this channel
		ChannelInfo c = getChannel(channel);
		YaxisScale s = YaxisScale.yDefault;
		if (c != null) {
			s = c.getYaxisScale();
		}
		return s;
	}

	// **********************************
	public static void setChannelYaxisManualScale(int channel, float min,
			float max) {
		/// Change the min and max points of this channel
		ChannelInfo c = getChannel(channel);
		if (c != null) {
			c.setYaxisManualScale(min, max);
		}
	}

	// **********************************
	public static float getChannelNormalisedScaleMin(int channel) {
		// Returns the minimum number in the scaled view. Returns 0 as a default
		ChannelInfo c = getChannel(channel);
		float m = 0;
		if (c != null) {
			m = c.getNormalisedScaleMin();
		}
		return m;
	}

	// **********************************
	public static float getChannelNormalisedDisplayRangeMin(int channel) {
		ChannelInfo c = getChannel(channel);
		float m = 0;
		if (c != null) {
			m = c.getNormalisedDisplayRangeMin();
		}
		return m;
	}

	// **********************************
	public static float getChannelCalibratedScaleMin(int channel) {
		// Returns the minimum number in the scaled view. Returns 0 as a default
		ChannelInfo c = getChannel(channel);
		float m = 0;
		if (c != null) {
			m = c.getCalibratedScaleMin();
		}
		return m;
	}

	// **********************************
	public static float getChannelNormalisedScaleMax(int channel) {
		// Returns the maximum number in the scaled view. Returns 100 as a default
		ChannelInfo c = getChannel(channel);
		float m = 100;
		if (c != null) {
			m = c.getNormalisedScaleMax();
		}

		return m;
	}

	// **********************************
	public static float getChannelNormalisedDisplayRangeMax(int channel) {
		ChannelInfo c = getChannel(channel);
		float m = 0;
		if (c != null) {
			m = c.getNormalisedDisplayRangeMax();
		}

		return m;
	}

	// **********************************
	public static float getChannelCalibratedScaleMax(int channel) {
		// Returns the maximum number in the scaled view. Returns 100 as a default
		ChannelInfo c = getChannel(channel);
		float m = 100;
		if (c != null) {
			m = c.getCalibratedScaleMax();
		}
		return m;
	}

	// **********************************
	public static boolean getChannelScaleAll(int channel) {
		// returns the "All" scaling check box state for this channel.
		ChannelInfo c = getChannel(channel);
		boolean b = false;
		if (c != null) {
			b = c.getScaleAll();
		}
		return b;
	}

	// **********************************
	public static void setChannelScaleAll(int channel, boolean ticked) {
		// Sets the channel's state to ticked (true if it is to follow the rules of all). This
		// does not actively change the other channels to be ticked.
		ChannelInfo c = getChannel(channel);
		if (c != null) {
			if (ticked != c.getScaleAll()) {
				c.setScaleAll(ticked);
			}
		}
	}

	// **********************************
	public static void scaleAllChannelsToMatchChannel(int channel,
														boolean scaleOn /*
																		 * Turn
																		 * scale
																		 * on
																		 * or
																		 * off
																		 */) {
		// Iterate through all the channels to see which match channel number and scale them appropriately
		int[] channels = getListOfChannelsThatMatch(channel);

		// The given channel's scale type, and its calibrated limits when it uses a user scale, are
		// copied to every other channel that isSameSensorForScaling reports as matching. With
		// scaleOn false, those channels are set back to yDefault instead. The given channel is not
		// in the list and is left unchanged.
		ChannelInfo thisChannel = getChannel(channel);
		YaxisScale scale = getChannelYaxisScale(channel);
		float userMin = getChannelCalibratedScaleMin(channel);
		float userMax = getChannelCalibratedScaleMax(channel);

		if (thisChannel != null) {
			// move through all channels with the same sensor type
			for (int i = 0; i < channels.length; i++) {
				setChannelScaleAll(channels[i], scaleOn);
				YaxisScale scale1;
				if (scaleOn) {
					scale1 = scale;
				} else {
					scale1 = EasySense.YaxisScale.yDefault;
				}
				setYaxisChannelScale(channels[i], scale1);
				if (scale1 == YaxisScale.yUserScale) {
					setChannelYaxisManualScale(channels[i], userMin, userMax);
				}
			}
		}
	}

	public static int getRedrawRequestCount() {
		// Redraw request count is to check if more screen samples should be sent
		return mRedrawRequestCount;
	}

	// **********************************
	public static void redraw() {
		mRedrawRequestCount++;
		// The display list is rebuilt on next use, so channel changes made before the redraw are
		// shown.
		invalidateListOfDisplayChannels();

		// make sure the graph is clear
		getInstance().setChanged();
		getInstance().notifyObservers(InternalMessage.msgClear);

		// A second setChanged is needed because Observable clears the flag during each
		// notifyObservers; without it msgRedraw would not be delivered.
		getInstance().setChanged();
		getInstance().notifyObservers(InternalMessage.msgRedraw);
	}

	// **********************************
	public static void setAlert(final Alert a) {
		// Observers read the alert with getAlert after msgShowAlert. clearAlert only resets the
		// value and sends nothing.
		mAlert = a;
		getInstance().setChanged();
		getInstance().notifyObservers(InternalMessage.msgShowAlert);
	}

	// **********************************
	public static void clearAlert() {
			mAlert = Alert.aNoAlert;
	}

	// **********************************
	public static Alert getAlert() {
		return mAlert;
	}

	// **********************************
	public static void showProgress() {
		getInstance().setChanged();
		getInstance().notifyObservers(InternalMessage.msgShowProgress);
	}

	// **********************************
	public static void hideProgress() {
		// Clearing the text goes through updateProgress, which itself sends msgShowProgress, so
		// observers get a show with null text just before msgHideProgress.
		updateProgress(null,null);
		getInstance().setChanged();
		getInstance().notifyObservers(InternalMessage.msgHideProgress);
	}

	// **********************************
	public static void updateProgress(String title,String message) {
		mProgressTitle = title;
		mProgressMessage = message;
		mProgressCancellable = false;
		showProgress();
	}

	// **********************************
	public static void updateProgress(String title,String message,boolean cancellable) {
		mProgressTitle = title;
		mProgressMessage = message;
		mProgressCancellable = cancellable;
		showProgress();
	}

	// **********************************
	public static String getProgressTitle() {
		return mProgressTitle;
	}
	
	// **********************************
	public static String getProgressMessage() {
		return mProgressMessage;
	}
	
	// **********************************
	public static boolean isProgressCancellable() {
		return mProgressCancellable;
	}
	
	// **********************************
	protected static void sendInternalMessage(EasySense.InternalMessage m) {
		getInstance().setChanged();
		getInstance().notifyObservers(m);
	}
	
	// **********************************
	public static void reposition() {
		getInstance().setChanged();
		getInstance().notifyObservers(InternalMessage.msgPosition);
	}
	
	// **********************************
	public static void selectGraphTool() {
		getInstance().setChanged();
		getInstance().notifyObservers(InternalMessage.msgSelectGraphTool);
	}

	// **********************************
	public static void graphToolOff() {
		sendInternalMessage(InternalMessage.msgGraphToolOff);
	}

	// **********************************
	public static void prepareForNewData()  {
		graphToolOff();
	}
	
  // **********************************
	public static void drawNewSamples() {
		getInstance().setChanged();
		PerformanceMonitor.drawNewSamples();
		getInstance().notifyObservers(InternalMessage.msgNewSamples);
	}
	
	// **********************************
	public static int getSamplesPerScreenUpdate(long intervalInMicroseconds) {
		// we want to update every 200 mS
		TS t = new TS(TimeSpan.Units.ms,200);

		// 200 ms divided by the interval, with a minimum of 1. 10000 us gives 20 samples per
		// update, while 500000 us gives 0, which is raised to 1; a zero or negative interval also
		// gives 1.
		long samplesPerUpdate = 1;
		if (intervalInMicroseconds > 0) {
			samplesPerUpdate = (t.getUs() / intervalInMicroseconds);
		}
		if (samplesPerUpdate == 0) {
			samplesPerUpdate = 1;
		}
		return (int)samplesPerUpdate;
	}
	
	// **********************************
	public static void setSamplesPerScreenUpdate() {
		long i = getIntervalInMicroSeconds();
		mSamplesPerScreenUpdate = getSamplesPerScreenUpdate(i);
	}

	// **********************************
	public static int getSamplesPerScreenUpdate() {
		// available samples before screen will be updated
		return mSamplesPerScreenUpdate;
	}

	// **********************************
	public static Interface getInstance() {
		// Created on first use. Every static method that touches the item or channel lists depends
		// on this having happened.
		if (mInterface == null) {
			mInterface = new Interface();
		}
		return mInterface;
	}

	// **********************************
	public static String getLoadedFilePath() {
		return mLoadedFilePath;
	}

	// **********************************
	public static String getTitle() {
		InterfaceDataGraph g = (InterfaceDataGraph) getInterfaceData(InterfaceData.dataGraphParam);
		String s = null;
		if (g != null) {
			s = g.getValue();
		}
		return s;
	}

	// ********************************** 
	public static String getFileName() {
		// returns the filename representing the current start time
		InterfaceDataTimeAndDate startLog = (InterfaceDataTimeAndDate) getInterfaceData(InterfaceData.dataStartLogTime);
		// Uses the StartTime item without a null check; the constructor creates it in every mode.
		return startLog.getDateAndTimeFileName().toString();
	}

	// **********************************
	public static Calendar getStartLogCalendar() {
		// returns the calendar of the current start time
		InterfaceDataTimeAndDate startLog = (InterfaceDataTimeAndDate) getInterfaceData(InterfaceData.dataStartLogTime);
		Calendar s = startLog.getCalendar();
		if (s == null) {
			s = Calendar.getInstance();
		}
		return s;
	}

	// **********************************
	public static String getStartLogTimeOnlyFileName() {
		// returns the filename representing the current start time
		InterfaceDataTimeAndDate startLog = (InterfaceDataTimeAndDate) getInterfaceData(InterfaceData.dataStartLogTime);
		return startLog.getTimeOnlyFileName().toString();
	}

	// **********************************
	public static void setTitle(String s) {
		InterfaceDataGraph g = (InterfaceDataGraph) getInterfaceData(InterfaceData.dataGraphParam);
		if (g != null) {
			g.setValue(s);
		}
	}

	// **********************************
	public static void resetGraphTitle() {
		InterfaceDataGraph g = (InterfaceDataGraph) getInterfaceData(InterfaceData.dataGraphParam);
		// Sets the title back to null, so the next saved file writes an empty Title.
		g.reset();
	}

	// **********************************
	public static void setLoadedFilePath(String path) {
		mLoadedFilePath = path;
	}

	// **********************************
	public static TriggerSourceType getTriggerSourceType() {
		InterfaceDataTriggerOn d = (InterfaceDataTriggerOn) getInterfaceData(InterfaceData.dataTriggerOn);
		// The Trigger_On item supplies the source, or triggerNone when it is missing.
		TriggerSourceType t = TriggerSourceType.triggerNone;
		if (d != null) {
			t = d.getValue();
		}
		triggerMessage("getTriggerSourceType " + t.toString());
		return t;
	}

	// **********************************
	public static void setTriggerSourceType(TriggerSourceType triggerSource) {
		triggerMessage("setTriggerSourceType " + triggerSource.toString());
		InterfaceDataTriggerOn d = (InterfaceDataTriggerOn) getInterfaceData(InterfaceData.dataTriggerOn);
		if (d != null) {
			d.setValue(triggerSource);
		}
	}

	// **********************************
	public static TriggerCondition getTriggerCondition() {
		// Only the analogue condition item is read and written by these accessors.
		InterfaceDataTriggerCondition d = (InterfaceDataTriggerCondition) getInterfaceData(InterfaceData.dataTriggerCompAnalog);
		TriggerCondition t = TriggerCondition.none;
		if (d != null) {
			t = d.getValue();
		}
		return t;
	}

	// **********************************
	public static void setTriggerCondition(
			TriggerCondition triggerCondition) {
		InterfaceDataTriggerCondition d = (InterfaceDataTriggerCondition) getInterfaceData(InterfaceData.dataTriggerCompAnalog);
		if (d != null) {
			d.setValue(triggerCondition);
		}
	}

	// **********************************
	public static float getTriggerLevel() {
		return mTriggerLevel;
	}

	// **********************************
	public static void setTriggerLevel(float triggerLevel) {
		mTriggerLevel = triggerLevel;
	}

	// **********************************
	public static int getTriggerChannel() {
		return mTriggerChannel;
	}

	// **********************************
	public static void setTriggerChannel(int triggerChannel) {
		mTriggerChannel = triggerChannel;
	}	

	// **********************************
	public static ArrayList<ChannelInfo> getChannels() {
		return mChannelList;
	}
	
	// **********************************
	public static void addChannel(ChannelInfo c) {
		mChannelList.add(c);
		invalidateListOfDisplayChannels();
	}
	
	// **********************************
	public static void setChannel(int channelNumber, ChannelInfo c) {
		// An index inside the list replaces that channel. Any other index appends, so the channel
		// lands at the end whatever number was asked for.
		if (channelNumber < getNumberOfChannels()) {
			mChannelList.set(channelNumber, c);
		} else {
			addChannel(c);
		}
		invalidateListOfDisplayChannels();
	}
	
	// **********************************
	public static ChannelInfo getChannelSafe(int channelNumber) {
		ChannelInfo c = null;
		// Works on a copy of the list, whereas getChannel reads the shared list directly.
		ArrayList<ChannelInfo> channels = new ArrayList<ChannelInfo>(getChannels());

		if (channels.size() > 0) {
			if (channelNumber < channels.size()) {
				c = channels.get(channelNumber);
			}
		}
		return c;
	}
	
	// **********************************
	public static ChannelInfo getChannel(int channelNumber) {
		// Returns null for an index at or past the end rather than throwing.
		ChannelInfo c = null;
		ArrayList<ChannelInfo> channels = getChannels();

		if (channels.size() > 0) {
			if (channelNumber < channels.size()) {
				c = channels.get(channelNumber);
			}
		}
		return c;
	}

	// **********************************
	public static int getFirstLiveChannel() {
		return mFirstLiveChannel;
	}
	
	// **********************************
	public static void resetFirstLiveChannel() {
		mFirstLiveChannel = 0;
	}

	// **********************************
	public static void advanceLiveChannel(boolean bCopy) {
		// Advance the live pointer to the end of the channel list
		int totalChannels = getNumberOfChannels();

		// if copy is enabled, we copy all existing channels to the new part of the list
		if (bCopy) {
			// With live channels at 0 to 2 and copying on, copies of 0 to 2 are appended as 3 to 5
			// and the live start becomes 3, leaving the originals as overlays. Without copying,
			// the live start moves to the old end and the live range stays empty until channels
			// are added.
			int startLiveChannel = mFirstLiveChannel;

			// totalChannels was read before any copies were made, so the loop stops at the old end
			// and never copies a copy.
			for (int i = startLiveChannel; i < totalChannels; i++) {
				ChannelInfo c = getChannel(i);
				if (c != null) {
					addChannel(c.getCopy());
				}
			}
			// Recolours channels that are on and have a sensor in list order, overlays included.
			updateChannelColors();
		}
		mFirstLiveChannel = totalChannels;
		invalidateListOfDisplayChannels();
		Zones.logOverlay.message("Advance to " + mFirstLiveChannel);
	}

	// **********************************
	public static void removeOverlayChannels() {
		// Remove the overlay channels by copying subsequent channels into their place and reducing the channel number
		int startLiveChannel = mFirstLiveChannel;
		// With six channels and live channels starting at 3, entries 3 to 5 move to 0 to 2 and the
		// old 3 to 5 slots are removed from the end, leaving only the live channels at the front.
		int totalChannels = getNumberOfChannels();
		int realChannels = totalChannels - startLiveChannel;

		// we get a reference to the channel list, and remove them from the end
		ArrayList<ChannelInfo> channels = getChannels();

		// copy 'real' channels back to real position
		for (int i = 0; i < realChannels; i++) {
			channels.set(i,channels.get(i + startLiveChannel));
		}

		// Removing from the end keeps the lower indexes valid while the loop runs.
		for (int j = totalChannels - 1; j >= realChannels; j--) {
			channels.remove(j);
		}

		resetFirstLiveChannel(); // having done that the current length of the channels should be the same as the live channels
		resetElapsedInMicroseconds(); // elapsed time will now have changed
		updateChannelColors();
		// The selected channel may now lie past the list or on a channel that is not displayed, so
		// it is moved to the first displayed one.
		setSelectedChannel();
		
		invalidateListOfDisplayChannels();
		Zones.logOverlay.message("Remove overlays");
	}

	// **********************************
	public static void removeChannel(int channel) {
		ArrayList<ChannelInfo> channels = getChannels();
		if (channel < channels.size()) {
			channels.remove(channel);
		}
	}
	// **********************************
	public static ChannelInfo getLiveChannel(int c) {
		// c counts from the first live channel, so live channel 0 is list index mFirstLiveChannel.
		return getChannel(getFirstLiveChannel() + c);
	}
	
	// **********************************
	public static void setLiveChannel(int c, ChannelInfo ci) {
		setChannel(getFirstLiveChannel() + c, ci);
	}

	// **********************************
	public static void resetElapsedInMicroseconds() {
		mElapsedInMicroseconds = 0;
	}

	// **********************************
	public static long getElapsedInMicroseconds() {
		return mElapsedInMicroseconds;
	}

	// ********************************** 
	public static void updateElapsedInMicroseconds() {
		// Update the effective logging time if its currently 0
		if (getElapsedInMicroseconds() == 0) {
			// get last interval time
			long us = getLogInterval().getUs();
			// Only fills in a zero value: 21 samples at 500000 us give 20 × 500000 = 10000000 us.
			// Later calls keep that figure until resetElapsedInMicroseconds clears it.
			mElapsedInMicroseconds = (getMaxActualNumberOfSamples() - 1) * us;
		}
	}

	// **********************************
	public static Float getChannelSpan(int channelNumber) {
		// get the difference between max and min values for this channel
		Float rangeMin = getChannelRangeMin(channelNumber);
		Float rangeMax = getChannelRangeMax(channelNumber);
		// A missing channel uses the defaults 0 and 1, which gives a span of 1.
		return rangeMax - rangeMin;
	}

	// ********************************** 
	public static Float getSelectedChannelScaledSpan() { // get the difference between max and min values for the selected channel, if scaled
		Float rangeMin = getSelectedChannelScaledRangeMin();
		Float rangeMax = getSelectedChannelScaledRangeMax();
		return rangeMax - rangeMin;
	}

	// **********************************
	public static Float getChannelRangeMin(int channelNumber) {
		// get the range minimum for this channel number
		Float f = 0.f;
		ChannelInfo ci = getChannel(channelNumber);

		if (ci != null) {
			f = ci.getRangeMin();
		}
		return f;
	}

	// **********************************
	public static Float getChannelRangeMax(int channelNumber) {
		// get the range maximum for this channel number
		Float f = 1f;
		ChannelInfo ci = getChannel(channelNumber);

		if (ci != null) {
			f = ci.getRangeMax();
		}
		return f;
	}

	// **********************************
	public static int getNumberOfChannels() {
		return getChannels().size();
	}

	// **********************************
	public static int getChannelNumberForSensor(int sensor) {
		// Finds the list index of the Nth channel that has a sensor, counting from 0. For channels
		// none, A, none, B, sensor 1 gives index 3. When there are fewer sensors, the loop ends at
		// the channel count, which getChannel turns into null for the callers below.
		int channel = 0;
		int sensorCount = 0;

		// step through channels looking for the Nth sensor
		for (channel = 0; channel < getNumberOfChannels(); channel++) {
			if (!getChannel(channel).isNoSensor()) {
				if (sensorCount == sensor) {
					break;
				}
				sensorCount++;
			}
		}
		return channel;
	}

  // **********************************
	public static String getSensorName(int sensor) {
		String name = null;
		ChannelInfo ci = getChannel(getChannelNumberForSensor(sensor));
		if (ci != null) {
			name = ci.getName();
		}
		return name;
	}
	
	// **********************************
	public static String getSensorUnits(int sensor) {
		String name = null;
		ChannelInfo ci = getChannel(getChannelNumberForSensor(sensor));
		if (ci != null) {
			name = ci.getUnits();
		}
		return name;
	}

	// **********************************
	public static int getSensorRangeIndex(int sensor) {
		int index = 0;
		ChannelInfo ci = getChannel(getChannelNumberForSensor(sensor));
		if (ci != null) {
			index = ci.getRangeIndex();
		}
		return index;
	}

	// **********************************
	public static int setSensorRangeIndex(int sensor, int rangeIndex) {
		int index=0;
		ChannelInfo ci = getChannel(getChannelNumberForSensor(sensor));
		if (ci != null) {
			ci.setRangeIndex(rangeIndex);
		}
		return index;
	}
	
	// **********************************
	public static int getNumberOfSensors() {
		// returns the number of sensors, based on the number of channels with sensors attached
		// There is one sensor per channel, but 'null' sensors do not appear on the sensors list
		int count = 0;
		
		ArrayList<ChannelInfo> channels = getChannels();
		
		for (int i=0;i < channels.size();i++) {
			ChannelInfo c = channels.get(i);
			if (c != null) {
				if (!c.isNoSensor()) {
					count++;
				}
			}
		}
		return count;
	}

	// **********************************	
	public static String getChannelLog() {
		// print channels to an app log
		StringBuilder s = new StringBuilder();
		
		s.append("Interface Channels = ");
		ArrayList<ChannelInfo> channels = getChannels();
		if (channels != null) {
			s.append(channels.size());
		}
		s.append("\r\n");
		
		for (int i=0;i < channels.size();i++) {
			ChannelInfo c = channels.get(i);
			String info;
			if (c == null) {
				info = String.format("Channel %d is null", i);
			} else {
				info = String.format("Channel %d is %s", i, c.getName());
			}
			s.append(info + "\r\n"); 
		}
		
		return s.toString();
	}
	
	// **********************************
	public static boolean isChannelNoSensor(int channel) {
		ChannelInfo c = getChannel(channel);
		boolean noSensor = true;
		if (c != null) {
			noSensor = c.isNoSensor();
		}
		return noSensor;
	}

	// **********************************
	public static ChannelInfo getChannelForSensorNumber(int sensor) {
		// Same counting as getChannelNumberForSensor, but returns the ChannelInfo itself, or null
		// when there are not that many sensors.
		int count = 0;
		ChannelInfo c = null;
		for (int i=0;i < getNumberOfChannels();i++) {
			if (!getChannel(i).isNoSensor()) {
				if (count == sensor) {
					c = getChannel(i);
				}
				count++;
			}
		}
		return c;
	}

	// **********************************
	public static int getSensorNumberForChannel(int channel) {
		// return the sensor number of the channel
		// E.g. Channel 0 (no sensor), Channel 1 will get sensor number 0 (e.g. the first sensor)
		// Channel 8 is the 2nd sensor (in this case index == 1)
		int count = 0;
		// Returns 0 both for the first sensor and for a channel without a sensor.
		int sensorIndex=0;
		
		for (int i=0;i <= channel;i++) {
			if (!getChannel(i).isNoSensor()) {
				if (i == channel) {
					sensorIndex = count;
				}
				count++;
			}
		}
		return sensorIndex;
	}
	
	// **********************************
	public static int getNumberOfOnSensors() {
		// return the number of channels that have sensors associated, and are on
		int count = 0;
		for (int i=0;i < getNumberOfChannels();i++) {
			if (!isChannelNoSensor(i)) {
				if (isChannelOn(i)) {
					count++;
				}
			}
		}
		return count;
	}

	// **********************************
	public static int getNumberOfLiveOnSensors() {
		// return the number of channels that have sensors associated, are on and start from the
		// first active channel
		int count = 0;
		// Counting starts at the first live channel, so overlays are excluded.
		for (int i=getFirstLiveChannel();i < getNumberOfChannels();i++) {
			if (!isChannelNoSensor(i)) {
				if (isChannelOn(i)) {
					count++;
				}
			}
		}
		return count;
	}

	// **********************************
	public static int[] getListOfOnChannels() {
		// Sized by getNumberOfOnSensors and filled with the same on-and-has-sensor test, so the
		// two counts agree. The result holds list indexes in ascending order.
		int numberOn = getNumberOfOnSensors();
		int [] list = new int[numberOn];

		int index = 0;
		for (int i=0;i < getNumberOfChannels();i++) {
			if (!isChannelNoSensor(i)) {
				if (isChannelOn(i)) {
					list[index++] = i;
				}
			}
		}
		return list;
	}
	
	// ********************************** 
	public static void invalidateListOfDisplayChannels() {
		// need to invalidate the display channels list when the channel list changes in any way
		synchronized (mListOfDisplayChannelsInvalid) {
			mListOfDisplayChannelsInvalid = true;
			mListOfDisplayChannels = null;
		}
	}
	
	// **********************************
	public static synchronized int[] getListOfDisplayChannels() {
		
		// Rebuilds the cached list only when it is marked stale, first counting channels whose
		// isDisplayed() is true and then storing their indexes, so [0, 2] when only channels 0 and
		// 2 are displayed. Unlike isChannelDisplayed, this test does not also exclude channels
		// without a sensor. The returned array is the cached one, so all callers share it.
		synchronized (mListOfDisplayChannelsInvalid) {
			int [] list = mListOfDisplayChannels;
			
			if (mListOfDisplayChannelsInvalid) {
			
				// we get the array and then copy it's contents into a regular array of ChannelInfo
				// objects
				ChannelInfo[] channels = new ChannelInfo[getChannels().size()];
				channels = getChannels().toArray(channels);
				
				int count = 0;
				
				// loop once to get the count needed for the list
				for (int i=0;i < channels.length;i++) {
					if (channels[i].isDisplayed()) {
						count++;
					}
				}
				
				// now allocate and populate the list
				list = new int[count];
				
				int index = 0;
				for (int i=0;i < channels.length;i++) {
					if (channels[i].isDisplayed()) {
						list[index++] = i;
					}
				}
			}
	
			mListOfDisplayChannels = list;
			mListOfDisplayChannelsInvalid = false;
			return list;
		}
	}

	// **********************************	
	public static int[] getListOfLiveOnChannels() {
		int numberOn = getNumberOfLiveOnSensors();
		int [] list = new int[numberOn];

		int index = 0;
		for (int i=getFirstLiveChannel();i < getNumberOfChannels();i++) {
			if (!isChannelNoSensor(i)) {
				if (isChannelOn(i)) {
					list[index++] = i;
				}
			}
		}
		return list;
	}
	
	// **********************************
	public static int getNumberOfChannelsThatMatch(int channel) {
		// get the number of channels that are the same sensor type
		int count = 0;
		// Counts other channels that isSameSensorForScaling matches with this one; the channel
		// itself is never counted.
		ChannelInfo ourChannel = getChannel(channel);
		if (ourChannel != null) {
			for (int i=0;i < getNumberOfChannels();i++) {
				if (i != channel) {
					ChannelInfo ci = getChannel(i);
					if (ci != null) {
						if (ci.isSameSensorForScaling(ourChannel)) {
							count++;
						}
					}
				}
			}
		}
		return count;
	}
	
	// **********************************
	public static int[] getListOfChannelsThatMatch(int channel) {
		// return the channels that are the same type as the channel supplied
		int numberMatch = getNumberOfChannelsThatMatch(channel);
		ChannelInfo ourChannel = getChannel(channel);		
		// The array is sized from that count and filled using the same test, applied from this
		// channel's side.
		int [] list = new int [numberMatch];
		
		if (numberMatch > 0) {
			int index = 0;
			for (int i=0;i < getNumberOfChannels();i++) {
				if (i != channel) {
					ChannelInfo otherChannel = getChannel(i);
					if (ourChannel.isSameSensorForScaling(otherChannel)) {
						list[index++] = i;
					}
				}
			}
		}
		return list;
	}
	
	// **********************************
	public static boolean isChannelOn(int channel) {
		ChannelInfo c = getChannel(channel);
		boolean bOn = false;
		if (c != null) {
			bOn = c.isOn();
		}
		return bOn;
	}

	// **********************************
	public static void setChannelOn(int channel, boolean on) {
		// set the channel as on. 
		
		invalidateListOfDisplayChannels();
		ChannelInfo c = getChannel(channel);
		if (c != null) {
			c.setOn(on);
		}
	}

	// **********************************
	public static boolean isSensorOn(int sensor) {
		ChannelInfo c = getChannelForSensorNumber(sensor);
		boolean bOn = false;
		if (c != null) {
			bOn = c.isOn();
		}
		return bOn;
	}

	// **********************************
	public static boolean setSensorOnOff(int sensor, boolean bOn) {
		ChannelInfo c = getChannelForSensorNumber(sensor);
		if (c != null) {
			if (bOn) {
				c.setOn();
			} else {
				c.setOff();
			}
		}
		return bOn;
	}
	
	// **********************************
	public static void clearAllSamples() {
		// Turns the graph tool off first, then empties the timestamps and every channel's samples.
		// The channels, their settings and NumSamplesToTake are kept.
		prepareForNewData();
		// clear all samples to let us start a new set of samples in each case
		clearTimestamps();

		for (int i = 0; i < getNumberOfChannels(); i++) {
			getChannel(i).clearAllSamples();
		}
	}

	// **********************************
	public static long getNumberOfSamplesExpected() {
		// Duration over interval plus one, counting both ends: 10 s at 500 ms expects 21 samples.
		// Snapshot mode ignores that and allows 2000.
		int numberOfSamples = (int) ((getLogDuration().getUs() / getLogInterval()
				.getUs()) + 1);

		// check if we are in snapshot mode. If so, we have a large number of samples, as we just want to take them as fast as possible
		if (getProgramMode().equals(ProgramMode.kSnapshotMode)) {
			numberOfSamples = 2000;
		}
		return numberOfSamples;
	}
	
	// **********************************
	public static long getNumberOfSamples() {
		// This is the NumSamplesToTake setting, which can differ from the number of samples the
		// channels actually hold; getMaxActualNumberOfSamples gives the latter.
		return getInterfaceDataLong(InterfaceData.dataNumSamplesToTake);
	}

	// **********************************
	public static int getChannelNumberOfSamples(int channel) {
		int sampleCount = 0;
		ChannelInfo ci = getChannel(channel);
		if (ci != null) {
			sampleCount = ci.getNoOfSamples();
		}
		return sampleCount;
	}

	// **********************************
	public static int getMaxActualNumberOfSamples() {
		// find the channel with the most samples
		int samples = 0;

		// Largest sample count over all channels, overlays included; 0 when there are no channels.
		for (int i=0;i < getNumberOfChannels();i++) {
			ChannelInfo ci = getChannel(i);
			if (ci != null) {
				samples = Math.max(samples,ci.getNoOfSamples());
			}
		}		
		return samples;
	}
	
	// **********************************
	public static void setNumberOfSamples(long samples) {
		setInterfaceDataLong(InterfaceData.dataNumSamplesToTake, samples);
	}
	
	// **********************************
	public static void setNumberOfSnapshotSamples(boolean isRecording) {
		// only applies in snapshot or timing mode
		ProgramMode p = getProgramMode();
		// While recording, the count is raised to the next multiple of 10 above it, so 23 becomes
		// 30 and 30 becomes 40. When not recording, it is the exact sample count.
		if (p.equals(ProgramMode.kSnapshotMode) || p.equals(ProgramMode.kTimingMode)) {
			int actualSamples = getMaxActualNumberOfSamples();
			int displaySamples = actualSamples;

			// if we are still recording, set the number of samples to be displayed
			// to be a multiple of 10, to keep the screen updating
			if (isRecording) {
				displaySamples = ((displaySamples / 10) + 1) * 10;
			}
			setNumberOfSamples(displaySamples);
		}
	}
	
	// **********************************
	public static void recalculatePaths(boolean isTimestamp) {
		// do all of the channels, recalculating the screen points
		ArrayList<ChannelInfo> channels = getChannels();
		
		for (int i=0;i < channels.size();i++) {
			channels.get(i).recalculatePath(isTimestamp);
		}
	}
	
	// **********************************
	public static void compress(int ratio) {
		// need to compress all relevant data.
		
		// multiply the interval by the ratio (so we keep one sample in every ratio)
		setIntervalInMicroSeconds(getIntervalInMicroSeconds() * ratio);
		// The Interval item changes first, then mLogInterval is rebuilt from it. With ratio 2, 100
		// ms becomes 200 ms and a 10 s duration becomes 20 s, and timestamps 0 to 9 keep 0, 2, 4,
		// 6 and 8.
		setLogIntervalFromIntervalInMicroSeconds();
		
		// and extend the duration by the ratio to keep all values
		TimeSpan duration = getLogDuration();
		duration.setTo(TimeSpan.Units.us, duration.getUs() * ratio);
		setLogDuration(duration);

		synchronized (mTimestamps) {
			// Timestamps and every channel's samples are thinned by the same ratio, so positions
			// still line up across them.
			compressTimestamps(ratio);
	
			for (int c = 0; c < getNumberOfChannels() ; c++ ) {
				getChannel(c).compressSamples(ratio);
			}
			
		}
		// The update rate and screen paths depend on the new interval, so they are recomputed
		// before observers are told to redraw.
		setSamplesPerScreenUpdate(); 
		recalculatePaths(xAxisScale.isTimestamp());
		
		// then tell the UI to redraw
		redraw();
	}

	// **********************************
	public static void setMaxDisplayReading(long samples) {
		setInterfaceDataLong(InterfaceData.dataMaxDisplayReading, samples);
	}

	// **********************************
	public static void setMaxDisplayTime(long timeInTicks) {
		setInterfaceDataLong(InterfaceData.dataMaxDisplayTime, timeInTicks);
	}

	// **********************************
	public static void setStartTimeNow() {
		InterfaceDataTimeAndDate i = (InterfaceDataTimeAndDate) getInterfaceData(InterfaceData.dataStartLogTime);
		if (i != null) {
			i.reset();
		}
	}

	// **********************************
	public static TimeSpan getStartTimeSpan() {
		InterfaceDataTimeAndDate i = (InterfaceDataTimeAndDate) getInterfaceData(InterfaceData.dataStartLogTime);
		return i.getTimeSpan();
	}

	// **********************************
	public static void setTriggerTimeNow() {
		InterfaceDataTimeAndDate i = (InterfaceDataTimeAndDate) getInterfaceData(InterfaceData.dataTriggerTime);
		if (i != null) {
			i.reset();
		}
	}

	// **********************************
	public static void setNumberOfHardwareChannels(int count) {
		mNumberOfHardwareChannels = count;
	}

	// **********************************
	public static int getNumberOfHardwareChannels() {
		return mNumberOfHardwareChannels;
	}

	// **********************************
	public static String getChannelName(int channelNumber) {
		ChannelInfo c = getChannel(channelNumber);
		String name = "-";
		if (c != null) {
			name = c.getName();
		}
		return name;
	}

	// **********************************
	public static float getDataSample(int channelNumber, int sampleNumber) {
		// A missing channel is logged and returns 0 rather than NaN.
		ChannelInfo c = getChannel(channelNumber);
		float data = 0.f;
		if (c != null) {
			data = c.getSample(sampleNumber);
		} else {
			Log.i("EasySense", String.format("Channel %d requested sample %d. Channel not available", channelNumber, sampleNumber));
		}
		return data;
	}

	// **********************************
	public static float[] getSamplesForOnChannels(int sampleNumber) {
		// One value per on channel, in the order of getListOfOnChannels.
		int [] channels = getListOfOnChannels();
		float [] values = new float[channels.length];
		for (int i=0;i < channels.length;i++) {
			values[i] = getDataSample(channels[i], sampleNumber);
		}
		return values;
	}
	
	// **********************************
	public static int getIndexOfFirstLiveChannel() {
		// Position within getListOfOnChannels of the first live channel, or 0 when none is live.
		int [] channels = getListOfOnChannels();
		int index = 0;
		for (int i=0;i < channels.length;i++) {
			if (channels[i] >= getFirstLiveChannel()) {
				index = i;
				break;
			}
		}
		return index;
	}

	// **********************************
	public static float getNormalisedDataSample(int channelNumber, int sampleNumber) {
		// the sample should be in range 0-100
		return getChannel(channelNumber).getNormalisedSample(sampleNumber);
	}

	// **********************************
	public static float getNormalisedRangeMin() {
		return 0.f;
	}

	// **********************************
	public static float getNormalisedRangeMax() {
		return 100.f;
	}

	// **********************************
	public static String getChannelUnits(int channelNumber) {
		String units = "";
		ChannelInfo c = getChannel(channelNumber);
		if (c != null) {
			units = c.getUnits();
		}
		return units;
	}

	// **********************************
	public static float calculateArea(int channel, int startX, int endX) {
		return getChannel(channel).calculateArea(startX, endX);
	}

	// **********************************
	public static int getSelectedChannel() {
		return mSelectedChannel;
	}

	// **********************************
	public static int getNextAvailableChannel() {
		// returns the next channel that is on and displayed. If none then
		// returns current channel (effectively reselect this one).
		int nextChannel = getSelectedChannel();

		// Checks the following channels cyclically: with four channels and channel 2 selected, the
		// order is 3, 0, 1. The selected channel itself is never tested.
		for (int i = 1; i < getNumberOfChannels(); i++) {
			int next = (getSelectedChannel() + i) % getNumberOfChannels();

			if (isChannelDisplayed(next) && isChannelOn(next)) {
				nextChannel = next;
				break;
			}
		}
		return nextChannel;
	}

	// **********************************
	public static int getSelectedChannelNumberOfSamples() {
		int samples = 0;
		
		ChannelInfo c = getChannel(mSelectedChannel);
		if (c != null) {
			samples = c.getNoOfSamples();
		}
		return samples;
	}

	// **********************************
	public static int getSelectedChannelNumberOfDecimals() {
		int decimals = 0;
		
		ChannelInfo c = getChannel(mSelectedChannel);
		if (c != null) {
			decimals = c.getNumberOfDecimals();
		}
		return decimals;
	}

	// **********************************
	public static float getSelectedChannelRangeMin() {
		float min = 0.f;
		ChannelInfo c = getChannel(mSelectedChannel);
		if (c != null) {
			min = c.getRangeMin();
		}
		return min;
	}

	// **********************************
	public static float getSelectedChannelScaledRangeMin() {
		float min = 0.f;
		ChannelInfo c = getChannel(mSelectedChannel);
		if (c != null) {
			min = c.getCalibratedScaleMin();
		}
		return min;
	}
	
	// **********************************
	public static float getSelectedChannelRangeMax() {
		float max = 0.f;
		ChannelInfo c = getChannel(mSelectedChannel);
		if (c != null) {
			max = c.getRangeMax();
		}
		return max;
	}

	// **********************************
	public static float getChannelCalibratedDisplayRangeMax(int channel) {
		float max = 100.f;
		ChannelInfo c = getChannel(mSelectedChannel);
		if (c != null) {
			max = c.getCalibratedDisplayRangeMax();
		}
		return max;
	}

	// **********************************
	public static float getSelectedChannelScaledRangeMax() {
		float max = 0.f;
		ChannelInfo c = getChannel(mSelectedChannel);
		if (c != null) {
			max = c.getCalibratedScaleMax();
		}
		return max;
	}

	// **********************************
	public static VerticalLabels getChannelVerticalLabels(int channel) {
		ChannelInfo c = getChannel(channel);
		VerticalLabels l;
		if (c != null) {
			l = c.getVerticalLabels();
		} else {
			// Without a channel, labels are computed for a 0 to 1 ladder so the axis still has
			// marks.
			VerticalLadder lad = new VerticalLadder(0, 1, 1);
			lad.calculate(10);
			l = lad.getVerticalLabels();
		}
		return l;
	}

	// **********************************
	public static VerticalLabels getSelectedChannelVerticalLabels() {
		return getChannelVerticalLabels(getSelectedChannel());
	}

	// **********************************
	public static boolean selectedChannelHasData() {
		ChannelInfo c = getChannel(mSelectedChannel);
		boolean bOk = (c != null);
		if (bOk) {
			// Needs more than two samples, not merely one.
			bOk = (c.getNoOfSamples() > 2);
		}
		return bOk;
	}

	// **********************************
	public static int getSelectedNumberOfDecimals() {
		int decimals = 0;

		ChannelInfo c = getChannel(mSelectedChannel);
		if (c != null) {
			decimals = c.getNumberOfDecimals();
		}
		return decimals;
	}
	
	// **********************************
	public static int setSelectedPoint(int x) {
		// An x past the last sample is pulled back to the last one, and the returned value is the
		// position actually used. The selected channel's latest reading is set from that position.
		ChannelInfo ci = getChannel(getSelectedChannel());
		if (ci != null) {
			if (x >= ci.getNoOfSamples()) {
				x = ci.getNoOfSamples()-1;
			}
			// log any sample
			Float f = ci.getDataSampleAtIndex(x);
			ci.setLatestReading(f);
			mSelectedXPosition = x;

			tableMessage("setSelectedPoint(" + x + ")");
		}
		return x;
	}

	// **********************************
	public static boolean isSelectedPoint(int x) {
		return (mSelectedXPosition == x);
	}
	
	// **********************************
	public static void setHightlightSelectedPoint(boolean highlight) {
		mSelectedPositionHighlighted = highlight;
	}
	
	// **********************************
	public static boolean isSelectedPositionHighlighted() {
		return mSelectedPositionHighlighted;
	}
	
	// **********************************
	public static long getLastPosition(boolean isTimestamp) {
		// Without timestamps this is the index of the last sample, 20 for 21 samples. With
		// timestamps it is the last timestamp in microseconds, a time rather than an index, to
		// match a time x axis.
		long position = getMaxActualNumberOfSamples();
		if (position > 0) {
			position--; // move to be 0 biased so position agrees with number of samples stored
		}
		
		if (isTimestamp) {
			// we have to get the last timestamp from the timestamp list
			position = getNumberOfTimestamps();
			if (position > 0) {
				position = getTimestampInUs((int) position-1);
			}
		}
		return position;
	}
	
	// **********************************
	public static int getNearestPosition(float x,boolean isTimestamp) {
		// Without timestamps, x is already a sample index and is rounded. With timestamps, x is a
		// time and the index of the nearest timestamp is looked up.
		int position = Math.round(x);
		if (isTimestamp) {
			// get the x position and find the timestamp nearest that
			int numberTimestamps = getNumberOfTimestamps();
			if (numberTimestamps > 0) {
				position = getNearestTimestampPosition(x);			
			}
		}
		return position;
	}
	
	// **********************************
	public static int getSelectedXPosition() {
		return mSelectedXPosition;
	}
	
	// **********************************
	public static void setLatestValueByX(int channel,int x) {
		ChannelInfo ci = getChannel(channel);
		if (ci != null) {
			// log any sample
			Float f = ci.getDataSampleAtIndex(x);
			ci.setLatestReading(f);
		}
	}
	
	// **********************************
	public static void setLatestValuesFromLastReading(boolean isTimestamp) {
		// put all current last readings into the last readings for this sensor, for all sensors:
		// the last position as a sample index, whatever the x axis
		long lastReading = getLastPosition(false);
		
		for (int i=0;i < getNumberOfChannels();i++) {
			ChannelInfo c = getChannel(i);
			if (c != null) {
				c.setLatestReading(c.getDataSampleAtIndex((int) lastReading));
			}
		}
	}
	
	
	// **********************************
	public static void setLatestUnits(int channel,String s) {
		getChannel(channel).setLatestUnits(s);
	}
	
	// **********************************
	public static String getLatestUnits(int channel) {
		ChannelInfo ci = getChannel(channel);
		String s = null;
		if (ci != null) {
			s = ci.getLatestUnits();
		}
		return s;
	}
	
	// **********************************
	public static void resetLatestValues() {
		// Sets zero, whereas blankLatestValues sets NaN.
		for (int i=0;i < getNumberOfChannels();i++) {
			setLatestUnits(i,getChannelUnits(i));
			setLatestValue(i, 0.0f);
		}
	}

	// **********************************
	public static void updateChannelColors() {
		// Palette colours are handed out in list order to channels that are on and have a sensor.
		// For on A, off B, on C, channels A and C get palette entries 0 and 1, and B keeps its old
		// colour.
		int activeChannels = 0;
		
		for (int i = 0; i < getNumberOfChannels(); i++) {
			if (isChannelOn(i) && !isChannelNoSensor(i)) {
				setChannelColor(i, EasySense.getChannelColor(activeChannels++));
			}
		}
	}

	// **********************************
	public static void updateChannelRange(int channel,float min, float max,boolean isTimestamp) {
		// updates channel with new min and max after a zoom
		ChannelInfo ci = getChannel(channel);
		if (ci != null) {
			ci.updateRange(min, max, isTimestamp);
		}
	}
	
	// **********************************
	public static void blankLatestValues() {
		// this is where we clear the values and units for all sensors,and blank them, for use after a successful data read or when recording starts
		for (int i=0;i < getNumberOfChannels();i++) {
			setLatestUnits(i,getChannelUnits(i));
			setLatestValue(i, Float.NaN);
		}
	}

	// **********************************
	public static void setLatestValue(int channel, float f) {
		// get the channel and update its' latest value
		ChannelInfo ci = getChannel(channel);
		if (ci != null) {
			ci.setLatestReading(f);
		}
	}	

	// **********************************
	private static long ticksToUs(long ticks) {
		// 10 ticks to a microsecond
		return (ticks / 10);
	}

	// **********************************
	private static long usToTicks(long us) {
		// 10 ticks to a microsecond
		return (us * 10);
	}

	// **********************************
	public static void setDurationFromMaxDisplayTime() {
		// MaxDisplayTime is stored in ticks, 10 per microsecond, so 100000000 ticks become a
		// 10000000 us duration.
		Long us = ticksToUs(getInterfaceDataLong(InterfaceData.dataMaxDisplayTime));
		mLogDuration = new TS(TimeSpan.Units.us, us);
	}

	// **********************************
	public static void setOptimumDurationForData() {
		// Raises NumSamplesToTake to the longest channel when the data has outgrown it, then lets
		// postLogHousekeeping recompute the display time and sample count from the data.
		int numberSamples = (int) getNumberOfSamples();
		int largestChannelSamples = 0;
		
		// find the channel with the maximum number of samples
		for (int i=0;i < getNumberOfChannels();i++) {
			largestChannelSamples=Math.max(largestChannelSamples,getChannelNumberOfSamples(i));
		}
		
		// we use the samples specified in the number of samples or get number from the data we have. Which ever is more.
		setNumberOfSamples(Math.max(largestChannelSamples,numberSamples));
		postLogHousekeeping();
	}

	// **********************************
	public static long roundUpDurationInMilliseconds(long durationInMilliseconds) {
		// round up duration to the step size for its range
		long result = durationInMilliseconds;

		// Pairs are checked in order, so the first limit above the duration decides the step. A
		// duration already on a step boundary is returned unchanged.
		for (int i = 0; i < durationRoundingInfo.length; i += 2) {
			if (durationInMilliseconds < durationRoundingInfo[i] || durationRoundingInfo[i] == 0) {
				if ((durationInMilliseconds % durationRoundingInfo[i + 1]) != 0) {
					// we need to modify the next largest unit
					long temp = (durationInMilliseconds / durationRoundingInfo[i	+ 1]) + 1;
					result = temp * durationRoundingInfo[i + 1];
				}
				break;
			}
		}
		return result;
	}
	
	// **********************************
	public static long getIntervalInMicroSeconds() {
		// get interval in microseconds. Use TimeSpan as default if no interval provided for logging
		Long us = ticksToUs(getInterfaceDataLong(InterfaceData.dataInterval));

		// if not set, we just return the default log interval
		if (us.longValue() == 0) {
			// The Interval item holds ticks, so 5000000 ticks give 500000 us. A stored 0 means no
			// interval is set, and the last log interval chosen is used instead.
			us = mLogInterval.getUs();
		}
		
		return us;
	}
	
	// **********************************
	public static boolean isFastLogging() {
		// return if we are logging at fast rates. At these points we may want
		// to make assumptions about some calculations 
		Long us = getIntervalInMicroSeconds();
		// Any interval shorter than the threshold from LogDurations.SamplingRates counts as fast.
		return us < LogDurations.SamplingRates.getFastThreasholdInMicroseconds();
	}

	// **********************************
	public static void setIntervalInMicroSeconds(long us) {
		// The Interval and IntersampleTime items both get the same value in ticks, so 500000 us is
		// stored as 5000000.
		setInterfaceDataLong(InterfaceData.dataInterval, usToTicks(us));
		setInterfaceDataLong(InterfaceData.dataIntersampleTime,usToTicks(us));
	}

	// **********************************
	public static String getSelectedName() {
		ChannelInfo ci = getChannel(getSelectedChannel());
		String name;
		if (ci == null) {
			name = "";
		} else {
			name = ci.getName();
		}
		return name;
	}
	
	// **********************************
	public static String getSelectedNameAndUnits() {
		ChannelInfo ci = getChannel(getSelectedChannel());
		StringBuilder s = new StringBuilder();
		if (ci != null) {
			s.append(ci.getName()).append(" (").append(ci.getUnits()).append(")");
		}
		return s.toString();
	}

	// **********************************
	public static int getSelectedColor() {
		ChannelInfo ci = getChannel(getSelectedChannel());
		// Opaque black when there is no selected channel.
		int color = 0xff000000;
		if (ci != null) {
			color = ci.getColor();
		}
		return color;
	}
	
	// **********************************
	public static Float getSelectedRangeMin() {
		ChannelInfo ci = getChannel(getSelectedChannel());
		Float f = 0.f;
		if (ci != null) {
			f = ci.getRangeMin();
		}
		return f;
	}

	// **********************************
	public static Float getSelectedRangeMax() {
		ChannelInfo ci = getChannel(getSelectedChannel());
		Float f = 1f;
		if (ci != null) {
			f = ci.getRangeMax();
		}
		return f;
	}

	// **********************************
	public static boolean isSelectedChannel(int c) {
		return (mSelectedChannel == c);
	}

	// **********************************
	public static void setChannelDisplayed(int channel, boolean displayed) {
		ChannelInfo c = getChannel(channel);
		if (c != null) {
			c.setDisplayed(displayed);
		} else {
			Zones.logError.message("Accessed null channel structure");
		}
		invalidateListOfDisplayChannels();
	}

	// **********************************
	public static void setChannelColor(int channel, int color) {
		ChannelInfo c = getChannel(channel);
		if (c != null) {
			c.setColor(color);
		} else {
			Zones.logError.message("Accessed null channel structure");
		}
	}

	// **********************************	
	public static boolean isChannelDisplayed(int channel) {
		ChannelInfo ci = getChannel(channel);
		boolean displayed = (ci != null);
		if (displayed) {
			// A channel counts as displayed only when its flag is set and it has a sensor.
			displayed = (ci.getDisplayed() && !ci.isNoSensor());
		}
		return displayed;
	}

	// **********************************	
	public static int getChannelColor(int channel) {
		ChannelInfo c = getChannel(channel);
		int color = 0xff000000;
		if (c != null) {
			color = c.getColor();
		}
		return color;
	}

	// ********************************** 
	public static String getFormattedSample(int channel, int sampleNumber) {
		ChannelInfo ci = getChannel(channel);
		String formatted = "";
		if (ci != null) {
			formatted = ci.getFormattedSample(sampleNumber);
		}
		return formatted;
	}

	// **********************************	
	public static DecimalFormat getDecimalFormatFor(int numberDecimals) {
		// builds a decimal format for the given number of decimals
		StringBuilder b = new StringBuilder();
		
		// 2 gives the pattern 0.00 and 0 gives 0, so 3.14159 formats as 3.14 or 3. The format uses
		// the default locale's symbols, so the decimal separator can be a comma, unlike the file
		// format.
		b.append("0");
		
		if (numberDecimals > 0) {
			b.append(".");
			for (int i=0;i < numberDecimals;i++) {
				b.append("0");
			}
		}
		DecimalFormat d = new DecimalFormat(b.toString());
    d.setMinimumIntegerDigits(1); // there must be one digit in the integer part of the number
		return d;
	}
	
	// **********************************	
	public static String formatSampleAsStringWithDecimals(float sample, int numberDecimals) {
		// return the sample as a formatted string, according to the number of decimals specified
		DecimalFormat d = getDecimalFormatFor(numberDecimals);
		return d.format(sample);
	}
	
	// **********************************
	public static int getSampleAsIntFromString(String s,int numberOfDecimals) {
		// Splits on the decimal point, so we just get the first item as an integer
		String[] sections = s.split("\\.");
		int value=0;
		
		// "12.75" gives 12 and "-3.5" gives -3. Text that is not an integer before the point gives
		// 0.
		if (sections.length > 0) {
			try {
				value = Integer.parseInt(sections[0]);
			} catch (NumberFormatException e) {
				value = 0;
			}
		}
		return value;
	}
	
	// **********************************
	public static int getSampleAsIntegerWithDecimals(float sample, float numberDecimals) {
		return 0;
	}
	
	// **********************************
	public static String getFormattedLatestValue(int channel) {
		ChannelInfo ci = getChannel(channel);
		String value = "-";
		if (ci != null) {
			value = ci.getFormattedLatestValue();
		}
		return value;
	}
	
	// **********************************
	public static String formatChannelSample(int channel, float sample) {
		ChannelInfo ci = getChannel(channel);
		String value = "-";
		if (ci != null) {
			value = ci.formatSample(sample);
		}
		return value;
	}

	// ********************************** 
	public static void setSelectedChannel(int channel) {
		mSelectedChannel = channel;
	}
	
	// ********************************** 
	public static void setSelectedChannel() {
		
		// Keeps the selection when it is displayed. Otherwise it moves to the lowest displayed
		// index, or stays unchanged when no channel is displayed.
		int selectedChannel = getSelectedChannel();
		if (!isChannelDisplayed(selectedChannel)) {
			// remove the selected channel and set selected channel to be the
			// first displayed channel
			for (int i = 0; i < getNumberOfChannels(); i++) {
				if (isChannelDisplayed(i)) {
					selectedChannel = i;
					break;
				}
			}
			setSelectedChannel(selectedChannel);
		}
	}

	// ********************************** 
	public static DecimalFormat getChannelDecimalFormat(int channel) {
		return getChannel(channel).getDecimalFormat();
	}

	// **********************************
	String parseLine(String line) {
		// Offers the line to every item in list order, and each item checks the key itself, so at
		// most one decodes it. Returns the key of an item that rejected its value, or null when
		// the line was accepted or matched no key.
		String tag = null;
		// go through all the data items in the list
		for (int i = 0; i < mDataItems.size(); i++) {
			// if the line matches this tag we parse it
			tag = mDataItems.get(i).parseAndSetValue(line);
			if (tag != null) {
				// error parsing tag
				break;
			}
		}
		return tag;
	}

	// ********************************** 
	public static String getUnformattedData(int channel, int sampleNumber) {
		String s = "";
		// Reads the channel's stored sample list directly and returns Float.toString text, or an
		// empty string when the channel or sample is out of range.
		if (channel < mChannelList.size()) {
			ChannelInfo c = mChannelList.get(channel);
			if (sampleNumber < c.mSampledData.size()) {
				s = Float.toString(c.mSampledData.get(sampleNumber));
			}
		}
		return s;
	}

	// **********************************
	public static int getColorForNextSensor() {
		// The colour index is the number of channels that already have a sensor, so a newly added
		// sensor continues the palette.
		int sensors = 0;
		for (int i = 0; i < mChannelList.size(); i++) {
			if (!mChannelList.get(i).isNoSensor()) {
				sensors++;
			}
		}
		return EasySense.getChannelColor(sensors);
	}

	// **********************************
	public static void addSCdata(float[] data) {
		InterfaceDataTimingSCData d = (InterfaceDataTimingSCData) getInterfaceData(InterfaceData.dataTimingTimingSCData);
		if (d != null) {
			d.addValue(data);
		}
	}

	// **********************************
	public static void addTimingRawDataSample(int edges,double time) {
		InterfaceDataTimingRawData d = (InterfaceDataTimingRawData) getInterfaceData(InterfaceData.dataTimingRD);
		if (d != null) {
			// TimingRawSample is an inner class and needs an enclosing Interface, so the singleton
			// creates it.
			Interface inter = Interface.getInstance();
			d.addValue(inter.newTimingRawSample(edges,time));
		}
	}

	// **********************************
	public static ArrayList<TimingRawSample> getRawTimingData() {
		ArrayList<TimingRawSample> rawData = null;
		
		InterfaceDataTimingRawData d = (InterfaceDataTimingRawData) getInterfaceData(InterfaceData.dataTimingRD);
		if (d != null) {
			rawData = d.getValue();
		}
		return rawData;
	}

	// **********************************
	public TimingRawSample newTimingRawSample(int edges,double time) {
		return new TimingRawSample(edges,time);
	}
	
	// **********************************
	public static Float normaliseDataSample(int channel,Float sample) {
		Float f = 0.f;
		
		// get the currently selected channel and channel of interest and
		// calculate the sample relative
		// to the channel of interest
		int selectedChannel = getSelectedChannel();
		// Maps a sample from its channel's range onto the selected channel's range. With the
		// channel spanning 0 to 100 and the selected one -10 to 10, 75 is 0.75 of the way and
		// becomes 0.75 × 20 − 10 = 5. Samples of the selected channel are returned unchanged.
		if (channel == selectedChannel) {
			f=sample; // do nothing
		} else {
			ChannelInfo c = getChannel(channel);
		
			Float selectedRangeMin = getChannelRangeMin(selectedChannel);
			Float thisChannelSpan = getChannelSpan(channel);
			Float selectedChannelSpan = getChannelSpan(selectedChannel);

			float valueAsFraction = ((sample - c.getRangeMin()) / thisChannelSpan);
			f = (valueAsFraction * selectedChannelSpan) + selectedRangeMin;
		}
		
		return f;
	}	

	// **********************************
	public static long getChannelRawAdcValueForAnalogueValue(int channel,float value) {
		return getChannel(channel).getRawAdcValueForAnalogueValue(value);
	}

	// **********************************
	public static void addNewSamples(Float[] samples) {
		mNewSamples.add(samples);
	}
	
	// **********************************
	public static Float[] getNewSamples() {
		Float [] samples=null;
		if (mNewSamples.size() > 0) {
			samples = mNewSamples.poll();
		}
		return samples;
	}
	
	// **********************************
	public static TS getLogDuration() {
		long duration = 0;
		
		// Derives the duration from the current data when NumSamplesToTake is nonzero. Timing and
		// snapshot logs use the last timestamp; others use the interval times one less than the
		// count, so 21 samples at 500000 us give 10000000 us. A zero result falls back to a copy
		// of mLogDuration.
		if (getNumberOfSamples() != 0) {
			ProgramMode p = getProgramMode();
			
			if (p.equals(ProgramMode.kTimingMode) || p.equals(ProgramMode.kSnapshotMode)) {
				// recorded results in timing mode or snapshot mode are timestamped. The duration is to the last point
				duration = getLastTimestamp();
			} else {
				duration = getIntervalInMicroSeconds() * (getNumberOfSamples()-1);
			}
		}
		
		TS durationTime = null; 
		if (duration == 0) {
			// use the last duration set by program or user: we have nothing else to go on
			durationTime = mLogDuration.getCopy();
		} else {
			durationTime = new TS(TimeSpan.Units.us, duration);
			durationTime.optimiseUnits();
		}
		
		return durationTime;
	}

	// **********************************
	public static TS getDurationForDisplay() {
		// we optimise the duration based on the time of the last timestamp
		// if we have data and the recording has finished, or if we are viewing an overlay 
		boolean optimiseDuration = (getRecordStatus() != RecordingStatus.rRecording);
		
		// The rule is: not recording and holding samples, or viewing an overlay, or snapshot mode
		// with samples. When it holds, the last timestamp sets the duration; otherwise
		// getLogDuration does.
		optimiseDuration &= (getMaxActualNumberOfSamples() > 0);
		optimiseDuration |= isViewingOverlay();
		// snapshot mode with data is always optimised
		optimiseDuration |= (getMaxActualNumberOfSamples() > 0) & getProgramMode().equals(ProgramMode.kSnapshotMode);
		
		TS d;
		if (!optimiseDuration) {
			// not optimising - so set duration
			d = Interface.getLogDuration();
		} else {
			// we optimise the duration based on the time of the last timestamp
			long durationUs = getLastTimestamp();
			d = new TS(TimeSpan.Units.us,durationUs);
			d.optimiseUnits();
		}
		
		return d;
	}

	// **********************************
	public static TS getLastSetLogDuration() {
		// Get the last duration set
		return mLogDuration.getCopy();
	}
	
	// **********************************
	public static TS getDefaultLogDuration() {
		return new TS(TimeSpan.Units.s,10);
	}

	// **********************************
	public static void setLogDuration(TimeSpan duration) {
		mLogDuration = duration.getCopy();
		interfaceMessage(mLogDuration.toString());
	}

	// **********************************
	public static TS getDefaultLogInterval() {
		return new TS(TimeSpan.Units.ms,500);
	}

	// **********************************
	public static TS getLogInterval() {
		// get the current log interval. If not previously set the default is
		// returned
		return mLogInterval.getCopy();
	}

	// **********************************
	public static void setLogInterval(TimeSpan interval) {
		// Keeps mLogInterval and the Interval and IntersampleTime items in step, so
		// getIntervalInMicroSeconds and getLogInterval agree.
		mLogInterval = interval.getCopy();
		setIntervalInMicroSeconds(interval.getUs());
		interfaceMessage("setLogInterval " + mLogInterval.toString() + " us=" + getIntervalInMicroSeconds());
	}

	// **********************************

	public static void setLogIntervalFromIntervalInMicroSeconds() {
		// we need to create a timespan from the interval us time
		long interval = getIntervalInMicroSeconds();
		// The reverse direction: rebuilds mLogInterval from the Interval item, with units chosen
		// by optimiseUnits. compress uses it after changing the interval.
		TS i = new TS(TimeSpan.Units.us,interval);
		i.optimiseUnits();
		mLogInterval = i;
		interfaceMessage("setLogIntervalFromIntervalInMicroSeconds" + mLogInterval.toString() + " us=" + getIntervalInMicroSeconds());
	}

	// **********************************
	public static void logParameters() {
		interfaceMessage("getLogIntervalFromIntervalInMicroSeconds=" + getIntervalInMicroSeconds());
		interfaceMessage("getLogInterval=" + getLogInterval().getTimeAndUnits());
		interfaceMessage("getLogDuration =" + getLogDuration().getTimeAndUnits());
		interfaceMessage("getNumberOfSamples =" + getNumberOfSamples());
		interfaceMessage("getMaxActualNumberOfSamples =" + getMaxActualNumberOfSamples());
		interfaceMessage("getNumberOfChannels =" + getNumberOfChannels());
	}

	// **********************************
	public static String getFormattedTimeFromTimeSpan(TimeSpan t) {
		// The largest unit comes from the duration and the smallest from the interval.
		TimeSpan.Units biggestUnits = getLogDuration().getUnits();
		TimeSpan.Units smallestUnits = getLogInterval().getUnits();
		return t.getFormattedInUnits(biggestUnits,smallestUnits);
	}
	
	// **********************************
	// For timestamp mode. Returns the time for the indicated position
	// in the timestamps list, or null if no time available
	public static TimeSpan getTimeAtPosition(long position) {
		return getTimestamp((int) position);
	}
	
	// ********************************** 
	public static String getformattedTimeAtPosition(long position,TimeSpan.Units biggestUnits, TimeSpan.Units smallestUnits) {
		// get the time at the given position (0 to MaxNumberSamples in length)
		TimeSpan t = getTimeAtPosition(position);
		String s = "";
		if (t != null) {
			s = t.getFormattedInUnits(biggestUnits,smallestUnits);
		}
		return s;
	}

	// **********************************
	public static String getformattedTimeInSecondsAtPosition(int position) {
		// gets the time at the given position in seconds, down to the log interval units
		
		TimeSpan t = getTimeAtPosition(position);

		String s = "";
		if (t != null) {
			s = t.getFormattedInUnits(TimeSpan.Units.s,getLogInterval().getUnits());
		}
		return s;
	}
	
	// **********************************
	public static String getformattedAbsoluteTimeAtPosition(int position,TimeSpan.Units biggestUnits,TimeSpan.Units smallestUnits) {
		// get the time at the given position (0 to MaxNumberSamples in length)
		TimeSpan t = getTimeAtPosition(position);
		String s = "";
		if (t != null) {
			// Adds the log's start time of day, taken from StartTime, so the position reads as a
			// clock time.
			t.addTimeSpan(getStartTimeSpan());
			TimeSpan.Units u;
			
			// under a day we show hours as the largest unit
			float days = t.getAs(TimeSpan.Units.d);
			u = (days < 1) ? TimeSpan.Units.h : biggestUnits;
				
			s = t.getFormattedInUnits(u,smallestUnits);
		}
		return s;
	}

	// ********************************** 
	public static String getFormattedCursorInterval(TimeSpan t) {
		// Return time span formatted for x axis cursor which resides in time
		// mode
		return t.getFormattedInUnits(getLogDuration().getXTickUnits(),
				getLogInterval().getUnits());
	}
	

	// **********************************
	public static String getFormattedTimeLegend() {
		// need to return the gap between legend labels for the duration and
		// interval specified
		// we get a legend entry for the interval, based on the duration then
		// being relevant
		TimeSpan t = new TimeSpan(TimeSpan.Units.us,getIntervalInMicroSeconds());
		TimeSpan displayDuration = getDurationForDisplay();
		return t.getFormattedLegendForUnits(displayDuration.getXTickUnits(),
				getLogInterval().getUnits());
	}

	// **********************************
	public static String getFormattedAbsoluteTimeLegend() {
		// need to return the gap between legend labels for the duration and
		// interval specified
		// we get a legend entry for the interval, based on the duration then
		// being relevant
		TimeSpan t = new TimeSpan(TimeSpan.Units.us,getIntervalInMicroSeconds());
		// Uses the set log duration rather than the display duration, unlike
		// getFormattedTimeLegend.
		TimeSpan duration = getLogDuration().getTimeSpanCopy();
		TimeSpan.Units smallest = duration.getXTickUnits();
		TimeSpan.Units largest = TimeSpan.Units.d;

		// under a day we show hours as the largest unit
		if (duration.getAs(TimeSpan.Units.d) < 1) {
			largest = TimeSpan.Units.h;
		} // otherwise the default is days (above)

		return t.getFormattedLegendForUnits(largest, smallest);
	}

	// **********************************
	public static ArrayList<Float> getNormalisedDataSamples(int channelNo, int selectedChannel) {
		ChannelInfo c = getChannel(channelNo);
		return c.getNormalisedData();
	}

	// **********************************
	public static float normaliseSampleRange100(int channelNo, float value) {
		// normalize this value, the range between the min and max for this
		// channel
		ChannelInfo c = getChannel(channelNo);

		return c.normaliseSampleRange100(value);
	}

	// ********************************** 
	public static void validateIntervalAndDuration()  {
		// check to make sure the duration is consistent with the interval and the max actual number of samples
		if (!getProgramMode().equals(ProgramMode.kTimingMode)) {
			long intervalUs = getLogInterval().getUs();
			long durationUs = getLogDuration().getUs();
			int maxSamples = getMaxActualNumberOfSamples();
			// Logs an error when the data hold more samples than duration over interval allows. 10
			// s at 500 ms allows 21, so 25 stored samples log an error. Timing mode is skipped,
			// and nothing is changed either way.
			int calcSamples = ((int) (durationUs / intervalUs)) + 1;
			if (maxSamples > calcSamples) {
				Zones.logError.message("Interval/duration incorrect");
			}
		}
	}
}
