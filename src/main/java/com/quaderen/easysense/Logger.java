/*
 * Implements the client side of a TCP link to a data-logging device. It connects as controller or
 * viewer, reads the device type, sensors and calibration tables, starts live streaming, timing or
 * fast logging, and downloads stored records or files. Commands are built as LoggerMessage frames
 * and written through LoggerCommunicationAsController, whose reader thread splits incoming
 * length-prefixed packets into a blocking queue. Each request sends a frame and takes the next
 * queued packet as its reply, so stale packets must be cleared before a request that could meet
 * them. During a session one of four Runnable processors drains the same queue on mSampleProcessor
 * and ends by calling stoppedLogging, while stopLogging interrupts and joins it.
 */
package com.quaderen.easysense;

import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds the connection role, the device type read at connect time and the logging state; name and
 * IP address are passed to the DhgConnection base.
 */
public class Logger extends DhgConnection {
   /**
    * Created only on the controller path of connect; nearly every request method here dereferences
    * it, so those calls need a controller connection.
    */
   LoggerCommunicationAsController mLoggerComms = null;
   /**
    * Created only on the viewer path of connect; disconnect stops it but no request goes through
    * it here.
    */
   LoggerCommunicationAsViewer mViewerComms = null;

   /**
    * Set by startLogging; stopLogging resets the device and tears down the processor thread only
    * while this is true.
    */
   boolean mIsLogging = false;
   /**
    * True for the snapshot and slow streamed modes, where the device pushes a 16-byte reading
    * packet at a fixed interval.
    */
   boolean mIsStreaming = false;
   boolean mSupportsUDP = true;

   /**
    * Filled by updateServerTypeAndFirmwareVersion; its channel count bounds the sensor scan in
    * updateConnectedSensors and the fast-log capability check.
    */
   EasySense.LoggerType mServerType = EasySense.LoggerType.lNone;
   int mServerFirmwareVersion = 0;

   Thread mLoggerThread = null;

   EasySense mEasySense = EasySense.getInstance();

   public boolean supportsUDP() {
      return (mSupportsUDP);
   }
   /**
    * The lax thread policy lets the socket work started from the calling thread run without
    * StrictMode network violations.
    */
   public Logger(String loggerName, String loggerIp) {
      super(loggerName,loggerIp);
      StrictMode.ThreadPolicy policy = StrictMode.ThreadPolicy.LAX;
      StrictMode.setThreadPolicy(policy);
   }

   /**
    * Returns false without opening a socket when doGetConnectionDetails fails; on the viewer path
    * the result reflects only that lookup, not whether the viewer socket opened.
    */
   public boolean connect() throws IOException {
      boolean bOk = doGetConnectionDetails();
      if(bOk) {
         Zones.logLogger.message("Connecting  to " + getIpAddress() + ":" + getPort() + " as controller " + isController());
         // Interface state is reset before any channel or interval is read from the device, so old
         // channels and timings cannot leak into the new session.
         Interface.reset();
         Interface.resetIntervalAndDuration();

         if (isController()) {
            // The constructor opens the socket; startCommunication must follow so the reader
            // thread fills the reply queue that readLoggerConfiguration waits on.
            mLoggerComms = new LoggerCommunicationAsController(mIpAddress, mPort);
            mLoggerComms.startCommunication();
            setConnected(mLoggerComms.isConnected());
            if (isConnected()) {
               // Configuration is read only once the socket exists, because every request blocks
               // on the reply queue fed by the reader thread.
               bOk = readLoggerConfiguration();
               if (bOk) {
                  Zones.logLogger.message("Read configuration");
                  EasySense.setStatus(EasySense.ConnectionStatus.sConnectedAsController);
               }
               // Recording status is reset whenever the socket opened, even when configuration
               // failed and the status stays unconnected.
               EasySense.setRecordStatus(EasySense.RecordingStatus.rNotRecording);
            }
            if (isConnected()) {
               // Discoverability is turned on only for a live controller socket; disconnect turns
               // it off again first.
               UdpBeDiscoverable.setDiscoverable(true);
            }
         }
         else {
            mViewerComms = new LoggerCommunicationAsViewer(mIpAddress, mPort);
            mViewerComms.startCommunication();
            setConnected(mViewerComms.isConnected());
            if (isConnected()) {
               EasySense.setStatus(EasySense.ConnectionStatus.sConnectedAsViewer);
            }
         }
      }
      return(bOk);
   }
   /**
    * Stops discoverability and drops data-server clients before closing the device link, then
    * marks the connection and global status as not connected.
    */
   public void disconnect() {
      UdpBeDiscoverable.setDiscoverable(false);
      EasyDataServer.removeAllClients();
      if (mLoggerComms != null) {
         mLoggerComms.stopCommunication();
         // Stopping communication interrupts the reader thread, and disconnect then also closes
         // the socket so a read blocked in the socket returns.
         mLoggerComms.disconnect();
      }
      if (mViewerComms != null) {
         mViewerComms.stopCommunication();
      }
      setConnected(false);
      EasySense.setStatus(EasySense.ConnectionStatus.sNotConnected);
   }

   /**
    * Resets Interface and empties the reply queue, then reads type and firmware before sensors,
    * because updateConnectedSensors loops over the channel count set by the first step.
    */
   public boolean readLoggerConfiguration() {
      Interface.reset();
      // Replies are matched only by order, so any packet already queued would otherwise be taken
      // as the answer to the type request.
      mLoggerComms.clearQueue();
      boolean bOk = updateServerTypeAndFirmwareVersion();
      if (bOk) {
         bOk = updateConnectedSensors();
      }
      return(bOk);
   }

   /**
    * Expects a reply starting "SR" and takes the record count from byte 2 as unsigned, giving 0 to
    * 255; any other reply, including none after retries, raises IOException.
    */
   public int readNumberOfRecords() throws IOException
   {
      int value = 0;
      boolean bReplyOK;
      LoggerMessage msg                = new LoggerMessage(LoggerCommand.readNumberOfRecords, byteZero, byteZero);
      byte[]        reply              = msg.sendAndWaitForReply();

      bReplyOK = LoggerReply.replySR.equals(reply);
      if (bReplyOK)
      {
         value                            = reply[2] & 0xff;      // lose the sign bit
      }
      if (bReplyOK == false) {
         throw new IOException("Comms failure");
      }
      return(value);
   }

   /**
    * Vision devices list stored files by name; other types list one entry per dataset, named from
    * the header's log start time.
    */
   public String[] getRetrieveNameList() throws IOException
   {
      String   names[];
      if (EasySense.LoggerType.getCurrent() == EasySense.LoggerType.lVision)
      {
         names                   = readRemoteFileList();
      }
      else
      {
         DataSet[] dataSets      = readAllDatasetHeaders();
         names                   = new String[dataSets.length];
         for (int i              = 0 ; i < dataSets.length ; i++)
         {
            // A record whose header could not be read is listed as "undefined"
            names[ i ]           = EasySense.getFileNameFromCalendar(dataSets[ i ] == null ? null : dataSets[ i ].getLogStartTime());
         }
      }
      return(names);
   }

   /**
    * Dispatches on the current device type: Vision downloads a stored file, other types rebuild a
    * dataset from record headers and samples; returns whether it loaded.
    */
   public boolean getRemoteData(int recordNumber) throws IOException
   {
      boolean bOk             = false;
      if (EasySense.LoggerType.getCurrent() == EasySense.LoggerType.lVision)
      {
         bOk                  = readRemoteFile(recordNumber);
      }
      else
      {
         bOk                  = readRemoteDataset(recordNumber);
      }
      return(bOk);
   }

   /**
    * Asks for the file's length and name, creates a local file under the bare name, reads the
    * contents in 1024-byte frames into one buffer, writes it, then loads it.
    */
   public boolean readRemoteFile(int recordNumber) throws IOException
   {
      int fileLength           = readRemoteFileLength(recordNumber);
      String fileName          = baseFileName(readRemoteFileName(recordNumber));
      // After path parts are stripped, an empty name or a bare "." or ".." is refused before any
      // local file is created.
      if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
         throw new IOException("Invalid file name");
      }

      final int frameSize      = 1024;
      SslFile f                = new SslFile();
      boolean bOk              = f.startRawWrite(fileName);

      ByteBuffer buffer        = ByteBuffer.allocate(fileLength);
      // Steps through the file one frame at a time; for a 2500-byte file the requests cover
      // lengths 1024, 1024 and 452 with start indexes 0, 1024 and 2048.
      for (int startIndex      = 0 ; startIndex < fileLength & bOk ; startIndex += frameSize)
      {
         int length            = fileLength - startIndex;
         length                = Math.min(length, frameSize);
         byte[] block          = readRemoteFileBytes(recordNumber, startIndex, startIndex + length);
         // A frame that gets no reply after retries closes the partly written local file before
         // the failure is raised.
         if (block == null) {
            f.stopWrite();
            throw new IOException("Comms failure");
         }
         buffer.put(block);
      }

      // Success means the raw bytes were written and the reloaded file gave no error (load returns
      // null); the loaded path is then recorded in Interface.
      if (bOk)
      {
         f.writeRawBytes(buffer.array());
         f.stopWrite();
         bOk                   = (f.load() == null);
         f.stopRead();
         Interface.setLoadedFilePath(f.getFilePath());
      }
      return(bOk);
   }

   /**
    * Keeps only the text after the last forward or back slash; "dir/sub\a.ssl" gives "a.ssl", and
    * a name without slashes is returned whole since -1 + 1 is 0.
    */
   private static String baseFileName(String name) {
      int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
      return(name.substring(separator + 1));
   }

   /**
    * The file number is cut to one byte and the two indexes are sent as big-endian 16-bit values;
    * returns the raw reply, or null when every retry timed out.
    */
   public byte[] readRemoteFileBytes(int fileNumber, int startIndex, int endIndex)
   {
      LoggerMessage msg       = new LoggerMessage(LoggerCommand.readRemoteFileBytes, (byte) fileNumber, startIndex, endIndex);
      return(msg.sendAndWaitForReply());
   }
   /**
    * Needs a reply longer than 4 bytes and reads the length as an unsigned big-endian 16-bit value
    * at offset 2, so files over 65535 bytes cannot be described.
    */
   public int readRemoteFileLength(int recordNumber) throws IOException
   {
      LoggerMessage msg       = new LoggerMessage(LoggerCommand.readRemoteFileNameLength, (byte) recordNumber, byteZero);
      byte[] reply            = msg.sendAndWaitForReply();
      if (reply == null || reply.length <= 4) {
         throw new IOException("Comms failure");
      }
      return(decode16bit(reply, 2));
   }

   /**
    * Reads the header with calibration, then fetches timestamps and samples by data type; only a
    * complete set replaces the on-screen data and is saved locally.
    */
   public boolean readRemoteDataset(int recordNumber) throws IOException
   {
      Interface.reset();

      boolean bOk             = false;
      DataSet                 d = readDatasetHeader(recordNumber, true);
      TimeSpan[]              timestamps = null;
      if (d != null) {
         DataType dataType = d.getDataType();
         // Snapshot timestamps are fetched one per sample; any sample whose timestamp reply fails
         // is dropped, so the length check below then fails the whole load.
         if (d.getDataType().equals(DataType.kDataTypeSnapshot)) {
            timestamps = readDatasetSnaphotTimestamps(recordNumber, d);
            bOk = timestamps.length == d.getNumberOfSamples();
         }
         else if (d.getDataType().equals(DataType.kDataTypeTiming)) {
            readDatasetTimingHeader(recordNumber, d);
            readTimingSamples(recordNumber, d);
            bOk = true;
         }
         else if (dataType.equals(DataType.kDataTypeContinuous)) {
            timestamps = d.getDatasetContinuousTimestamps();
            bOk = timestamps.length == d.getNumberOfSamples();
         }

         // Timestamps must be stored and pushed before the channel samples are read, because
         // readAnalogDataset adds them to Interface first.
         if (bOk && (!d.getDataType().equals(DataType.kDataTypeTiming))){
            d.setTimestamps(timestamps);
            readAnalogDataset(recordNumber, d, timestamps);
         }
      }
      // Interface is cleared before copying so the downloaded dataset fully replaces the previous
      // samples; timing data then needs its derived values rebuilt.
      if (d != null && bOk) {
         Interface.prepareForNewData();
         Interface.clearAllSamples();
         d.copyToInterface(false);
         if (d.getDataType().equals(DataType.kDataTypeTiming)) {
            Timing.recalculateForNewExperimentType(xAxisScale.isTimestamp());
         }
         Interface.redraw();
         SslFile ssl = new SslFile();
         // The downloaded dataset is saved to a local file after it is shown.
         ssl.save();
      }
      return(bOk);
   }

   /**
    * Reads headers without calibration for records 0 to count-1; an entry stays null when that
    * header reply is missing or too short.
    */
   public DataSet[] readAllDatasetHeaders() throws IOException {
      int numberDatasets                     = readNumberOfRecords();
      DataSet[] dataSets                     = new DataSet[numberDatasets];
      for (int setNumber                     = 0; setNumber < numberDatasets; setNumber++) {
         dataSets[setNumber]                 = readDatasetHeader(setNumber, false);
      }
      return(dataSets);
   }

   /**
    * Returns null, not an empty array, when the device reports no files; callers must check for
    * that.
    */
   public String[] readRemoteFileList() throws IOException {
      int n             = readNumberOfRemoteFiles();
      String names[]    = null;
      if (n > 0) {
         names          = new String[n];
         for (int i     = 0; i < n; i++) {
            names[i]    = readRemoteFileName(i);
         }
      }
      return (names);
   }

   /**
    * Each reply byte from index 0 becomes one char of the name, so any leading reply bytes are
    * part of the returned text.
    */
   public String readRemoteFileName(int recordNumber) throws IOException {
      LoggerMessage msg                      = new LoggerMessage(LoggerCommand.readRemoteFileName, (byte) recordNumber, byteZero);
      byte[] reply                           = msg.sendAndWaitForReply();

      StringBuilder b                        = new StringBuilder();
      if (reply == null) {
         throw new IOException("Comms failure");
      }
      for (int i                             = 0; i < reply.length; i++) {
         b.append((char) reply[i]);
      }
      return(b.toString());
   }

   /**
    * Needs a reply of at least 3 bytes; the count is byte 2 read as unsigned, 0 to 255.
    */
   public int readNumberOfRemoteFiles() throws IOException {
      LoggerMessage msg             = new LoggerMessage(LoggerCommand.readNumberOfRemoteFiles, byteZero, byteZero);
      byte[] reply                  = msg.sendAndWaitForReply();
      int length                    = 0;
      if (reply == null || reply.length <= 2) {
         throw new IOException("Comms failure");
      }
      else {
         length                     = reply[2] & 0xff;      // lose the sign bit
      }
      return(length);
   }

   /**
    * Re-requests the record header with option byte 2 to get the timing parameters, then stores
    * the experiment type and its apparatus values in the DataSet.
    */
   public boolean readDatasetTimingHeader(int recordNumber, DataSet d) throws IOException
   {
      LoggerMessage msg          = new LoggerMessage(LoggerCommand.readDataHeader, (byte) recordNumber, byteTwo);
      byte[] reply               = msg.sendAndWaitForReply();
      boolean bReplyOK           = LoggerReply.replyS.equals(reply);
      // At least 24 bytes are needed because parameters are read from offsets up to 8 and the
      // reply is otherwise rejected.
      bReplyOK                   = bReplyOK && (reply.length > 23);
      HashMap<Interface.InterfaceData, Object> variables = new HashMap<Interface.InterfaceData, Object>();

      if (bReplyOK)
      {
         // The dataset code is the big-endian 16-bit value just after the leading 'S'.
         Integer type            = decode16bit(reply, 1);
         if (type == 53)         // dataset code 53 is handled as 52
            type = 52;
         // An unrecognised code gives a null experiment type; the map then holds a null mode and
         // no apparatus parameters are read.
         Timing.TimingExperimentType experimentType   = Timing.TimingExperimentType.getExperimentTypeFromDatasetCode(type);
         d.setTimingExperiment(experimentType);
         variables.put(Interface.InterfaceData.dataTimingTimingMode, experimentType);
         if (experimentType != null) {
            // Every apparatus reads one big-endian float at offset 3; picket fence and pulley also
            // read a 16-bit count at offset 7.
            switch (experimentType.getApparatus()) {

               case PicketFence:
                  variables.put(Interface.InterfaceData.dataTimingPicketPitch,
                          decodeFloat(reply, 3));
                  variables.put(Interface.InterfaceData.dataTimingPicketIncrement,
                          decode16bit(reply, 7));
                  break;
               case Pulley:
                  variables.put(Interface.InterfaceData.dataTimingPulleyDiameter,
                          decodeFloat(reply, 3));
                  variables.put(Interface.InterfaceData.dataTimingPulleyNumSpokes,
                          decode16bit(reply, 7));
                  break;
               case SingleInterrupt:
                  variables.put(Interface.InterfaceData.dataTimingSICLength,
                          decodeFloat(reply, 3));
                  break;
               case DoubleInterrupt:
                  variables.put(Interface.InterfaceData.dataTimingSegLength,
                          decodeFloat(reply, 3));
                  break;
               case Distance:
                  variables.put(Interface.InterfaceData.dataTimingDistanceAtoB,
                          decodeFloat(reply, 3));
                  break;
               default:
                  break;
            }
         }
         d.setTimingVariables(variables);
      }
      return(bReplyOK);
   }

   /**
    * Returns null when the reply does not start with 'S' or is 25 bytes or fewer; otherwise builds
    * a DataSet from the header fields the data type uses.
    */
   public DataSet readDatasetHeader(int recordNumber, boolean readCalibrationData) throws IOException
   {
      DataSet set                =null;
      LoggerMessage msg          = new LoggerMessage(LoggerCommand.readDataHeader, (byte) recordNumber, byteZero);
      byte[] reply               = msg.sendAndWaitForReply();
      boolean bReplyOK           = LoggerReply.replyS.equals(reply);

      if (bReplyOK && (reply.length > 25))
      {
         // Padding 1 skips the reply's leading 'S' so header offsets match the stored record
         // layout.
         DatasetHeader header       = new DatasetHeader(reply,1);
         set                        = new DataSet();

         DataType dataSetType       = header.getDataType();
         set.setDataType(dataSetType);
         set.setLogStartTime(header.getLogStartTime());
         // Only continuous and snapshot records carry a channel mask, channel count and interval;
         // pictogram and counting records get just type and start time.
         if ((dataSetType == DataType.kDataTypeContinuous) || (dataSetType == DataType.kDataTypeSnapshot)){
            set.setChannelsToLog(header.getChannelsToLog());
            set.setNumberOfChannels(header.getNumberOfChannels());
            set.setIntervalInMicroseconds(header.getIntervalInMicroseconds());
            set.setNumberOfSamples(header.getNumberOfSamples());
         }
         // Timing records never read calibration tables because they have no analogue channels.
         if (dataSetType == DataType.kDataTypeTiming) {
            set.setNumberOfSamples(header.getNumberOfSamples());
            readCalibrationData     = false;
         }
         if (readCalibrationData)
         {
            // Walks the channel mask from bit 0 upward; a mask of 0b0101 requests tables for
            // channels 0 and 2, and a channel whose table fails is skipped.
            int mask                = set.getChannelsToLog();
            for (int channel        = 0 ; mask != 0 ; channel++) {
               if ((mask & 0x0001) != 0) {
                  ChannelInfo c      = getChannelInformation(recordNumber, channel);
                  if (c != null) {
                     set.addChannelInfo(c);
                  }
               }
               mask >>= 1;
            }
            Zones.logLogger.message("Dataset Channels=" + set.getNumberOfChannels() + "Actual Channels=" + set.getActualNumberOfChannels());
            Zones.logLogger.message("Dataset Actual Channels=" + set.getActualNumberOfChannels());
         }
      }
      return(set);
   }

   /**
    * Pushes the timestamps first, then reads samples for each set mask bit; mask 0b1010 reads
    * channels 1 and 3.
    */
   public void readAnalogDataset(int recordNumber, DataSet dataset, TimeSpan[] timeStamps)
   {
      int channel             = 0;
      Interface.addTimestamps(timeStamps);
      for (int mask           = dataset.getChannelsToLog() ; mask != 0 ; channel++)
      {
         if ((mask & 0x0001) != 0)
         {
            readDatasetSamplesForChannel(recordNumber, dataset, channel);
         }
         mask >>= 1;
      }
   }

   /**
    * Requests one timing record per sample, with start and end both equal to the index, and stores
    * them as raw samples scaled by the device's timing resolution.
    */
   public void readTimingSamples(int recordNumber, DataSet dataSet) throws IOException {
      ArrayList<Interface.TimingRawSample> rawSamples  = new ArrayList<Interface.TimingRawSample>();
      double timingResolutionSml                       = EasySense.LoggerType.getCurrent().getTimingResolution();

      for (int i                                       = 0 ; i < dataSet.getNumberOfSamples() ; i++ )
      {
         Interface.TimingRawSample t                   = readDatasetTimingSample(recordNumber, i, i, timingResolutionSml);
         rawSamples.add(t);
      }
      dataSet.setTimingRawSamples(rawSamples);
   }
   /**
    * A reply not starting with 'S' raises IOException, which ends readTimingSamples and fails the
    * dataset load.
    */
   public Interface.TimingRawSample readDatasetTimingSample(int recordNumber, int startSampleNumber, int endSampleNumber, double timingResolution) throws IOException
   {
      LoggerMessage msg          = new LoggerMessage(LoggerCommand.readTimingRecord, (byte) recordNumber, startSampleNumber, endSampleNumber);
      byte[]        reply        = msg.sendAndWaitForReply();

      if (!LoggerReply.replyS.equals(reply)) {
         throw new IOException("Comms failure");
      }
      // Byte 1 holds the edge count and bytes 2 to 5 a big-endian 32-bit tick count; ticks times
      // resolution gives the time.
      long longTime              = decode32bit(reply, 2);

      double         time        = longTime;
                     time        *= timingResolution;
      int            edges       = decodeByte(reply, 1);
      return(Interface.getInstance().newTimingRawSample(edges, time));
   }

   /**
    * Returns one Calendar per requested sample, or an empty array when the reply is wrong in any
    * way.
    */
   public Calendar[] readSnapshotTimestamp(int recordNumber, int startSampleNumber, int endSampleNumber)
   {
      ArrayList<Calendar> calendars = new ArrayList<Calendar>();

      LoggerMessage msg          = new LoggerMessage(LoggerCommand.readSnapshotTimestamps, (byte) recordNumber, startSampleNumber, endSampleNumber);
      byte[]        reply        = msg.sendAndWaitForReply();

      boolean bReplyOK           = LoggerReply.replyS.equals(reply);

      int numberTimestamps       = endSampleNumber - startSampleNumber + 1;
      // Each timestamp takes 7 bytes after the leading 'S', so one timestamp needs exactly 8 bytes
      // and two need 15.
      if (bReplyOK && reply.length == numberTimestamps * 7 + 1)
      {
         for (int i              = 0 ; i < numberTimestamps ; i++) {
            Calendar c           = Calendar.getInstance();
            int offset           = i * 7 + 1;
            // Fields are BCD; the year byte is offset from 2000 and the month is lowered by one
            // for Calendar's zero-based months, so a stored 0x07 becomes 6.
            c.set(Calendar.YEAR, decodeBcdByte(reply, offset) + 2000) ;
            c.set(Calendar.MONTH, decodeBcdByte(reply, offset + 1) - 1);
            c.set(Calendar.DAY_OF_MONTH, decodeBcdByte(reply, offset + 2));
            c.set(Calendar.HOUR_OF_DAY, decodeBcdByte(reply, offset + 3));
            c.set(Calendar.MINUTE, decodeBcdByte(reply, offset + 4));
            c.set(Calendar.SECOND, decodeBcdByte(reply, offset + 5));
            c.set(Calendar.MILLISECOND, 0);
            calendars.add(c);
         }
      }
      Calendar[] calendarArray            = new Calendar[calendars.size()];

      Log.d("EasySense", calendars.toString());

      return(calendars.toArray(calendarArray));
   }

   /**
    * Converts each snapshot's wall-clock time into an offset from the dataset's log start, so the
    * first snapshot at start time gives 0 ms.
    */
   public TimeSpan[] readDatasetSnaphotTimestamps(int recordNumber, DataSet dataSet)
   {
      ArrayList<TimeSpan> timestamps = new ArrayList<TimeSpan>();
      for (int i = 0 ; i < dataSet.getNumberOfSamples() ; i++)
      {
         Calendar[] c         = readSnapshotTimestamp(recordNumber, i, i);
         // A missing timestamp is skipped rather than padded, which shortens the result below the
         // sample count.
         if (c.length == 1)
         {
            long sampleTime   = c[0].getTimeInMillis();
            long startLogTime = dataSet.getLogStartTime().getTimeInMillis();
            TimeSpan t        = new TimeSpan(TimeSpan.Units.ms, sampleTime - startLogTime);
                     t.optimiseUnits();
            timestamps.add(t);
         }
      }
      TimeSpan[] timeSpanArray = new TimeSpan[timestamps.size()];
      return(timestamps.toArray(timeSpanArray));
   }

   /**
    * Reads a channel in blocks of at most 32 samples; 70 samples give blocks of 32, 32 and 6
    * starting at 0, 32 and 64.
    */
   public void  readDatasetSamplesForChannel(int recordNumber, DataSet dataset, int channel)
   {
      final int kMaxSamplesPerRequest = 32;  // samples requested per message
      int[]       samples             = new int[kMaxSamplesPerRequest];
      int         numberOfSamples     = dataset.getNumberOfSamples();
      for (int sampleNumber           = 0 ; sampleNumber < dataset.getNumberOfSamples() ; )
      {
         int samplesLeft              = numberOfSamples - sampleNumber;
         int blockLength              = samplesLeft;
         if (blockLength > kMaxSamplesPerRequest)
            blockLength               = kMaxSamplesPerRequest;
         // A failed block is not retried here and its samples are not added, but the loop still
         // moves past it.
         boolean bOk                  = readDatasetSamples(channel, recordNumber, sampleNumber, blockLength, samples);
         if (bOk)
         {
            dataset.addSamples(channel, sampleNumber, blockLength, samples);
         }
         sampleNumber                 += blockLength;
      }
   }

   /**
    * Channel selects the command from mCommandForChannel, so it must be 0 to 7; samples must hold
    * at least numberOfSamples entries.
    */
   public boolean readDatasetSamples(int channel, int dataset, int sampleNumber, int numberOfSamples, int[] samples)
   {
      // The end index is inclusive: 32 samples from 32 request indexes 32 to 63.
      LoggerMessage msg       = new LoggerMessage(mCommandForChannel[channel], (byte) dataset, sampleNumber, sampleNumber + numberOfSamples - 1);
      byte[]        reply     = msg.sendAndWaitForReply();

      // The reply must be the leading 'S', two bytes per sample and one trailing byte; 32 samples
      // need 66 bytes, decoded big-endian from offset 1.
      boolean bReplyOk        = LoggerReply.replyS.equals(reply) && (reply.length == numberOfSamples * 2 + 2);

      if (bReplyOk)
      {
         for (int i           = 0 ; i < numberOfSamples ; i++)
         {
            samples[i]        = decode16bit(reply, i * 2 + 1);
         }
      }
      return(bReplyOk);
   }


   /**
    * Sends the property request once and waits once, without the retries of sendAndWaitForReply;
    * the value is byte 1 of the next queued packet, 0 to 255.
    */
   public int readChannelProperty(byte channel, SensorProperty property) throws IOException
   {
      boolean bOk = false;
      LoggerMessage m = new LoggerMessage(LoggerCommand.readSensorProperty, channel, property.getByteValue());
      int  value      = 0;

      mLoggerComms.sendCommand(m);
      byte[] packet   = new byte[0];
      try {
         // An interrupted wait leaves packet as the empty array, so reading byte 1 below then
         // throws.
         packet = mLoggerComms.waitForPacket(null);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
      if (packet != null) {
         value = packet[1] & 0xff;      // lose the sign bit
         bOk   = true;
      }
      if (bOk == false) {
         throw new IOException("Comms failure");
      }
      return(value);
   }

   /**
    * Maps the sensor to its Interface channel number before sending, otherwise the same
    * single-shot exchange as readChannelProperty.
    */
   public int readSensorProperty(byte sensor, SensorProperty property) throws IOException
   {
      boolean bOk = false;
      byte channel    = (byte) Interface.getChannelNumberForSensor(sensor);
      LoggerMessage m = new LoggerMessage(LoggerCommand.readSensorProperty, channel, property.getByteValue());
      int value       = 0;

      mLoggerComms.sendCommand(m);
      byte[] packet = new byte[0];
      try {
         packet = mLoggerComms.waitForPacket(null);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
      if (packet != null) {
         value = packet[1] & 0xff;      // lose the sign bit
         bOk   = true;
      }
      if (bOk == false) {
         throw new IOException("Comms failure");
      }
      return(value);
   }

   public int readSensorCurrentRange(byte sensor) throws IOException {
      byte channel = (byte) Interface.getChannelNumberForSensor(sensor);
      return(readChannelCurrentRange(channel));
   }

   /**
    * The current range is the kSensorCurrentRange property, a byte index into the sensor's ranges.
    */
   public int readChannelCurrentRange(byte channel) throws IOException {
      return(readChannelProperty(channel, SensorProperty.kSensorCurrentRange));
   }

   /**
    * The range text starts at byte 3 and byte 2 holds its length plus 3, so a byte 2 of 8 gives a
    * 5-character string.
    */
   public String readSensorRangeString(byte sensor, byte rangeIndex) throws IOException
   {
      boolean bOk        = false;
      String  s          = null;
      byte channel       = (byte) Interface.getChannelNumberForSensor(sensor);
      LoggerMessage m    = new LoggerMessage(LoggerCommand.readSensorRangeString, channel, rangeIndex);
      byte[] packet      = m.sendAndWaitForReply();

      if (packet != null)
      {
         s = decodeFixedLengthString(packet, 3, packet[2] - 3);
         bOk = true;
      }
      if (bOk == false) {
         throw new IOException("Comms failure");
      }
      return(s);
   }

   public boolean writeSensorRangeIndex(byte sensor, byte rangeIndex) throws IOException
   {
      byte channel = (byte) Interface.getChannelNumberForSensor(sensor);
      return(writeChannelRangeIndex(channel, rangeIndex));
   }

   /**
    * Success only means some reply arrived; its content is not checked.
    */
   public boolean writeChannelRangeIndex(byte channel, byte rangeIndex) throws IOException
   {
      EasySense.rangeMessage("WriteRangeIndex" + " " + channel + ", " + rangeIndex);
      LoggerMessage m = new LoggerMessage(LoggerCommand.setSensorRange, channel, rangeIndex);
      byte[] packet   = m.sendAndWaitForReply();
      return(packet != null);
   }

   /**
    * Expects a reply starting "SV", with the device type code in byte 2 and firmware version in
    * byte 3, both unsigned.
    */
   public boolean updateServerTypeAndFirmwareVersion()
   {
      LoggerMessage m = new LoggerMessage(LoggerCommand.readInterfaceTypeAndFirmwareVersion);
      byte[] packet   = m.sendAndWaitForReply();
      boolean bOk     = LoggerReply.replySV.equals(packet);

      if (bOk)
      {
         mServerType = EasySense.LoggerType.getLoggerType(packet[2] & 0xff);      // lose the sign bit
         // The current type is stored globally and the hardware channel count is updated, so later
         // code sees the new device immediately.
         EasySense.LoggerType.setCurrent(mServerType);
         mServerFirmwareVersion  = packet[3] & 0xff;      // lose the sign bit
         Interface.setNumberOfHardwareChannels(mServerType.getNumberOfChannels());
         bOk = true;
      }
      return(bOk);
   }

   public boolean isLoggerFastCapable() {
      return(mServerType.isFastLogCapable());
   }

   /**
    * Packs an interval into a 12-bit value with a unit code in the top nibble: 500 µs stays 500,
    * 250000 µs becomes 250 | 0x1000 = 0x10FA, and 5000000 µs becomes 5 | 0x2000.
    */
   private long encodeIntervalAsMicroSecondsForLogger(long microSeconds) {
      int encoded;
      if (microSeconds < 1000) {
         encoded = (int) microSeconds;
      }
      else if (microSeconds < 1000000) {
         encoded           = (int) (microSeconds / 1000);
         encoded           |= encodeMilliSeconds;
      }
      else {
         encoded           = (int) (microSeconds / (1000000));
         encoded           |= encodeSeconds;
      }
      return(encoded);
   }

   /**
    * Reverses the packing: 0x10FA has unit code 0x1000 and value 250, giving 250000 µs; an unknown
    * unit code leaves the 12-bit value as microseconds.
    */
   private long decodeIntervalToMicroSeconds(int encoded) {
      int encoding         = encoded & 0xF000;
      int microSeconds  = encoded & 0x0FFF;
      if (encoding != encodeMicroSeconds) {
         if (encoding == encodeMilliSeconds){
            microSeconds *= 1000;
         }
         else if (encoding == encodeSeconds){
            microSeconds *= 1000000;
         }
      }
      return(microSeconds);
   }

   /**
    * Starts timing capture with fixed option bytes and reports only whether any reply came back.
    */
   public boolean startServerTiming()
   {
      byte byteHighInterval     = 4;
      byte byteLowInterval      = 0;
      byte byteTimingFlags      = byteTwo;
      LoggerMessage m           = new LoggerMessage(LoggerCommand.startTiming, byteTimingFlags, byteHighInterval,
              byteLowInterval);
      byte[] reply = m.sendAndWaitForReply();
      return(reply != null);
   }

   /**
    * Builds a channel bit mask from Interface, with bit i set when channel i has a sensor and is
    * on; channels 0 and 2 on give 0b101 = 5.
    */
   public boolean startServerStreamingWithIntervalAsMicroSeconds(long interval)
   {
      int channelsToLog       = 0x0000;
      int mask                = 0x0001;
      for (int i              = 0; i < Interface.getNumberOfChannels(); i++) {
         ChannelInfo ci       = Interface.getChannel(i);
         if (ci.isNoSensor() == false) {
            if (ci.isOn()) {
               channelsToLog |= mask;
            }
         }
         mask                 *= 2;
      }
      // Only the low eight bits are sent, so only the first eight channels can be streamed.
      byte byteChannelsToLog  =  (byte) (channelsToLog & 0x00FF);
      long encodedInterval    = encodeIntervalAsMicroSecondsForLogger(interval);
      // The packed interval goes out big-endian: 0x10FA becomes high byte 0x10, low byte 0xFA.
      byte byteHighInterval   = (byte) ((encodedInterval >> 8) & 0xFF);
      byte byteLowInterval    = (byte) (encodedInterval & 0xFF);
      LoggerMessage m         = new LoggerMessage(LoggerCommand.startStreaming, byteChannelsToLog, byteHighInterval,
                                byteLowInterval);
      byte[] reply            = m.sendAndWaitForReply();
      return(reply != null);
   }


   /** Converts an integer to BCD
    *
    */
   int convertToBcd(int number) {
      // Works for 0 to 99: 45 gives 4 * 16 + 5 = 69, which is 0x45.
      return ((number / 10) * 16) + (number % 10);
   }

/** Converts a BCD value to an integer
    * @param bcd integer in BCD format, with the value from 0 - 99
    */
   int convertFromBcd(int bcd) {
      // 0x45 gives 4 * 10 + 5 = 45.
      return ((bcd & 0xF0) / 16) * 10 + (bcd & 0x0F);
   }


   /**
    * Builds the 23-byte logging regime for a fast log: BCD start time, trigger settings, packed
    * interval, channel mask, sample count and a trailing checksum byte.
    */
   byte[] makeDataHeader() {
      byte[] header = new byte[23];
      for (int i = 0;i < header.length;i++) {
         header[i] = 0;
      }
      Calendar now = Calendar.getInstance();
      // The start time is written as six BCD bytes from the current local time, two-digit year
      // first.
      header[0] = (byte) convertToBcd(now.get(Calendar.YEAR) % 100);
      header[1] = (byte) convertToBcd(now.get(Calendar.MONTH) + 1);
      header[2] = (byte) convertToBcd(now.get(Calendar.DAY_OF_MONTH));
      header[3] = (byte) convertToBcd(now.get(Calendar.HOUR_OF_DAY));
      header[4] = (byte) convertToBcd(now.get(Calendar.MINUTE));
      header[5] = (byte) convertToBcd(now.get(Calendar.SECOND));

      header[6] = 0;
      TriggerCondition condition = Interface.getTriggerCondition();
      int triggerChannel = Interface.getTriggerChannel();
      float triggerValue = Interface.getTriggerLevel();
      // Trigger bytes are filled only when both a trigger source and a condition are set;
      // otherwise bytes 6 to 8 stay zero.
      if ((Interface.getTriggerSourceType() != TriggerSourceType.triggerNone) && (condition != TriggerCondition.none)) {
         header[6] |= TriggerSourceType.triggerAnalogue.getValue();
         // Byte 6 combines source value, condition bits and channel modulo 8; rises-above on
         // channel 2 gives 0x00 | 0x50 | 2 = 0x52.
         header[6] |= condition.getValueHeader6();
         header[6] |= triggerChannel % 8;
         long triggerAdc = Interface.getChannelRawAdcValueForAnalogueValue(triggerChannel, triggerValue);
         // The trigger level is converted to a raw ADC value and stored big-endian: an ADC value
         // of 1000 becomes 3 and 232.
         header[7] = (byte) ((triggerAdc / 256) & 0xFF);
         header[8] = (byte) ((triggerAdc % 256) & 0xFF);
         float calibrated = Interface.getChannel(triggerChannel).calibrateAdcValue(triggerAdc);
         EasySense.triggerMessage(String.format("Trigger bytes are %x %x, calibrated is %f", header[7], header[8], calibrated));
      }
      header[9] = 5;
      header[10] = 0;
      header[11] = 0;
      header[12] = 0;
      header[13] = 0;
      header[14] = 0;

      // The interval is packed with encodeIntervalAsMicroSecondsForLogger and stored big-endian in
      // bytes 15 and 16.
      long intervalAsMicroseconds = Interface.getLogInterval().getUs();
      intervalAsMicroseconds = encodeIntervalAsMicroSecondsForLogger(intervalAsMicroseconds);
      header[15] = (byte) ((intervalAsMicroseconds / 256));
      header[16] = (byte) ((intervalAsMicroseconds % 256));
      header[17] = 0;
      header[18] = 0;

      // Bit 0 of this mask is the first live channel, not channel 0; with the first live channel 0
      // and channels 0 and 1 on, the mask is 3.
      int channelsToLog = 0x0000;
      int mask          = 0x0001;
      for (int channel  = Interface.getFirstLiveChannel(); channel < Interface.getNumberOfChannels(); channel++) {
         if (Interface.isChannelOn(channel)) {
            channelsToLog |= mask;
         }
         mask *= 2;
      }
      header[19] = (byte) channelsToLog;

      Zones.logLogger.message("Fast Mask = " + channelsToLog);

      // Samples cover both ends of the duration: 10 s at 100 ms gives 101 samples, stored as 0 and
      // 101.
      long samples = (Interface.getLogDuration().getUs() / Interface.getLogInterval().getUs()) + 1;
      header[20] = (byte) (samples / 256);
      header[21] = (byte) (samples % 256);
      header[22] = 0;
      // Byte 22 is the sum of bytes 0 to 21 kept to eight bits by the byte arithmetic.
      for (int i = 0; i < 22; i++) {
         header[22] += header[i];
      }
      return(header);
   }

   /**
    * Two-step handshake: the command must be answered with "SWDN" before the header is sent, and
    * the header must be answered with "SACK"; returns true only when both succeed.
    */
   public boolean sendRemoteLogHeaderToServer()
   {
      boolean bCommandOK                           = false;
      LoggerMessage m                              = new LoggerMessage(LoggerCommand.writeLoggingRegimeAndLog, byteZero, byteZero);
      // The queue is emptied first because a streaming session may have left reading packets that
      // would be taken as the reply.
      mLoggerComms.clearQueue();
      byte[] reply                                 = m.sendAndWaitForReply();
      bCommandOK                                           = LoggerReply.replySWDN.equals(reply);

      boolean bReplyOK                             = false;
      if (bCommandOK)
      {
         byte[] header                             = makeDataHeader();
         LoggerMessage headerMsg                   = new LoggerMessage(header);
         byte[] headerReply                        = headerMsg.sendAndWaitForReply();
         bReplyOK                                  = LoggerReply.replySACK.equals(headerReply);
      }
      else
      {
         Zones.logLogger.message("Sorry, didnt send header");
      }
      return(bReplyOK);
   }

   /**
    * Sends the reset without waiting, so any reply stays in the queue; callers clear the queue
    * afterwards, and the result is always true.
    */
   public boolean resetLogger() {
      boolean         bOk         = true;
      LoggerMessage   m           = new LoggerMessage(LoggerCommand.resetUnit, byteThree, byteZero);
      m.send(m);
      return(bOk);
}

   /**
    * Owns the device socket and a reader thread that turns the byte stream into whole packets on a
    * bounded queue, which all request and session code reads from.
    */
   public class LoggerCommunicationAsController implements Runnable {

      /**
       * Holds up to 100 received packets; the reader thread blocks on put when it is full until a
       * consumer takes one.
       */
      protected BlockingQueue<byte[]> mRxPacketQ = null;
      protected EasyDataServer mServerComms = null;
      protected Thread mServerThread = null;
      BufferedInputStream mInputStream = null;
      BufferedOutputStream mOutputStream = null;
      Thread mRunner = null;
      byte[] mRxBuffer = null;
      byte[] msgLength = new byte[8];
      ByteBuffer lengthBuffer = ByteBuffer.wrap(msgLength);
      /**
       * Counts packets taken from the queue by getRxPacket.
       */
      int rxCount = 0;
      private Socket mLoggerSocket;

      /**
       * A failed connect leaves the socket null, which isConnected reports; the queue is still
       * created so clearQueue stays usable.
       */
      public LoggerCommunicationAsController(String ipAddress, int port) {
         boolean bOk = true;
         try {
            mLoggerSocket = new Socket(ipAddress, port);
            // The 500 ms read timeout makes the reader loop wake regularly to check for
            // interruption, because interrupting a thread does not unblock a socket read.
            mLoggerSocket.setSoTimeout(500);
            mLoggerSocket.setTcpNoDelay(true);      // true for short packets, so that the packet is sent immediately

         } catch (UnknownHostException e) {
            bOk = false;
         } catch (IOException e) {
            bOk = false;
         }
         mRxPacketQ = new ArrayBlockingQueue<byte[]>(100);
         mRxBuffer = new byte[1000];

         if (bOk) {
            try {
               mInputStream = new BufferedInputStream(mLoggerSocket.getInputStream());
               mOutputStream = new BufferedOutputStream(mLoggerSocket.getOutputStream());
               // The data server that forwards readings to other clients runs on its own thread
               // started with the connection.
               mServerComms = new EasyDataServer();
               mServerThread = new Thread(mServerComms);
               mServerThread.start();
            } catch (SocketTimeoutException s) {
               s.printStackTrace();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      /**
       * Starts the reader thread only when a socket exists; a Thread can be started once, so this
       * is called once per instance.
       */
      public void startCommunication() {
         if (mLoggerSocket != null) {
            if (mRunner == null) {
               mRunner = new Thread(this);
            }
            mRunner.start();
         }
      }

      /**
       * True whenever the socket object was created, even if it has since been closed.
       */
      public boolean isConnected() {
         return(mLoggerSocket != null);
      }

      /**
       * Only requests interruption; the reader loop sees it at its next timeout and then closes
       * the streams and socket itself.
       */
      public void stopCommunication() {
         if (mRunner != null) {
            mRunner.interrupt();
         }
         mRunner = null;
      }

      /**
       * Closing the socket as well makes a read in progress fail at once instead of waiting for
       * the timeout.
       */
      public void disconnect() {
         stopCommunication();
         if (mLoggerSocket != null) {
            try {
               mLoggerSocket.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      /**
       * Closes both streams and then the socket; the socket must be non-null here.
       */
      public void closeStreams() throws Exception {
         if (mInputStream != null) {
            mInputStream.close();
         }
            //Close the local output stream
         if (mOutputStream != null) {
            mOutputStream.close();
         }
         mInputStream = null;
         mOutputStream = null;
         mLoggerSocket.close();
      }

      /**
       * Writes the whole frame and flushes so the short command leaves immediately.
       */
      public void writePacket(LoggerMessage m) throws IOException {
         if (mOutputStream == null) {
            Zones.logError.message("null output stream");
         }
         m.logDetails();
         mOutputStream.write(m.getBytes());
         mOutputStream.flush();
      }

      /**
       * Waits at most 5 seconds, returning null on timeout; request methods treat null as a
       * missing reply and may retry.
       */
      byte[] getRxPacket() throws InterruptedException {
         byte[] packet = null;

         packet = mRxPacketQ.poll(5, TimeUnit.SECONDS);
         if (packet != null) {
            rxCount++;
         }
         return (packet);
      }

      /**
       * With a non-null prefix, a packet whose first bytes differ is replaced by null; every
       * caller here passes null and takes the next packet as is.
       */
      byte[] waitForPacket(byte[] packetStart) throws IOException, InterruptedException {
         byte[] packet;
         packet = getRxPacket();
         if (packetStart != null) {
            if (packet != null) {
               for (int i = 0; i < packetStart.length; i++) {
                  if (packet[i] != packetStart[i]) {
                     packet = null;
                  }
               }
            }
         }
         return (packet);
      }


      /**
       * Returns false without writing when the output stream was never opened.
       */
      public boolean sendCommand(LoggerMessage m) throws IOException {
         boolean bOk = mOutputStream != null;
         if (bOk) {
            m.logDetails();
            mOutputStream.write(m.getBytes());
            mOutputStream.flush();
         }
         return (bOk);
      }

      /**
       * The 8-byte length header is little-endian: bytes 16, 0, 0, 0, 0, 0, 0, 0 give 16.
       */
      public long getDataLength(byte[] packet) {
         long result = 0;
         for (int i = 0; i < 8; i++) {
            long value = packet[7 - i] & 0xFF;
            result *= 256;
            result += value;
         }
         return (result);
      }


      public void clearQueue() {
         mRxPacketQ.clear();
      }


      /**
       * Reads an 8-byte length header then exactly that many payload bytes, queueing each complete
       * packet, until interrupted; the streams and socket are then closed.
       */
      public void run() {
         byte[] msgLength = new byte[8];
         int packetCount = 0;
         boolean bInterrupted = false;

         while (!Thread.currentThread().isInterrupted() && !bInterrupted) {
            try {
               // The first read's count is passed with the buffer to LoggerCommunication.readRest,
               // whose result must equal 8 for a valid header.
               int headerLength = LoggerCommunication.readRest(mInputStream, msgLength, mInputStream.read(msgLength, 0, msgLength.length));
               if (headerLength == 8) {  // header bytes read as expected
                  long dataLength = (int) getDataLength(msgLength);
                  // Lengths over 10000 are logged as trace information but the read still goes
                  // ahead with that length.
                  if (dataLength > 10000) {
                     // bad header
                     StringBuilder b = new StringBuilder();
                     b.append("Strange header!");
                     for (int i = 0; i < headerLength; i++) {
                        b.append(msgLength[i]).append(" ");
                     }
                     ActivityUncaughtExceptionHandler.setTraceInformation(b.toString());
                  }
                  byte[] dataPacket = new byte[(int) dataLength];
                  long dataRead = LoggerCommunication.readRest(mInputStream, dataPacket, mInputStream.read(dataPacket, 0, dataPacket.length));
                  // A short body is dropped and logged, and the loop carries on with the next
                  // header.
                  if (dataRead == dataLength) {  // reading a data packet expected length
                     mRxPacketQ.put(dataPacket);
                     packetCount++;
                     LoggerReply.logReply(dataPacket);
                  } else {
                     // currently we ignore this so we carry on running
                     Zones.logError.message("Exception on packet length");
                  }
               }
               else if (headerLength == -1) {
                  Logger l = Loggers.getConnectedLogger();
                  if (l != null) {
                     l.stopLogging();
                     l.disconnect();
                  }
                  Zones.logError.message("WiFi connection closed");
               }
            } catch (IOException e)  {
            }
            catch (InterruptedException e) {
               // Socket timeouts arrive as IOException and are ignored so the loop keeps polling;
               // only an interrupted queue put ends it through this flag.
               bInterrupted = true;
            }

         }
         // Cleanup runs on the reader thread after the loop, so the socket closes no matter
         // whether the loop ended by interruption or a closed stream.
         try {

            //Close the local input stream
            if (mInputStream != null) {
               mInputStream.close();
            }
               //Close the local output stream
            if (mOutputStream != null) {
               mOutputStream.close();
            }
            mInputStream = null;
            mOutputStream = null;
            mLoggerSocket.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Index i holds the command that reads samples for channel i, so channels 0 to 7 map to CA to
    * CH.
    */
   LoggerCommand mCommandForChannel[] = {LoggerCommand.readChannel1Samples, LoggerCommand.readChannel2Samples, LoggerCommand.readChannel3Samples, LoggerCommand.readChannel4Samples, LoggerCommand.readChannel5Samples, LoggerCommand.readChannel6Samples, LoggerCommand.readChannel7Samples, LoggerCommand.readChannel8Samples};


   /**
    * Consumes streamed 16-byte reading packets, turning each kept one into a calibrated sample per
    * live channel and refreshing the display and value boxes at derived packet rates.
    */
   class LoggerProcessSamples implements Runnable {

      int mSampleEveryN = 1;
      int mSamplesPerScreenUpdate = 1;
      int mSamplesPerSensorUpdate = 1;
      /**
       * The device's streaming interval; it may be shorter than the log interval, in which case
       * only every Nth packet becomes a sample.
       */
      long mServerIntervalMicroseconds = 500000;
      /**
       * In EasyLog mode, the streaming interval is switched to this 480 ms value once the log
       * interval reaches it.
       */
      long mServerMaxIntervalEasyLogMicroseconds = 480000;

      LoggerProcessSamples(long serverIntervalMicroseconds) {
         mSampleEveryN = 1;
         mSamplesPerScreenUpdate = 1;
         mServerIntervalMicroseconds = serverIntervalMicroseconds;
      }

      /**
       * Derives packet counts from the log interval: at 20 ms, screen updates every 100000 / 20000
       * = 5 samples and value boxes every 25 packets.
       */
      protected void calculateSampleRates() {
         if (EasySense.inTestMode()) {
            // Test mode keeps only value-box updates; the zero divisors are never used because
            // sampleDue is always false in test mode.
            mSampleEveryN = 0;
            mSamplesPerSensorUpdate = 1;
            mSamplesPerScreenUpdate = 0;
         }
         else {
            long logIntervalUs = Interface.getLogInterval().getUs();
            TS t = new TS(TimeSpan.Units.ms, 100);
            // Intervals longer than 100 ms give 0 here, raised to 1 so every sample redraws.
            mSamplesPerScreenUpdate = (int) (t.getUs() / logIntervalUs);
            if (mSamplesPerScreenUpdate == 0) {
               mSamplesPerScreenUpdate = 1;
            }
            TS s = new TS(TimeSpan.Units.ms, 500);
            mSamplesPerSensorUpdate = (int) (s.getUs() / logIntervalUs);
            if (mSamplesPerSensorUpdate == 0) {
               mSamplesPerSensorUpdate = 1;
            }
            // With a 2 s log interval and the 500 ms streaming cap, every 4th packet is kept; a
            // ratio below one is raised to 1.
            mSampleEveryN = (int) (logIntervalUs / mServerIntervalMicroseconds);
            mSampleEveryN = Math.max(mSampleEveryN, 1);
         }
      }

      /**
       * Restarting the stream needs a reset and a short pause before the new streaming command.
       */
      protected void setLoggerSampleRate(long sampleRateInMicroseconds) {
         resetLogger();
         SystemClock.sleep(70);
         startServerStreamingWithIntervalAsMicroSeconds(sampleRateInMicroseconds);
         mServerIntervalMicroseconds = sampleRateInMicroseconds;
      }


      public int calculateSamplesToTake() {
         return ((int) Interface.getNumberOfSamples());
      }

      /**
       * In overlay mode with existing data, logging stops once the samples span the elapsed time:
       * at 1 s intervals over 10 s, sample 11 is allowed because 9 s is under 10 s, and then 10 s
       * is not.
       */
      public boolean overlayDurationOk(int samples) {
         boolean bOK = true;
         long elapsedUs = Interface.getElapsedInMicroseconds();
         if (EasySense.isOverlayOn()) {
            if (elapsedUs > 0) {
               long logIntervalUs = Interface.getLogInterval().getUs();
               if ((samples - 1) * logIntervalUs < elapsedUs) {
                  bOK = true;
               } else {
                  bOK = false;
               }
            }
         }
         return (bOK);
      }

      /**
       * Runs until interrupted, the planned sample count is reached or the overlay span is filled,
       * then hands over to stoppedLogging.
       */
      public void run() {
         short sampleCount = 0;
         long sampleMax = calculateSamplesToTake();
         int[] onChannels = Interface.getListOfLiveOnChannels();
         int numberOfOnChannels = onChannels.length;
         calculateSampleRates();
         long packetCount = 0;
         boolean bExit = false;

         PerformanceMonitor.startLog();

         while (!Thread.interrupted() && (sampleCount < sampleMax) && (!bExit) && overlayDurationOk(sampleCount)) {
            byte[] packet = null;
            try {
               packet = mLoggerComms.waitForPacket(null);
               packetCount++;

            } catch (IOException e) {
               e.printStackTrace();
            } catch (InterruptedException e) {
               bExit = true;
            }
            if (packet != null) {
               // Only 16-byte packets are readings; other replies in the queue are ignored.
               if (packet.length == 16) {
                  boolean boxUpdateDue = false;
                  boolean sampleDue = false;
                  if ((packetCount % mSamplesPerSensorUpdate) == 0) {
                     boxUpdateDue = true;
                  }
                  if (EasySense.inTestMode()) {
                     sampleDue = false;
                  }
                  else {
                     // The first packet is always kept so the graph starts at time zero even when
                     // only every Nth packet is used.
                     if ((packetCount == 1) || (packetCount % mSampleEveryN) == 0 || (mSampleEveryN == 1)) {
                        sampleDue = true;
                     }
                  }
                  if (sampleDue || boxUpdateDue) {
                     if (sampleDue) {
                        // Timestamps are sample index times the log interval, not arrival time, so
                        // kept samples are evenly spaced.
                        Interface.addTimestamp(new TimeSpan(TimeSpan.Units.us, sampleCount * Interface.getLogInterval().getUs()));
                     }
                     float[] samples = new float[numberOfOnChannels];
                     for (int i = 0; i < numberOfOnChannels; i++) {
                        int channel = onChannels[i];
                        ChannelInfo ci = Interface.getChannel(channel);
                        // Each live channel's reading is a big-endian 16-bit value at twice its
                        // offset from the first live channel.
                        long reading = decode16bit(packet, (channel - Interface.getFirstLiveChannel()) * 2);
                        float value = ci.calibrateAdcValue(reading);
                        samples[i] = value;
                        if (sampleDue) {
                           ci.addDataSample(value,xAxisScale.isTimestamp());
                        }
                        if (boxUpdateDue) {
                           Interface.setLatestValue(channel, value);
                        }
                     }
                     if (sampleDue) {
                        PerformanceMonitor.sample();
                        EasyDataServer.newSamples(sampleCount);
                        if (boxUpdateDue) {
                           EasyDataServer.newValues(samples);
                        }
                        sampleCount++;
                        if ((mSamplesPerScreenUpdate == 0) || ((sampleCount % mSamplesPerScreenUpdate) == 0)) {
                           Interface.drawNewSamples();
                        }
                        // Every ten screen updates, the selection moves to five samples before the
                        // newest and the view is repositioned; with 5 samples per update this
                        // happens every 50 samples.
                        if ((sampleCount % (mSamplesPerScreenUpdate * 10)) == 0) {
                           int point = sampleCount - 5;
                           if (point < 0) {
                              point = 0;
                           }
                           Interface.setSelectedPoint(point);
                           Interface.reposition();
                        }
                     }
                  }
               }
            }
            // In EasyLog mode, reaching 1001 samples halves the stored data, resumes counting from
            // the compressed length and recomputes rates for the doubled interval.
            if (sampleCount == 1001) {
               if (Interface.getProgramMode() == EasySense.ProgramMode.kEasylogMode) {
                  Interface.compress(2);
                  EasyDataServer.easylogRatioChange(2);
                  sampleCount = (short) Interface.getMaxActualNumberOfSamples();
                  calculateSampleRates();
                  if (Interface.getIntervalInMicroSeconds() == mServerMaxIntervalEasyLogMicroseconds) {   // EasyLog interval is 480 ms
                     setLoggerSampleRate(mServerMaxIntervalEasyLogMicroseconds);
                     calculateSampleRates();
                  }
               }
            }
         }
         Zones.logLogger.message("LoggerProcessSamples stopping after " + sampleCount);
         PerformanceMonitor.stopLog();
         for(int i = 0; i <  Interface.getNumberOfChannels(); i++){
            int j = Interface.getChannel(i).getNoOfSamples();
            Zones.logLogger.message("Channel" + Integer.toString(i) + "Samples" + Integer.toString(j));
         }
         stoppedLogging();
         Zones.logLogger.message("LogComplete");
      }

   }

   /**
    * Streams readings every 20 ms for live value boxes and records a sample only when the user has
    * requested a snapshot, timestamped by wall clock since log start.
    */
   class LoggerProcessSnapshot implements Runnable {

      int mSamplesPerSensorUpdate = 1;
      boolean mSnapshotDue = false;
      long mServerIntervalMicroseconds;
      LoggerProcessSnapshot(long serverIntervalMicroseconds) {
         mServerIntervalMicroseconds = serverIntervalMicroseconds;
         // At the 20 ms streaming interval, value boxes update every 500000 / 20000 = 25 packets.
         calculateSampleRates(serverIntervalMicroseconds);
      }

      protected void calculateSampleRates(long logIntervalUs) {
         TS s = new TS(TimeSpan.Units.ms, 500);
         mSamplesPerSensorUpdate = (int) (s.getUs() / logIntervalUs);
         if (mSamplesPerSensorUpdate == 0) {
            mSamplesPerSensorUpdate = 1;
         }
      }

      // in overlay mode, stop once the existing number of samples is reached
      protected boolean overlayDurationOk(int sampleCount) {
         boolean bOK = true;
         if (EasySense.isOverlayOn()) {
            if (Interface.getMaxActualNumberOfSamples() > 0) {
               if (sampleCount < (int) Interface.getNumberOfSamples()) {
                  bOK = true;
               } else {
                  bOK = false;
               }
            }
         }
         return (bOK);
      }

      /**
       * Runs until interrupted or, in overlay mode, until the existing sample count is reached;
       * snapshots are not bounded otherwise.
       */
      public void run() {
         short sampleCount = 0;

         int[] onChannels = Interface.getListOfLiveOnChannels();
         int numberOfOnChannels = onChannels.length;
         long packetCount = 0;
         boolean bExit = false;
         boolean isOverlay = EasySense.isOverlayOn();

         // A request left over from before this session would otherwise be taken at the first
         // packet.
         EasySense.Snapshot.resetRequest();
         while (!Thread.interrupted() && (!bExit) && overlayDurationOk(sampleCount)) {
            byte[] packet = null;
            try {
               packet = mLoggerComms.waitForPacket(null);
               packetCount++;

            } catch (IOException e) {
               e.printStackTrace();
            } catch (InterruptedException e) {
               bExit = true;
            }
            // The request flag is read even when no packet arrived, but a sample is taken only
            // with a valid reading packet.
            mSnapshotDue = EasySense.Snapshot.isRequested();
            TimeSpan t = null;
            if (packet != null) {
               if (packet.length == 16) {
                  boolean boxUpdateDue = false;
                  if ((packetCount % mSamplesPerSensorUpdate) == 0) {
                     boxUpdateDue = true;
                  }
                  if (mSnapshotDue || boxUpdateDue) {
                     if (mSnapshotDue) {
                        Calendar startLogTime = Interface.getStartLogCalendar();
                        // The log duration is stretched to each new snapshot time so the graph
                        // axis covers all snapshots.
                        t = (TimeSpan.getNowTimeSpanSinceCalendar(startLogTime));
                        Interface.addTimestamp(t);
                        Interface.setLogDuration(new TS(TimeSpan.Units.us, t.getUs()));
                     }
                     float[] samples = new float[numberOfOnChannels];
                     for (int i = 0; i < numberOfOnChannels; i++) {
                        int channel = onChannels[i];
                        ChannelInfo ci = Interface.getChannel(channel);
                        long reading = decode16bit(packet, (channel - Interface.getFirstLiveChannel()) * 2);
                        float value = ci.calibrateAdcValue(reading);
                        samples[i] = value;
                        if (mSnapshotDue) {
                           ci.addDataSample(value,xAxisScale.isTimestamp());
                        }
                        if (boxUpdateDue) {
                           Interface.setLatestValue(channel, value);
                        }
                     }
                     if (boxUpdateDue) {
                        EasyDataServer.newValues(samples);
                     }
                     if (mSnapshotDue) {
                        mSnapshotDue = false;
                        EasySense.Snapshot.resetRequest();
                        EasyDataServer.newSnapshot(sampleCount, t, samples);
                        sampleCount++;
                        Interface.drawNewSamples();
                        // Outside overlay mode the snapshot sample count setting is switched on
                        // for the session and switched off when it ends.
                        if (!isOverlay) {
                           Interface.setNumberOfSnapshotSamples(true);
                        }
                        Interface.redraw();
                     }
                  }
               }
            }
         }

         Zones.logLogger.message("LoggerProcessSnapshot stopping after " + sampleCount);
         if (!isOverlay) {
            Interface.setNumberOfSnapshotSamples(false);
         }
         PerformanceMonitor.stopLog();
         stoppedLogging();
      }
   }

   /**
    * Receives 5-byte timing packets pushed by the device and adds their edges to Timing, while a
    * handler callback refreshes the display every 300 ms.
    */
   class LoggerProcessTiming implements Runnable
   {
      boolean mExit           = false;

      int mScreenUpdateIntervalMs = 300;

      @Override
      public void run() {
         // The first refresh is posted before the loop; it keeps reposting itself until mExit is
         // set at the end of run.
         EasySense.getHandler().postDelayed(updateUserInterface, mScreenUpdateIntervalMs);
         short sampleCount = 0;
         double timingResolutionSml         = EasySense.LoggerType.getCurrent().getTimingResolution();

         while (!Thread.interrupted() && !mExit) {
            byte[] packet = null;
            try {
               packet = mLoggerComms.waitForPacket(null);
            } catch (IOException e) {
            } catch (InterruptedException e) {
               mExit = true;
            }
            // Byte 0 is a BCD edge count and bytes 1 to 4 a big-endian tick count scaled by the
            // device's timing resolution.
            if (packet != null && packet.length == 5) {
               int edges                  = decodeBcdByte(packet, 0);
               long longTime              = decode32bit(packet, 1);
               double         time        = longTime;
                              time        *= timingResolutionSml;
               Timing.addEdges(edges, time, true);
               EasyDataServer.newTimingSample(edges, time);
            }
         }
         mExit = true;
         Zones.logLogger.message("LoggerProcessTiming stopping after " + sampleCount);
         PerformanceMonitor.stopLog();
         stoppedLogging();
      }

      /**
       * Runs on the handler's thread, so display updates do not wait on the packet loop.
       */
      private Runnable updateUserInterface = new Runnable()
      {
         public void run()
         {
            Timing.updateInterfaceChannelRangesFromMap(xAxisScale.isTimestamp());
            Interface.redraw();
            if (!mExit)
               EasySense.getHandler().postDelayed(updateUserInterface, mScreenUpdateIntervalMs);
         }
      };
   }

   /**
    * Waits for the device to finish an on-board fast log, then downloads the newest record as a
    * continuous dataset and publishes it.
    */
   class LoggerProcessFastLog implements Runnable {
      public void run() {
         long sampleCount = 0;
         long sampleMax = Interface.getNumberOfSamples();
         DataSet d = null;
         boolean bInterrupted = false;
         EasyDataServer.setBusyState("Fast Log", "In progress", true);

         updateListener("Logging data", false);
         // Only a "SACK" reply or an interrupt ends this wait; sampleCount stays zero, so the loop
         // runs at all only when sampleMax is positive.
         while ((sampleCount < sampleMax) && !bInterrupted) {
            byte[] packet = null;
            try {
               packet = mLoggerComms.waitForPacket(null);
            } catch (IOException e) {
               e.printStackTrace();
            } catch (InterruptedException e) {
               bInterrupted = true;
            }
            if (LoggerReply.replySACK.equals(packet)){
               break;
            }
         }
         // The trigger time is set when the wait ends, before the download starts.
         Interface.setTriggerTimeNow();
         if (!bInterrupted) {
            updateListener("Retrieving data", false);
            try {
               int numberOfRecords = readNumberOfRecords();
               if (numberOfRecords > 0) {
                  // The record just logged is the last one, index count minus one, and its header
                  // is read with calibration tables.
                  d = readDatasetHeader(numberOfRecords - 1, true);
                  if (d != null) {
                     readAnalogDataset(numberOfRecords - 1, d, d.getDatasetContinuousTimestamps());
                     d.setTimestamps(d.getDatasetContinuousTimestamps());
                  }
               }
               Zones.logLogger.message("Number of records" + Integer.toString(numberOfRecords));
            }
            catch (IOException e) {
               e.printStackTrace();
            }
            // Only a downloaded dataset is copied, saved and announced to data-server clients; the
            // busy state and progress are cleared either way.
            if (d != null) {
               d.copyToInterface(true);
               SslFile ssl = new SslFile();
               ssl.save();
               EasyDataServer.newMode();
               EasyDataServer.newGraphNotification();
               EasyDataServer.allDataSent();
            }
         }
         EasyDataServer.setBusyState("", "", false);
         updateListener("", true);
         stoppedLogging();
         xAxisScale.prepareForProgramMode(Interface.getProgramMode());
         Interface.redraw();

         Zones.logLogger.message("LogComplete");
      }
   }

   /**
    * A finished log hides the progress display; otherwise the text is shown under the "Fast Log"
    * heading.
    */
   public void updateListener(String s, boolean logComplete) {
      if (logComplete) {
         Interface.updateProgress(null, null);
         Interface.hideProgress();
      }
      else {
         Interface.updateProgress("Fast Log", s, true);
      }
   }


   // Process a logging session in a separate thread. Return immediately

   private Thread mSampleProcessor = null;

   /**
    * Picks a capture method by program mode and interval, starts the device, then starts one
    * processor thread and returns at once; the listener argument is not used here.
    */
   public void startLogging(final PropertyChangeListener listener, boolean appendData) {
      if (!appendData) {
         Interface.preLogHousekeeping();
      }
      if (EasySense.getStatus() == EasySense.ConnectionStatus.sConnectedAsController) {
         EasyDataServer.startExperiment();
      }
      long intervalUs = Interface.getLogInterval().getUs();
      if (EasySense.inTestMode()) {
         // Test mode always streams at 500 ms regardless of the configured interval.
         intervalUs = 500 * 1000;
      }
      mIsStreaming = false;
      if (Interface.getProgramMode().equals(EasySense.ProgramMode.kSnapshotMode)) {
         if (!EasySense.isOverlayOn()) {
            Interface.setNumberOfSnapshotSamples(true);
         }
         // Snapshot mode streams at a fixed 20 ms so a requested snapshot uses a recent reading.
         intervalUs = 20000;
         startServerStreamingWithIntervalAsMicroSeconds(intervalUs);
         mIsStreaming = true;
         mSampleProcessor = new Thread(new LoggerProcessSnapshot(intervalUs));
      }
      else if (Interface.getProgramMode().equals(EasySense.ProgramMode.kTimingMode)) {
         startServerTiming();
         mSampleProcessor = new Thread(new LoggerProcessTiming());
      }
      else if (intervalUs >= LogDurations.SamplingRates.getFastThreasholdInMicroseconds()) {  // slow logging is streamed
         if (intervalUs > 500*1000) {
            intervalUs =  500*1000;
         }
         startServerStreamingWithIntervalAsMicroSeconds(intervalUs);
         mIsStreaming = true;
         mSampleProcessor = new Thread(new LoggerProcessSamples(intervalUs));
      }
      else {
         // Shorter intervals are logged on the device itself and downloaded when done; the
         // handshake result is not checked before the wait starts.
         sendRemoteLogHeaderToServer();
                                  Zones.logLogger.message("Fast log in progress");
         mSampleProcessor = new Thread(new LoggerProcessFastLog());
      }
      EasySense.setRecordStatus(EasySense.RecordingStatus.rRecording);
      mIsLogging = true;
      mSampleProcessor.start();
   }

   /**
    * Only interrupts the processor, which then runs its own end of session through stoppedLogging.
    */
   public void abortLogging(){
      if (mSampleProcessor != null) {
         mSampleProcessor.interrupt();
      }
   }

   /**
    * Resets the device, interrupts and waits for the processor thread, then clears the queue twice
    * around a 500 ms pause so readings still arriving are dropped.
    */
   public void stopLogging() {
      if (mIsLogging) {
         resetLogger();
         if (mSampleProcessor != null) {
            mSampleProcessor.interrupt();
            try {
               mSampleProcessor.join();
            } catch (InterruptedException e) {
            }
            mSampleProcessor = null;

            mLoggerComms.clearQueue();
            SystemClock.sleep(500);
            mLoggerComms.clearQueue();

         }
      }
      updateListener("Complete", true);
   }

   /**
    * Called by each processor at the end of its run: resets the device, drains late packets after
    * 500 ms, ends recording, saves results outside test mode and tells data-server clients.
    */
   public void stoppedLogging() {
      resetLogger();
      SystemClock.sleep(500);
      mLoggerComms.clearQueue();
      EasySense.setRecordStatus(EasySense.RecordingStatus.rNotRecording);
      if (EasySense.inTestMode()) {
         EasySense.setTestMode(false);
      } else {
         Interface.postLogHousekeeping();
         SslFile.saveFile();
         Interface.redraw();
      }
      Interface.redraw();
      if (EasySense.getStatus() == EasySense.ConnectionStatus.sConnectedAsController) {
         EasyDataServer.stopExperiment();
      }
   }

   /**
    * Reads four bytes as a big-endian IEEE float, ByteBuffer's default order.
    */
   private float decodeFloat(byte[] packet,int offset) {
      ByteBuffer b = ByteBuffer.allocate(4);
      b.put(packet, offset, 4);
      ((Buffer) b).position(0);
      return(b.asFloatBuffer().get());
   }
   private double decodeDouble(byte[] packet,int offset) {
      ByteBuffer b = ByteBuffer.allocate(8);
      b.put(packet, offset, 8);
      ((Buffer) b).position(0);
      return(b.asDoubleBuffer().get());
   }
   /**
    * Big-endian and unsigned: bytes 0x12, 0x34 give 4660, and 0xFF, 0xFF give 65535 rather than
    * -1.
    */
   private static int decode16bit(byte[] packet,int offset) {
      ByteBuffer b = ByteBuffer.allocate(2);
      b.put(packet, offset, 2);
      ((Buffer) b).position(0);
      return(b.asShortBuffer().get() & 0xFFFF);   // unsigned short
   }

   /**
    * Big-endian 32-bit value; it is read as a signed int before widening to long.
    */
   private static long decode32bit(byte[] packet,int offset) {
      ByteBuffer b = ByteBuffer.allocate(4);
      b.put(packet, offset, 4);
      ((Buffer) b).position(0);
      return(b.asIntBuffer().get());
   }

   /**
    * Reads characters up to a carriage return (0x0D) and leaves it out; without one the index runs
    * past the array and throws.
    */
   private String decodeString(byte[] packet,int position) {
      String s = new String();
      for (; packet[position] != 0x0D; position++) {
         s = s + String.format("%c",(packet[position] & 0x00FF));
      }
      return(s);
   }

   /**
    * Masking keeps the byte unsigned, so 0xFF gives 255.
    */
   private int decodeByte(byte[] packet,int position) {
      int result = packet[position];
      return(result & 0x00FF);      // remove sign bit
   }

   private int decodeBcdByte(byte[] packet,int position) {
      int number = decodeByte(packet,position);
      return(convertFromBcd(number));
   }

   /**
    * Reads exactly length bytes as chars, with no terminator check.
    */
   private String decodeFixedLengthString(byte[] packet, int position, int length) {
      String s = new String();
      for (int i = 0;i < length;i++) {
         s = s + String.format("%c", (packet[position] & 0x00FF));
         position++;
      }
      return(s);
   }

   /**
    * Holds a copy of the last calibration packet shorter than 10 bytes so it can be reported later
    * as hex.
    */
   public static byte[] badPacket = null;
   public static String getBadPacketLog() {
      StringBuilder s = new StringBuilder();
      s.append("badPacketLog:");
      if (badPacket != null) {
         for (int i = 0; i < badPacket.length; i++) {
            s.append(String.format(" %02x", badPacket[i]));
         }
      }
      return (s.toString());
   }

   /**
    * Parses a calibration table reply into a ChannelInfo, or returns null for short, empty or
    * malformed tables; any parse exception also yields null.
    */
   private ChannelInfo parseCalibrationTable(int channel, byte[] packet) {
      ChannelInfo info = null;
      if (packet.length < 10) {
         Zones.logError.message("Bad calibration table");
         Log.e("EasySense", "Bad calibration table");
         badPacket = new byte[packet.length];
         System.arraycopy(packet, 0, badPacket, 0, packet.length);
      }
      // A 5-byte reply is treated as no table for this channel.
      if (packet.length == 5) {
         Zones.logBle.message("Short cal table");
         info = null;
      } else {
         int offset = 1;      // point past start of table marker
         // packet offset of the pointer to next table
         int nextTableOffset = (packet[offset] & 0xFF00) + packet[offset + 1] & 0xFF;
         // A next-table offset below 10 means no usable table follows.
         if (nextTableOffset < 10) {
            info = null;
         } else {
            // Table layout: byte 4 decimals, byte 5 calibration point count, byte 6 point size
            // code, bytes 7 and 11 first and last values as floats, bytes 15 and 16 the first ADC
            // value.
            int numberOfDecimals = packet[4];
            int numberOfCalPoints = packet[5];
            int dataSize = packet[6];
            try {
               boolean bOk = true;
               float firstValue = decodeFloat(packet, 7);
               float lastValue = decodeFloat(packet, 11);
               float rangeMin;
               float rangeMax;
               // The range is ordered whichever way the values run, so a falling calibration still
               // gives min below max.
               if (lastValue > firstValue) {
                  rangeMin = firstValue;
                  rangeMax = lastValue;
               } else {
                  rangeMin = lastValue;
                  rangeMax = firstValue;
               }
               int firstAdc = decode16bit(packet, 15);
               offset = 17;
               // The first point is the ADC value already read, so one fewer point follows in the
               // list.
               numberOfCalPoints--;
               ArrayList<Integer> calPoints = new ArrayList<Integer>();

               CalibrationPoint c = CalibrationPoint.cWord;
               if (dataSize == CalibrationPoint.cWord.toInt()) {
                  c = CalibrationPoint.cWord;
               }
               if (dataSize == CalibrationPoint.cByte.toInt()) {
                  c = CalibrationPoint.cByte;
               }
               if (dataSize == CalibrationPoint.cNibble.toInt()) {
                  c = CalibrationPoint.cNibble;
               }
               // Nibble tables pack two points per byte: byte 0x3A gives 3 then 10, and an odd
               // count drops the last low nibble.
               while (numberOfCalPoints > 0) {
                  Integer v = c.parse(packet, offset);
                  if (c == CalibrationPoint.cNibble) {
                     calPoints.add(v / 16);
                     numberOfCalPoints--;
                     if (numberOfCalPoints > 0) {
                        calPoints.add(v % 16);
                     }
                  } else {
                     calPoints.add(v);
                  }
                  offset = c.advanceOffset(offset);
                  numberOfCalPoints--;
               }
               // The point list is followed by carriage-return terminated name and units strings,
               // a two-byte sensor id and a class byte.
               String sensorName = decodeString(packet, offset);
               offset += (sensorName.length()) + 1;
               String sensorUnits = decodeString(packet, offset);
               offset += (sensorUnits.length()) + 1;
               int sensorId = packet[offset] * 256 + packet[offset + 1];
               offset += 2;
               int sensorClass = packet[offset];
               offset++;
               // A zero id or the name "Undefined" marks the channel as having no sensor.
               boolean noSensor = (sensorId == 0);
               noSensor |= sensorName.equals("Undefined");

               if (bOk) {
                  info = new ChannelInfo(channel, sensorName);
                  info.initWithSensorId(channel, sensorClass, sensorName, sensorUnits, rangeMin, rangeMax, firstAdc, firstValue, lastValue, numberOfDecimals, calPoints, noSensor, false, Interface.getColorForNextSensor());
               } else {
                  StringBuilder b = new StringBuilder();
                  b.append("Bad cal packet for channel " + channel + "\r\n");
                  for (int i = 0; i < packet.length; i++) {
                     b.append(String.format(" %02X", packet[i]));
                  }
                  b.append("\r\n");
                  ActivityUncaughtExceptionHandler.setTraceInformation(b.toString());
               }
            } catch (Exception e) {
               info = null;
            }

            // Any successfully parsed table marks the app ready to record.
            if (info != null) {
               EasySense.setReadyToRecord(true);
            }
         }
      }
      return (info);
   }

   /**
    * Clears stale packets, asks for the channel's calibration table in the given dataset, then
    * reads the channel's current range; fails with null if either step fails.
    */
   public ChannelInfo getChannelInformation(int dataSet, int channel) {
      mLoggerComms.clearQueue();

      LoggerMessage m = new LoggerMessage(LoggerCommand.readSensorCalibrationTable, (byte) dataSet,
              (byte) channel);
      byte[] packet = m.sendAndWaitForReply();
      boolean bOk = LoggerReply.replyS.equals(packet);

      ChannelInfo c = null;
      if (bOk) {
         c = parseCalibrationTable(channel, packet);
         int rangeIndex = 0;
         byte b = (byte) channel;
         try {
            // The range is asked for by channel number and stored on the parsed info.
            rangeIndex = readChannelCurrentRange(b);
            Zones.logRange.message("getChannelInformation rangeIndex " + channel + ", " + rangeIndex);
         } catch (IOException e) {
            bOk = false;
            e.printStackTrace();
         }
         if (c != null) {
            c.setRangeIndex(rangeIndex);
         }
      }
      if (bOk == false) {
         c = null;
      }
      return (c);
   }



   /**
    * Asks for each hardware channel's table with dataset byte 255 and merges it into Interface,
    * then trims channels beyond the hardware count; returns false if any channel failed.
    */
   public boolean updateConnectedSensors() {
      boolean bOk                      = true;
      Interface.removeOverlayChannels();
      Interface.invalidateListOfDisplayChannels();
      for (int channel                 = 0; channel < mServerType.getNumberOfChannels(); channel++) {
         ChannelInfo c                 = getChannelInformation(255, channel);
         ChannelInfo current           = Interface.getLiveChannel(channel);    // check if channel is already set
         if (current == null) {
            if (c != null) {
               Interface.getChannels().add(c);
            }
            else {
               bOk                     = false;
            }
         }
         else {
            if (c != null) {
               // An existing channel is replaced only when the sensor differs or its calibration
               // table is invalid, so matching sensors keep their current state.
               if ((c.isSameSensorAs(current) == false) || (current.hasValidCalibrationTable() == false)) {
                  Interface.setLiveChannel(channel, c);
               }
            }
            else {
               bOk                     = false;
            }
         }
      }
      final int totalChannels          = Interface.getNumberOfChannels();
      // Removal runs from the end: with 4 hardware channels and 6 in Interface, channels 5 then 4
      // are removed so indexes stay valid.
      for (int j                       = totalChannels - 1; j >= mServerType.getNumberOfChannels(); j--) {
         Interface.removeChannel(j);
      }
      Interface.invalidateListOfDisplayChannels();
      Interface.setSelectedChannel();
      Interface.updateChannelColors();
      return (bOk);
   }

   /**
    * Builds a device frame: byte 0 holds the payload length, bytes 1 to 7 are zero, the payload
    * starts at byte 8 and the last byte is the payload checksum.
    */
   protected class LoggerMessage {
      private byte[] mMessage = new byte[16];
      boolean mDebugLog       = false;
      /**
       * Five attempts of up to 5 seconds each, so an unanswered request blocks for about 25
       * seconds.
       */
      private int mMaxRetries = 5;

      public LoggerMessage(LoggerCommand loggerCommand) {
         newCommandMessage(loggerCommand, byteZero, byteZero, byteZero, byteZero, byteZero);
      }

      public LoggerMessage(LoggerCommand loggerCommand, byte option1, byte option2) {
         newCommandMessage(loggerCommand, option1, option2, byteZero, byteZero, byteZero);
      }
      public LoggerMessage(LoggerCommand loggerCommand, byte option1, byte option2, byte option3) {

         newCommandMessage(loggerCommand, option1, option2, option3, byteZero, byteZero);
      }
      /**
       * Indexes are sent big-endian: 300 becomes 1 and 44.
       */
      public LoggerMessage(LoggerCommand loggerCommand, byte option1, int startIndex, int endIndex) {
         newCommandMessage(loggerCommand, option1, (byte) (startIndex / 256), (byte) (startIndex % 256), (byte) (endIndex / 256), (byte) (endIndex % 256));
      }

      /**
       * Wraps a raw payload; the frame is payload length plus 8 bytes.
       */
      public LoggerMessage(byte[] message) {
         mMessage  = new byte[message.length + 8];
         newMessage(message);
      }

      /**
       * The last payload byte is overwritten by the eight-bit sum of the bytes before it; for
       * makeDataHeader output this equals the header's own byte 22.
       */
      public void newMessage(byte[] message) {
         for (int j    = 0; j < mMessage.length; j++)  {     // set all fields to zero
            mMessage[j] = 0;
         }
         for (int j    = 0; j < message.length; j++) {
            mMessage[j + 8] = message[j];
         }
         long checksum = 0;
         for (int i    = 8; i < mMessage.length - 1; i++)  {      // calculate checksum
            checksum   += mMessage[i] & 0xFF;
         }
         mMessage[0] = (byte) (message.length);       // payload length
         mMessage[mMessage.length - 1] = (byte) (checksum & 0xFF);      // checksum for payload
      }
      /**
       * Command frames are always 16 bytes: two command letters at 8 and 9, five option bytes at
       * 10 to 14 and the eight-bit sum of bytes 8 to 14 at 15.
       */
      public void newCommandMessage(LoggerCommand loggerCommand, byte option1, byte option2, byte option3, byte option4, byte option5) {
         mMessage    = new byte[16];
         for (int j  = 0; j < mMessage.length; j++) {
            mMessage[j] = 0;
         }
         String cmd  = loggerCommand.getString();
         mMessage[8] = (byte) (cmd.charAt(0) & 0xFF);       // lose the sign bit
         mMessage[9] = (byte) (cmd.charAt(1) & 0xFF);       // lose the sign bit
         mMessage[10] = option1;
         mMessage[11] = option2;
         mMessage[12] = option3;
         mMessage[13] = option4;
         mMessage[14] = option5;

         mMessage[7] = 0;     // Unused
         long checksum = 0;
         for (int i = 8; i < mMessage.length - 1; i++) {     // calculate checksum
            checksum += mMessage[i] & 0xFF;
         }
         mMessage[0] = (byte) 8;     // payload length
         mMessage[mMessage.length - 1] = (byte) (checksum & 0xFF);
      }

      public byte[] getBytes() {
         return(mMessage);
      }

      /**
       * Returns a copy of everything after the 8-byte frame header.
       */
      public byte[] getPayloadNoHeader() {
         byte[] payload                   = new byte[mMessage.length - 8];
         System.arraycopy(mMessage, 8, payload, 0, payload.length);
         return(payload);
      }

      public void logDetails() {
         if (mDebugLog) {
            Zones.logLogger.message("Packet " + ((char) mMessage[8]) + ((char) mMessage[9]));
         }
      }

      /**
       * Retries only when no reply arrives in time; any packet, even a wrong one, ends the loop
       * and is returned for the caller to check.
       */
      public byte[] sendAndWaitForReply ()  {
         byte[] packet = null;
         int tries;
         for (tries = 0 ; (tries < mMaxRetries) && (packet == null) ; tries++) {
            try {
               mLoggerComms.sendCommand(this);
               packet                = mLoggerComms.waitForPacket(null);
               if (mDebugLog) {
                  Zones.logLogger.message("Process reply " + packet);
               }
            } catch (IOException e) {
               packet = null;
               e.printStackTrace();
            } catch (InterruptedException e) {
               Zones.logLogger.message("Interruption");
            }
         }
         // A reply on the second attempt leaves tries at 2 and records one retry; an answer on the
         // first attempt records none.
         if (tries > 1) {
            EasySense.addCommsRetries(tries - 1);
         }
         return(packet);
      }

      /**
       * Sends the given message once and ignores write errors; nothing is taken from the reply
       * queue.
       */
      public void send (LoggerMessage message)  {
         try {
            mLoggerComms.sendCommand(message);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }


   /** Codes to identify messages we send to the logger
    */
   public enum LoggerCommand
   {
      /**
       * Each two-letter code goes into frame bytes 8 and 9.
       */
      readInterfaceTypeAndFirmwareVersion ("AA"),
      resetUnit                           ("AQ"),
      readSensorCalibrationTable          ("AJ"),
      startStreaming                      ("AW"),
      startTiming                         ("AG"),
      readSensorProperty                  ("DA"),
      setSensorRange                      ("DB"),
      readSensorGeneralString             ("DC"),
      readSensorRangeString               ("DD"),
      readDataHeader                      ("BA"),
      writeLoggingRegimeAndLog            ("BD"),
      readNumberOfRecords                 ("BH"),
      readChannel1Samples                 ("CA"),
      readChannel2Samples                 ("CB"),
      readChannel3Samples                 ("CC"),
      readChannel4Samples                 ("CD"),
      readChannel5Samples                 ("CE"),
      readChannel6Samples                 ("CF"),
      readChannel7Samples                 ("CG"),
      readChannel8Samples                 ("CH"),
      readSnapshotTimestamps              ("CU"),
      readTimingRecord                    ("CS"),
      readNumberOfRemoteFiles             ("VH"),
      readRemoteFileName                  ("VA"),
      readRemoteFileNameLength            ("VL"),
      readRemoteFileBytes                 ("VT");

      private String mCommand       = null;
      LoggerCommand(String command) {
         mCommand = command;
      }

      public String getString(){
         return(mCommand);
      }
   }


   /**
    * The byte value is sent as the second option of a property request.
    */
   public enum SensorProperty
   {
      kSensorMultiRange                   ((byte) 0),
      kSensorNoOfRanges                   ((byte)1),
      kSensorCurrentRange                 ((byte) 2),
      kSensorIsInternal                   ((byte) 3),
      kSensorIsOn                         ((byte) 4);

      protected byte mByteValue  = 0;

      SensorProperty(byte b)
      {
         mByteValue = b;
      }

      public byte getByteValue()
      {
         return(mByteValue);
      }
   }

   /**
    * Prefixes that replies are checked against; the number is an identifier only.
    */
   public enum LoggerReply {
      replySWDN("SWDN", 0),
      replySACK("SACK", 1),
      replySR("SR", 2),
      replySV("SV", 4),
      replyS("S",3);

      private String mReply = null;
      private int mIndex   = 0;

      LoggerReply(String reply, int index) {
         mReply = reply;
         mIndex = index;
      }

      public String getString() {
         return(mReply);
      }

      public int getInt(){
         return mIndex;
      }
      // we can check a byte array to see if equal by length of string to start
      // see if we have enough data to get the string and then check char by char
      public boolean equals(byte[] buffer )  {
         boolean   bSame = false;
         // Any buffer starting with these letters matches, so replyS accepts every packet
         // beginning 'S', including "SR" and "SV"; null or shorter buffers never match.
         if (buffer !=null && buffer.length >= mReply.length()) {
            bSame = true;
            byte[] replyBytes = mReply.getBytes();
            for (int i = 0; i < mReply.length(); i++)  {
               if (buffer[i] !=replyBytes[i])   {
                  return(false);
               }
            }
         }
         return (bSame);
      }

      public boolean logEqual(byte[] msg)  {
         return (equals(msg));
      }

      /**
       * Checks replies in declared order and stops at the first prefix match.
       */
      public static void logReply(byte[] msg) {
         boolean bEqual = false;
         LoggerReply[] replies = LoggerReply.values();
         int i = 0;
         while (i < replies.length && !bEqual) {
            bEqual = replies[i].logEqual(msg);
            i++;
         }
      }
   }

   /**
    * The first number is the condition's value and the second its bits in header byte 6, shown
    * with a localised label.
    */
   public enum TriggerCondition {
     none(0, 0x00,  R.string.POP_NEW_EXP_S9,  "None"),
     higher(0x01, 0x40, R.string.POP_NEW_EXP_S10,  "Higher"),
     lower(0x02, 0x60, R.string.POP_NEW_EXP_S11,  "Lower"),
     risesAbove(0x3, 0x50, R.string.POP_NEW_EXP_S12,  "Rises Above"),
     fallsBelow(0x4, 0x70, R.string.POP_NEW_EXP_S13,  "Falls Below");

     protected int mValue          = 0;
     protected int mValuePacket6   = 0;
     protected int mStringId       = 0;
     protected String mString = null;

      TriggerCondition(int value, int valuePacket6, int stringId, String text) {
         mValue       = value;
         mValuePacket6 = valuePacket6;
         mStringId    = stringId;
         mString      = text;
      }

   public String getString(){
      return(mString);
   }
   public int getLocalisedStringId() {
      return(mStringId);
   }

   public int getValue(){
      return(mValue);
   }
   public int getValueHeader6(){
      return(mValuePacket6);
   }

   /**
    * Compares case-insensitively with each label and falls back to none for null or unknown text.
    */
   public static TriggerCondition fromString(String s) {
      TriggerCondition t = none;
      if (s != null) {
         for(TriggerCondition b : TriggerCondition.values())  {
            if(s.equalsIgnoreCase(b.getString())) {
               t = b;
               break;
            }
         }
      }
      return(t);
   }
   }



   /**
    * Trigger source kinds with a header value that is ORed into header byte 6 when a trigger is
    * set.
    */
   public enum TriggerSourceType {
      triggerNone(0,0,  "None"),
      triggerEnter(1,  0x20, "Enter"),
      triggerTime(2,  0x10, "Time"),
      triggerAnalogue(3,0x00, "Analogue"),
      triggerDigital(4, 0x08, "Digital");

      protected int mIndex = 0;               // location in master array
      protected int mValue = 0;
      protected int mValuePacket6 = 0;
      protected String mString = null;
      TriggerSourceType(int index, int value, String text) {
         mIndex     = index;
         mValue     = value;
         mString    = text;
      }

      public String getString() {
         return (mString);
      }
      public int getValue() {
         return (mValue);
      }
      /**
       * Case-insensitive label lookup with triggerNone as the fallback for null or unknown text.
       */
      public static TriggerSourceType fromString(String s) {
         TriggerSourceType t = triggerNone;
         if (s !=null) {
            for(TriggerSourceType b : TriggerSourceType.values())  {
               if(s.equalsIgnoreCase(b.getString())) {
                  t = b;
                  break;
               }
            }
         }
         return (t);
   }
   }

   static final byte byteZero =0;
   static final byte byteOne  =1;
   static final byte byteTwo  =2;
   static final byte byteThree  =3;

   // Type of recording

   public enum DataType {

      /**
       * The second number is the value of bits 4 and 5 of a header's memory model byte that
       * selects this type.
       */
      kDataTypeContinuous(0,0,EasySense.ProgramMode.kManualMode),
      kDataTypeSnapshot(1,16,EasySense.ProgramMode.kSnapshotMode),
      kDataTypeTiming(2,32,EasySense.ProgramMode.kTimingMode),
      kDataTypePictogram(4,16, EasySense.ProgramMode.kManualMode),
      kDataTypeCounting(5,48,EasySense.ProgramMode.kManualMode);


      int mIndex           = 0;         // position in master array
      int mMemoryUsage     = 0;
      EasySense.ProgramMode mProgramMode =null;

      DataType(int index, int memoryUsageBits, EasySense.ProgramMode progMode) {
         mIndex         = index;
         mMemoryUsage   = memoryUsageBits;
         mProgramMode   = progMode;
      }

      int getMemoryUsage() {
         return(mMemoryUsage);
      }

      EasySense.ProgramMode getProgramMode() {
         return(mProgramMode);
      }

      /**
       * Masks bits 4 and 5 only: 0x25 gives 0x20, which matches timing.
       */
      boolean isMemoryUsageModel(int memoryUsageModel) {
         int memoryUsage = memoryUsageModel & 0b00110000;
         return(memoryUsage == mMemoryUsage);
      }
   }   // end of datatype



   /**
    * Top-nibble unit codes used to pack and unpack 16-bit interval values.
    */
   static int encodeMicroSeconds    = 0x0000;
   static int encodeMilliSeconds    = 0x1000;
   static int encodeSeconds         = 0x2000;


   /**
    * The first number is bytes read per item and the second the size code found in byte 6 of a
    * calibration table.
    */
   public enum CalibrationPoint {
      cWord(2,1),
      cByte(1,2),
      cNibble(1,4);
      private int mBytesInItem = 0;
      private int intValue     = 0;

      CalibrationPoint(int bytesInValue, int value) {
         mBytesInItem   = bytesInValue;
         intValue       = value;
      }
      public int toInt() {
         return (intValue);
      }

      /**
       * Word items are big-endian unsigned 16-bit; byte and nibble items read one unsigned byte,
       * which the caller splits for nibbles.
       */
      public int parse(byte[] packet, int offset) {
         int value = 0;
         if (mBytesInItem == 2) {
            value = decode16bit(packet, offset);
         }
         else {
            for (int i  = 0; i < mBytesInItem; i++) {
               value    *= 256;
               int v = packet[offset+i];
               v &= 0xFF;
               value    += v;
            }
         }
         return (value);
      }

      public int advanceOffset(int offset) {
         offset += mBytesInItem;
         return (offset);
      }

      public String toString() {
         return(Integer.toString(intValue));
      }
   }

   /**
    * Reads fields of a stored record header in place; padding shifts every offset to skip any
    * reply prefix.
    */
   private class DatasetHeader {
      byte[] mHeader =null;
      int    mPadding = 0;

      DatasetHeader(byte[] header, int padding) {
         mHeader     = header;
         mPadding  = padding;
      }
      public int getNumberOfSamples() {
         return(decode16bit(mHeader, mPadding + 22));
      }

      public long getIntervalInMicroseconds() {
         int interval      = decode16bit(mHeader, mPadding + 15);
         return (decodeIntervalToMicroSeconds(interval));
      }

      /**
       * The six BCD time bytes become a Calendar with years from 2000 and the month lowered by
       * one, milliseconds cleared.
       */
      public Calendar getLogStartTime() {
         Calendar info = Calendar.getInstance();
         info.set(convertFromBcd(mHeader[mPadding + 0]) + 2000, convertFromBcd(mHeader[mPadding + 1]) - 1, convertFromBcd(mHeader[mPadding + 2]),
                 convertFromBcd(mHeader[mPadding + 3]), convertFromBcd(mHeader[mPadding + 4]), convertFromBcd(mHeader[mPadding + 5]));
         info.set(Calendar.MILLISECOND, 0);
         return (info);
      }

      /**
       * Picks the first type matching bits 4 and 5 of byte 12, defaulting to continuous; value 16
       * is shared, so byte 13 equal to 0x08 marks pictogram and anything else snapshot.
       */
      public DataType getDataType() {
         DataType[] dataTypes = DataType.values();
         DataType dataSetType = DataType.kDataTypeContinuous;
         int memoryUsageModel = mHeader[mPadding + 12] & 0xFF;
         int informationByte = mHeader[mPadding + 13] & 0xFF;
         for (int i = 0; i < dataTypes.length; i++) {
            if (dataTypes[i].isMemoryUsageModel(memoryUsageModel)) {
               dataSetType = dataTypes[i];
               break;
            }
         }
         if (dataSetType == DataType.kDataTypePictogram || dataSetType == DataType.kDataTypeSnapshot) {
            if (informationByte == 0x08) {
               dataSetType = DataType.kDataTypePictogram;
            } else {
               dataSetType = DataType.kDataTypeSnapshot;
            }
         }
         return (dataSetType);
      }

      public int getChannelsToLog() {
         return(mHeader[mPadding + 19] & 0x00FF);
      }

      /**
       * Counts set bits of the channel mask: 0b1011 gives 3.
       */
      public int getNumberOfChannels() {
         int channelMask = getChannelsToLog();
         int n = 0;
         while (channelMask != 0) {
            if ((channelMask & 0x0001) != 0) {
               n++;
            }
            channelMask >>= 1;
         }
         return(n);
      }


   }





}
