/*
 * Runs a background thread that reads framed packets from a logger's socket and applies each one
 * to the viewer's display state. The run loop calls ViewerMessage.read(), which reads a 10-byte
 * header, then the payload whose length is in header bytes 6-7, then dispatches on the packet type
 * in byte 9. Each process method decodes its big-endian fields in a fixed order through one shared
 * read index. After each complete packet a "Done" reply is sent if header byte 8 asks for it. The
 * program mode, set by a mode packet, decides whether other packet types are handled. When the
 * stream fails, the loop exits, disconnects all loggers, refreshes the menu and closes the
 * streams.
 */
package com.quaderen.easysense;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class LoggerCommunicationAsViewer extends LoggerCommunication implements Runnable {
	/**
	 * Stays null until a new-mode packet arrives; while it is null isSupportedMode() returns
	 * false, so every packet except a mode notification is ignored.
	 */
	EasySense.ProgramMode mProgramMode = null;
	int mSamplesPerScreenUpdate = 1;

	public LoggerCommunicationAsViewer(String ipAddress, int portNo) {
		super(ipAddress, portNo);
	}

	/**
	 * Starts the reader only when connected, creating the thread if none exists and running it at
	 * minimum priority so screen work is not starved.
	 */
	public void startCommunication() {
		if (isConnected()) {
			if (mRunner == null) {
				mRunner = new Thread(this);
			}
			mRunner.setPriority(Thread.MIN_PRIORITY);
			mRunner.start();
		}
	}

	/**
	 * The interrupt is only seen when the loop re-checks its condition, so the thread ends after
	 * the read in progress returns or times out.
	 */
	public void stopCommunication() {
		if (mRunner != null) {
			mRunner.interrupt();
		}
		mRunner = null;
	}

	/**
	 * Static, so these counts are shared by every instance; only packets whose payload was read in
	 * full are counted, and the time is refreshed on every 100th one.
	 */
	static int messageCount = 0;
	static long timeInMillis = 0; 
	@Override
	public void run() {
		// One message object is reused for every packet; read() resets its header length, data
		// buffer and index each time.
		ViewerMessage vMsg = new ViewerMessage(mInputStream, mOutputStream);
		timeInMillis = System.currentTimeMillis();
		
		boolean bInterrupted = false;
		// Exits on interrupt or on any IOException other than a socket timeout escaping read(),
		// including the "Socket disappeared" case.
		while (!Thread.currentThread().isInterrupted() && !bInterrupted) {
			try {
				if (vMsg.read()) {
					// Reached only when a complete payload was read, so a truncated packet never
					// gets a "Done" reply.
					vMsg.sendDone();
					messageCount++;
					if ((messageCount % 100) == 0) {
						timeInMillis = System.currentTimeMillis();
					}
				}
			} catch (IOException e) {
				// Found end of stream - exit thread
				bInterrupted = true;
			}
		}
		// Cleanup runs once the loop ends; any failure here is printed so the thread still
		// finishes.
		try {
			Loggers.disconnectAll();
			EasysenseMenu.getInstance().doMenuUpdate();
			closeStreams();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public class ViewerMessage {
		/**
		 * Header layout is described above getDataLength(); bytes 0-4 are expected to be zero.
		 */
		byte[] mHeader = new byte[10]; // Header
		/**
		 * The reply is just these four ASCII bytes, with no header in front.
		 */
		byte[] mDoneHeaderAndData = new byte[] { 'D', 'o', 'n', 'e' };
		byte[] mData = null;
		int headerLength = 0;
		BufferedInputStream mInput = null;
		BufferedOutputStream mOutput = null;
		int mIndex = 0;
		/**
		 * Period, in milliseconds, of the screen refresh that runs while a timing log is
		 * recording.
		 */
		int mScreenUpdateIntervalMs = 300;

		ViewerMessage(BufferedInputStream input, BufferedOutputStream output) {
			mInput = input;
			mOutput = output;
		}

		/**
		 * Returns true only when a full 10-byte header and the whole declared payload were read; a
		 * timeout returns false so the run loop simply tries again.
		 */
		public boolean read() throws IOException {
			boolean dataReady = false;
			headerLength = 0;
			mIndex = 0;
			mData = null;

			try {
				// The count from the first read is passed to readRest to complete the header; on a
				// socket timeout headerLength stays 0, and the packet is skipped.
				headerLength = readRest(mInput, mHeader, mInput.read(mHeader, 0, mHeader.length));
			} catch (SocketTimeoutException exception) {
				// Nothing arrived within the socket's timeout; any other failure ends the run loop
			}
			if (headerLength == (-1)) {
				throw new IOException("Socket disappeared");
			}
			int check = 0;
			// The five zero bytes are only checked and logged; a packet with a bad header is still
			// processed.
			for (int i = 0; i < 5; i++) {
				check += mHeader[i]; // All zero bytes
			}
			if (check != 0) {
				Zones.logError.message("Bad header");
			}
			// A zero or partial header count skips the payload stage and leaves dataReady false.
			if (headerLength == mHeader.length && headerLength != 0) {
				// There is a packet in the pipeline
				long packetLength = getDataLength();
				// getDataLength() has already taken off the header size, e.g. bytes 6-7 of
				// 0x00,0x2A give 42 total and 32 payload bytes; a zero payload gives an empty
				// array and the packet still counts as ready.
				mData = new byte[(int) packetLength];
				long dataRead = 0;
				// A socket read may return fewer bytes than asked for, so this loops until the
				// payload is full; end of stream or an error leaves it short and the packet is
				// dropped.
				while (dataRead < packetLength) {
					try {
						int bytesRead = mInput.read(mData, (int) dataRead, (int) (packetLength - dataRead));
						// End of stream part way through a packet
						if (bytesRead < 0) {
							break;
						}
						dataRead += bytesRead;
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
				if (dataRead == packetLength) {
					dataReady = true;
				}
				if (dataReady && (dataRead == packetLength)) {
					try {
						process();
					} catch (IndexOutOfBoundsException e) {
						// Packet contents do not match the counts it declares
						Zones.logError.message("Bad packet");
					}
				}
			}
			return dataReady;
		}

		/**
		 * True only when a payload exists and holds at least l bytes; used to guard packets that
		 * may arrive empty.
		 */
		protected boolean isDataLength(int l) {
			boolean ok = false;
			if (mData != null && mData.length >= l) {
				ok = true;
			}
			return ok;
		}

		/**
		 * Every getNext method advances the shared mIndex, so fields must be read in exactly the
		 * order the sender wrote them; reading past the end throws ArrayIndexOutOfBoundsException,
		 * which read() catches as a bad packet.
		 */
		protected byte getNextDataByte() {
			byte b = mData[mIndex];
			mIndex++;
			return b;
		}

		/**
		 * Unsigned big-endian 16-bit value, e.g. bytes 0x01,0x2C give 256 + 44 = 300.
		 */
		protected int getNextDataShort() {
			int hiByte = (getNextDataByte() & 0xff);
			int lowByte = (getNextDataByte() & 0xff);
			return (hiByte * 256) + lowByte;
		}

		/**
		 * A new ByteBuffer is big-endian by default, matching the wire format; put() throws
		 * IndexOutOfBoundsException if fewer than 4 bytes remain.
		 */
		protected float getNextDataFloat() {
			// Data always arrives in big endian format
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.put(mData, mIndex, 4);
			((Buffer) buffer).position(0);
			float f = buffer.asFloatBuffer().get();
			mIndex += 4;
			return f;
		}

		protected double getNextDataDouble() {
			// Data always arrives in big endian format
			ByteBuffer buffer = ByteBuffer.allocate(8);
			buffer.put(mData, mIndex, 8);
			((Buffer) buffer).position(0);
			double d = buffer.asDoubleBuffer().get();
			mIndex += 8;
			return d;
		}

		/**
		 * Moves the index 4 bytes per float without reading or bounds checking; an overrun shows
		 * up at the next read.
		 */
		protected void skipFloats(int count) {
			mIndex += (count * 4);
		}

		/**
		 * Big-endian 64-bit value built a byte at a time, e.g. seven zero bytes then 0x01 gives 1;
		 * a top byte of 0x80 or more yields a negative long.
		 */
		protected long getNextDataLong() {
			long value = 0;
			for (int i = 0; i < 8; i++) {
				value *= 256;
				int y = mData[mIndex + i] & 0xff;
				value += y;
			}
			mIndex += 8;
			return value;
		}

		protected char getNextDataChar() {
			int hiByte = (getNextDataByte() & 0xff);
			int lowByte = (getNextDataByte() & 0xff);
			return (char) (hiByte * 256 + lowByte);
		}

		/**
		 * A one-byte unsigned length (0-255 characters) followed by two bytes per UTF-16 unit, so
		 * an n-character string takes 1 + 2n bytes and an empty one is a single zero byte.
		 */
		protected String getNextUnicodeString() {
			int length = getNextDataByte() & 0xff;
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < length; i++) {
				s.append(getNextDataChar());
			}

			return s.toString();
		}

		/* Byte 0,1,2,3,4 - zero */
		// Byte 6,7 - packet length including header
		// Byte 8 to be set if "Done" to be returned to controller
		// Byte 9 - packet type

		public long getDataLength() {
			// Bytes 6 and 7 form a big-endian total; values over 256 are only logged.
			long length = 0;
			for (int i = 6; i < 8; i++) {
				int y = mHeader[i] & 0xff;
				length = (length * 256) + y;
			}
			if (length > 256) {
				Zones.logViewer.message("LogAsViewer");
			}

			// A total smaller than the header is not reduced and is used as the payload length
			// unchanged.
			if (length >= mHeader.length) {
				length -= mHeader.length;
			}
			return length;
		}

		public EasySense.ControllerCommand getPacketType() {
			return EasySense.ControllerCommand.getCodeFor(mHeader[9]);
		}

		public boolean getDoneRequired() {
			int done = 0;
			// The done flag in byte 8 is honoured only when the whole header arrived.
			if (headerLength == mHeader.length) {
				done = mHeader[8];
			}
			return (done != 0);
		}

		public void sendDone() {
			if (getDoneRequired()) {
				try {
					// Write failures are printed, not rethrown, so the read loop carries on.
					mOutput.write(mDoneHeaderAndData);
					mOutput.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public boolean isSupportedMode() {
			// Manual and Easylog modes are always accepted; snapshot and timing modes only when
			// their features are enabled.
			boolean supported = ((mProgramMode == EasySense.ProgramMode.kManualMode) || (mProgramMode == EasySense.ProgramMode.kEasylogMode));
			if (EasySense.EasySenseFeature.featureSnapshotMode.isEnabled()) {
				supported |= (EasySense.ProgramMode.kSnapshotMode.equals(mProgramMode));
			}
			if (EasySense.EasySenseFeature.featureTiming.isEnabled()) {
				supported |= (EasySense.ProgramMode.kTimingMode.equals(mProgramMode));
			}
			return supported;

		}

		public void process() {
			EasySense.ControllerCommand packetType = getPacketType();
			EasySense.viewerMessage(String.format("Viewer packet %s",packetType.toString()));
			// Mode notifications are handled whatever the current mode, since they are what sets a
			// supported mode.
			if (packetType == EasySense.ControllerCommand.kNewModeNotification) {
				processNewModeNotification();
			} else if (isSupportedMode()) {
				switch (getPacketType()) {
				case kNewGraphSetupNotification:
					processNewGraphSetupNotification();
					break;
				case kNewGraphDataBlockNotification:
					processNewGraphDataBlockNotification();
					break;
				case kNewTimestampDataBlockNotification:
					processNewTimestampDataBlockNotification();
					break;
				case kNewFilenameNotification:
					processNewFilenameNotification();
					break;
				case kNewSamplesNotification:
					processNewSamplesNotification();
					PerformanceMonitor.sample();
					break;
				case kStartLogNotification:
					processStartLogNotification();
					PerformanceMonitor.startLog();
					break;
				case kTimingStartLogNotification:
					processTimingStartLogNotification();
					PerformanceMonitor.startLog();
					break;
				case kStopLogNotification:
				case kTimingStopLogNotification:
					processStopLogNotification();
					PerformanceMonitor.stopLog();
					Interface.hideProgress();
					Interface.redraw();
					break;
				case kUpdateValuesNotification:
					processUpdateValuesNotification();
					break;
				case kNewSnapshotNotification:
					processNewSnapshotNotification();
					break;
				case kViewerBusyNotification:
					processViewerBusyNotification();
					break;
				case kAllDataSentNotification:
				case kTimingAllDataSentNotification:
					processAllDataSentNotification();
					break;
				case kEasylogRatioNotification:
					processRatioNotification();
					break;
				case kTimingNewSetupNotification:
					processNewTimingExperimentNotification();
					break;
				case kTimingNewSampleNotification:
					processTimingNewSampleNotification();
					break;
				case kTimingNewDataNotification:
					processTimingNewDataNotification();
					break;
				case kTimingUpdateValuesNotification:
					break;
				default:
					// Unknown types are only reported; the timing update-values case above is
					// deliberately a no-op.
					EasySense.viewerMessage("Unimplimented packet "+getPacketType().toString());
					break;
				}
			}

		}
		protected void processNewModeNotification() {
			Interface.clearAllSamples();
			Interface.clearAllChannels();
			// Falls back to home mode, which is not supported, so an empty mode packet makes later
			// packets be ignored until a valid mode arrives.
			mProgramMode = EasySense.ProgramMode.kHomeMode;
			if (isDataLength(1)) {
				mProgramMode = EasySense.ProgramMode.getProgramModeFor(getNextDataByte());
				Interface.setProgramMode(mProgramMode);
				mProgramMode.setUp();
			}
			EasySense.viewerMessage("Program mode is " + mProgramMode.toString());

		}
		protected void processTimingStartLogNotification() {
			Interface.graphToolOff();
			EasySense.setRecordStatus(EasySense.RecordingStatus.rRecording);
			EasySense.setViewingOverlay(false);
			// Starts the self-reposting refresh below, which keeps running until recording stops.
			EasySense.getHandler().postDelayed(updateUserInterface, mScreenUpdateIntervalMs);
		}

		protected void processStartLogNotification() {
			Interface.graphToolOff();
			if (mProgramMode.equals(EasySense.ProgramMode.kSnapshotMode)) {
				xAxisScale.setXaxisScale(xAxisScale.xReading);
				EasySense.PlotType.set(EasySense.PlotType.plotBar);
				Interface.setNumberOfSnapshotSamples(true);
			}
			EasySense.setRecordStatus(EasySense.RecordingStatus.rRecording);
			// Overlay viewing is switched on only if samples from an earlier log are already held.
			EasySense.setViewingOverlay((Interface.getMaxActualNumberOfSamples() > 0));
			Interface.redraw();
		}

		protected void processStopLogNotification() {
			EasySense.setRecordStatus(EasySense.RecordingStatus.rNotRecording);
			Interface.blankLatestValues();
			Interface.drawNewSamples();
			Interface.postLogHousekeeping();
			Interface.setNumberOfSnapshotSamples(false);
			SslFile.saveFile();
			Interface.redraw();
		}

		/**
		 * Payload is three shorts (channel count, sample index, first new channel) then floats;
		 * e.g. count 4 and first new channel 1 skips 4 bytes and reads floats for channels 1 to 3.
		 */
		protected void processNewSamplesNotification() {
			int numberOfSamples = getNextDataShort();
			int sampleIndex = getNextDataShort();
			int newSampleIndex = getNextDataShort();
			int currentSamples = 0;
			skipFloats(newSampleIndex);
			TimeSpan t = Interface.getTimestampForNextPosition();
			Interface.addTimestamp(t);
			for (int s = newSampleIndex; s < numberOfSamples; s++) {
				float sample = getNextDataFloat();
				ChannelInfo ci = Interface.getChannel(s);
				// Sensor may be deleted
				if (ci != null) {
					ci.processDataSample(sampleIndex, sample, xAxisScale.isTimestamp());
					currentSamples = Math.max(currentSamples, ci.getNoOfSamples());
				}

			}
			// Redraws only when the largest channel sample count is a multiple of the
			// samples-per-update setting, e.g. every 10th sample for a setting of 10.
			if ((currentSamples % Interface.getSamplesPerScreenUpdate()) == 0) {
				Interface.drawNewSamples();
			}
		}

		protected void processAllDataSentNotification() {
			Interface.reposition();
			Interface.blankLatestValues();
			Interface.redraw();
			SslFile.saveFile();
		}

		protected void processViewerBusyNotification() {
			// The first payload byte is not used by the viewer; it is read only to move past it.
			getNextDataByte();
			String title = getNextUnicodeString();
			String message = getNextUnicodeString();
			// An empty message means the controller has finished its busy work, so the progress
			// display is hidden.
			if (message.length() == 0) {
				Interface.hideProgress();
			} else {
				Interface.updateProgress(title, message);
			}
		}

		protected void processNewSnapshotNotification() {
			int sampleIndex = getNextDataShort();
			long timeStamp = getNextDataLong();
			int numberOfSamples = getNextDataShort();
			int newSampleIndex = getNextDataShort();
			// The timestamp arrives in tenths of a microsecond, e.g. 25,000,000 becomes 2,500,000
			// us, which is 2.5 s.
			TimeSpan t = new TimeSpan(TimeSpan.Units.us, (timeStamp / 10));
			t.optimiseUnits();

			Zones.logViewer.message("Snapshot time " + t.getAs(TimeSpan.Units.s));
			// A timestamp is added only for a new position, so a snapshot resent for an existing
			// index overwrites values without adding a time.
			if (sampleIndex >= Interface.getMaxActualNumberOfSamples()) {
				Interface.addTimestamp(t);
			}
			skipFloats(newSampleIndex);

			for (int s = newSampleIndex; s < numberOfSamples; s++) {
				float sample = getNextDataFloat();
				ChannelInfo ci = Interface.getChannel(s);
				// Sensor may be deleted
				if (ci != null) {
					ci.processDataSample(sampleIndex, sample, xAxisScale.isTimestamp());
				}

			}
			Interface.drawNewSamples();
			Interface.setNumberOfSnapshotSamples(true);
			Interface.redraw();
		}

		protected void processUpdateValuesNotification() {
			int liveChannel = Interface.getFirstLiveChannel();
			int numberOfSamples = getNextDataShort();

			// Values below the first live channel are still read so the index stays aligned, but
			// they are discarded.
			for (int i = 0; i < numberOfSamples; i++) {
				float sample = getNextDataFloat();
				if (i >= liveChannel) {
					ChannelInfo ci = Interface.getChannel(i);
					if (ci != null) {
						ci.setLatestReading(sample);
					}
				}
			}
		}
		protected void processNewGraphSetupNotification() {
			EasySense.viewerMessage("New graph setup in " + mProgramMode.toString());
			Interface.reset();
			Interface.resetIntervalAndDuration();
			Interface.clearAllChannels();
			EasySense.setViewingOverlay(false);
			// Eleven bytes cover the data mode byte, the sample-count short and the 8-byte
			// interval that must be present before decoding.
			if (isDataLength(11)) {
				EasySense.DataModeType m = EasySense.DataModeType.getDataModeFor(getNextDataByte());
				boolean okToProcess = (m == EasySense.DataModeType.kContinuous);
				if (EasySense.EasySenseFeature.featureSnapshotMode.isEnabled()) {
					// With the snapshot feature enabled, every data mode is processed, not only
					// continuous.
					okToProcess = true; // Hack
				}
				if (Interface.getProgramMode().equals(EasySense.ProgramMode.kSnapshotMode)) {
					EasySense.PlotType.set(EasySense.PlotType.plotBar);
					xAxisScale.setXaxisScale(xAxisScale.xReading);
				}
				if (okToProcess) {
					int samples = getNextDataShort();
					if (!Interface.getProgramMode().equals(EasySense.ProgramMode.kSnapshotMode)) {
						Interface.setNumberOfSamples(samples);
					} else {
						Interface.setNumberOfSamples(0);
					}
					Interface.setDataMode(m, samples);
					final long interval = getNextDataLong();
					Interface.setIntervalInMicroSeconds(interval / 10);
					Interface.setLogIntervalFromIntervalInMicroSeconds();
					mSamplesPerScreenUpdate = Interface.getSamplesPerScreenUpdate(interval / 10);
					// Duration spans samples-1 intervals, e.g. an interval of 10,000,000 (1 s)
					// with 61 samples gives 60 s.
					TS duration = new TS(TimeSpan.Units.us, (interval / 10 * (samples - 1)));
					duration.optimiseUnits();
					Interface.setLogDuration(duration);

					int noOfChannels = getNextDataByte();
					EasySense.viewerMessage("Channels " + noOfChannels);
					EasySense.viewerMessage("New experiment channels" + noOfChannels + "samples " + samples + " interval " + interval + " duration "
							+ duration.getTimeAndAbbreviatedUnits());

					// Each channel record is two strings, min and max floats, a decimals byte and
					// a sensor class byte, read in that order.
					for (int c = 0; c < noOfChannels; c++) {
						String name = getNextUnicodeString();

						String units = getNextUnicodeString();
						float min = getNextDataFloat();
						float max = getNextDataFloat();
						int numberOfDecimals = getNextDataByte();
						int sensorClass = getNextDataByte();

						ChannelInfo info = new ChannelInfo(c, name);

						info.initWithSensorId(c, sensorClass, name, units, min, max, 0, 0, 0, numberOfDecimals, null, false, false,
								Interface.getColorForNextSensor());
						Interface.addChannel(info);
					}
					Interface.setSamplesPerScreenUpdate();
				}
			}
			Interface.redraw();
		}

		protected void processRatioNotification() {
			// Read as a signed byte, so a value above 127 is negative and is also skipped by the
			// guard below.
			int ratio = getNextDataByte();
			Zones.logViewer.message("processRatioNotification: Max samples " + Interface.getMaxActualNumberOfSamples());
			// A ratio of 0 would keep no samples (and divides by zero): there is nothing to compress.
			if (ratio > 0)
				Interface.compress(ratio);
		}
		
		/**
		 * After three shorts, each sample holds an 8-byte timestamp and one float per channel,
		 * e.g. 3 channels take 8 + 12 = 20 bytes per sample.
		 */
		protected void processNewTimestampDataBlockNotification() {
			int startSample = getNextDataShort();
			int numberOfSamples = getNextDataShort();
			int numberOfChannels = getNextDataShort();
			// Channels are looked up once per block rather than once per value.
			ChannelInfo channelList[] = new ChannelInfo[numberOfChannels];
			for (int c = 0; c < numberOfChannels; c++) {
				channelList[c] = Interface.getChannel(c);
			}
			for (int i = 0; i < numberOfSamples; i++) {
				long timestamp = getNextDataLong();
				
				TimeSpan t = new TimeSpan(TimeSpan.Units.us, (timestamp/10));
				Interface.addTimestamp(t);
				for (int c = 0; c < numberOfChannels; c++) {
					ChannelInfo ci = channelList[c];
					// Sensor may be deleted: its value is read past all the same
					float d = getNextDataFloat();
					if (ci != null) {
						// NaN marks a missing reading and leaves that channel's sample unset.
						if (!Float.isNaN(d)) {
							ci.processDataSample(startSample + i, d, Interface.isTimestamp());
						}
					}
				}
			}
			xAxisScale.setXaxisScale(xAxisScale.xReading); // We get timestamp data in viewer, but we still want to see 0 - whatever
			if (Interface.getProgramMode().equals(EasySense.ProgramMode.kSnapshotMode)) {
				Interface.setNumberOfSnapshotSamples(false);
			}
			Interface.redraw();
		}

		/**
		 * Same layout as the timestamp block but without timestamps, so each sample takes 4 bytes
		 * per channel and its time comes from the next grid position.
		 */
		protected void processNewGraphDataBlockNotification() {
			int startSample = getNextDataShort();
			int numberOfSamples = getNextDataShort();
			int numberOfChannels = getNextDataShort();
			long startTime = System.currentTimeMillis();
			ChannelInfo channelList[] = new ChannelInfo[numberOfChannels];
			for (int c = 0; c < numberOfChannels; c++) {
				channelList[c] = Interface.getChannel(c);
			}
			for (int i = 0; i < numberOfSamples; i++) {
				TimeSpan t = Interface.getTimestampForNextPosition();
				Interface.addTimestamp(t);
				for (int c = 0; c < numberOfChannels; c++) {
					ChannelInfo ci = channelList[c];
					// Sensor may be deleted: its value is read past all the same
					float d = getNextDataFloat();
					if (ci != null) {
						if (!Float.isNaN(d)) {
							ci.processDataSample(startSample + i, d, xAxisScale.isTimestamp());
						}
					}
				}
			}
			// Reports how long this block took to decode and store.
			PerformanceMonitor.dataBlock(System.currentTimeMillis()-startTime);
			Interface.redraw();
		}
		
		public void processNewTimingExperimentNotification() {
			Interface.clearAllSamples();
			Interface.clearAllChannels();
			Interface.setNumberOfSamples(0);
			// The fields that follow are fixed in order and type and must match the sender
			// exactly.
			int timingMode = getNextDataByte();
			Interface.setTimingExperimentType(Timing.TimingExperimentType.getExperimentTypeFromIndex(timingMode));
			Interface.setDataMode(EasySense.DataModeType.kTimestamp, 0);
			Interface.setDataFloat(Interface.InterfaceData.dataTimingSICLength, getNextDataFloat());
			Interface.setDataFloat(Interface.InterfaceData.dataTimingSegLength, getNextDataFloat());
			Interface.setDataFloat(Interface.InterfaceData.dataTimingDistanceAtoB, getNextDataFloat());
			Interface.setDataFloat(Interface.InterfaceData.dataTimingMassA, getNextDataFloat());
			Interface.setDataFloat(Interface.InterfaceData.dataTimingMassB, getNextDataFloat());
			Interface.setDataFloat(Interface.InterfaceData.dataTimingPicketPitch, getNextDataFloat());
			Interface.setDataInteger(Interface.InterfaceData.dataTimingPicketIncrement, getNextDataShort());
			Interface.setDataFloat(Interface.InterfaceData.dataTimingPulleyDiameter, getNextDataFloat());
			Interface.setDataInteger(Interface.InterfaceData.dataTimingPulleyNumSpokes, getNextDataShort());
			Interface.setDataInteger(Interface.InterfaceData.dataTimingPulleyIncrement, getNextDataShort());
			
			boolean [] channelChoices = new boolean[16];
			for (int i = 0; i < channelChoices.length; i++) {
				channelChoices[i] = false;
			}
			
			int noOfChannelChoices = getNextDataByte();
			// Only the first 16 choices are kept; any extra are still read so later fields stay
			// aligned, and only a byte of exactly 1 counts as chosen.
			for (int i = 0; i < noOfChannelChoices; i++) {
				boolean choice = (getNextDataByte()==1);
				if (i < channelChoices.length) {
					channelChoices[i] = choice;
				}
			}
			Zones.logViewer.message(noOfChannelChoices+" channel choices");
			Interface.setTimingChannelChoices(channelChoices);
			Interface.dumpChannelChoices(channelChoices);
			Interface.setIntervalInMicroSeconds(1);
			Interface.setLogIntervalFromIntervalInMicroSeconds();
			Timing.setupForExperiment(Interface.getTimingExperimentType());
			Interface.updateChannelColors();
			Interface.setSelectedChannel(0);
			Interface.setSelectedChannel();
			Interface.redraw();	
		}
		
		// Data: edges byte followed by a double timestamp
		protected void processTimingNewSampleNotification() {
			int noOfSamples = getNextDataByte();
			double time = getNextDataDouble();
			Timing.addEdges(noOfSamples, time, true);
			Interface.redraw();
		}
		
		// Byte times:-
		//                   0-9 for header
		//                   10 - 11 startIndex short - not currently used
		//                   12-13 noOfEdges short 
		//                   14+noOfEdges*9 - data in length as (1+8)
		//                   
		protected void processTimingNewDataNotification() {
			int startIndex    = getNextDataShort(); 
			int noOfEdges     = getNextDataShort();
			// The payload must be exactly the two shorts plus 9 bytes per edge, e.g. 3 edges need
			// 31 bytes; any other size drops the whole packet.
			int dataLength = 4+noOfEdges*9;
			if (mData.length == dataLength) {
				Zones.logTiming.message("processTimingNewDataNotification edges="+noOfEdges);
				for (int i = 0; i < noOfEdges; i++) {
					// Only the low two bits of the state byte are passed on as the edge state.
					byte state        = (byte) (getNextDataByte()&0x03);
					double time       = getNextDataDouble();
					Zones.logTiming.message("processTimingNewDataNotification edge="+state+" time ="+time);
					Timing.addEdges(state, time, true);
				}
				Timing.updateInterfaceChannelRangesFromMap(xAxisScale.isTimestamp());
				Interface.redraw();	
			}
		}


		/**
		 * Runs on the handler's thread and reposts itself at the refresh interval for as long as
		 * the record status is recording.
		 */
		private Runnable updateUserInterface = new Runnable() {

			@Override
			public void run() {
				Timing.updateInterfaceChannelRangesFromMap(xAxisScale.isTimestamp());
				Interface.redraw();
				if (EasySense.getRecordStatus().equals(EasySense.RecordingStatus.rRecording)) {
					EasySense.getHandler().postDelayed(updateUserInterface, mScreenUpdateIntervalMs);
				}
				
			}
			
		};

		protected void processNewFilenameNotification() {
			String name = null;
			if (isDataLength(1)) {
				name = getNextUnicodeString();
			}
		}

	}

}
