/*
 * Reads and writes EasySense data files as text in the "UNICODE" charset, with Interface holding
 * the data in memory. load runs startRead, which opens either the stream given to the constructor
 * or the file at mPath and checks the header. It then runs parseInputFile, which feeds each line
 * to Interface, and finally stopRead. save builds the path from the files directory and
 * Interface's file name, then runs startWrite, writeOutputFile and stopWrite. The reader, writer
 * and stream fields carry state between these calls, so each start must come before its matching
 * read, write and stop.
 */
package com.quaderen.easysense;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class SslFile
{
	File mFile = null;
	FileInputStream mFileInputStream = null;
	FileOutputStream mFileOutputStream = null;
	DataInputStream mDataInputStream = null;
	DataOutputStream mDataOutputStream = null;
	InputStream mInputStream=null;
	BufferedReader mReader= null;
	BufferedWriter mWriter=null;
	String mPath=null;
	Context mContext=null;

	public SslFile()
	{
	}

	public SslFile(InputStream inputStream)
	{
		mInputStream=inputStream;
	}

	public boolean openFile(Context c, String fileName)
	{

		return false;
	}

	public void setFileHandle(File file)
	{
		mFile = file;      
	}	

	public void setFilePath(String fullPath) {
		mPath=fullPath;

	}	


	public String getFilePath() {
		return mPath;
	}		

	public boolean startReader(String encoding) throws IOException
	{
		boolean bStarted=false;
		InputStreamReader ir=null;

		// Returns false without reading when no data stream has been opened.
		if (mDataInputStream != null)
		{
			try {
				ir = new InputStreamReader( mDataInputStream,encoding);
				Zones.logFile.message("Encoding is " + ir.getEncoding());
				mReader  = new BufferedReader( ir);
				bStarted = true;
			} catch (UnsupportedEncodingException e) {
				bStarted=false;
			}

			// If the first line does not contain 'EasySense' then we probably don't have a valid file.
			if (bStarted)
			{
				// The header check consumes the first line, so parsing starts at the second line.
				String line = mReader.readLine();
				bStarted = line != null && line.contains("EasySense");
			}

			if (!bStarted)
			{
				mReader.close();
				ir.close();
			}
		}
		return bStarted;
	}

	public boolean startRead() throws FileNotFoundException, IOException, UnsupportedEncodingException
	{
		boolean bOK;
		// A stream passed to the constructor takes priority over mPath, which otherwise must be
		// set through setFilePath.
		if (mInputStream!=null)
		{
			mDataInputStream = new DataInputStream(mInputStream);
		}
		else
		{
			mFileInputStream  = new FileInputStream(mPath);
			if (mFileInputStream!=null)
			{	
				mDataInputStream	= new DataInputStream(mFileInputStream);
			}
		}			
		bOK = startReader("UNICODE");

		if (! bOK)
		{
			// A bad header surfaces as this exception, so startRead only ever returns true.
			throw new UnsupportedEncodingException("Invalid file format");
		}

		if (bOK)
		{
			// Interface data is cleared only after the header is accepted, so a rejected file
			// leaves the current data untouched.
			Interface.reset();

			Interface.clearAllChannels();

		
		}	
		return bOK;
	}

	public boolean stopRead()
	{
		boolean bOK = true;
		
		try
		{
			// A close failure sets the result to false and skips the closes after it; the reader
			// and file stream fields are cleared either way.
			if (mReader!=null)
			{
				mReader.close();
			}
			if (mInputStream!=null)
			{
				mInputStream.close();
			}
			if (mFileInputStream!=null)
			{
				mFileInputStream.close();
			}
		} catch (IOException e) {
			bOK = false;
			e.printStackTrace();
		}
		mReader=null;
		mFileInputStream=null;

		return bOK;
	}

	public boolean parseGraphParameters(String line)
	{
		return true;
	}

	public String parseInputFile() throws IOException
	{
		String line;
		boolean bOk=true;
		String failedLine=null;		

		// Reading stops at the first line that Interface.parseLine rejects, which it reports by
		// returning that line; a null return means the line was accepted.
		while (((line = readLine()) != null) && bOk)
		{	
			failedLine = Interface.getInstance().parseLine(line);
			bOk = (failedLine==null);
			if (!bOk)
			{
				Zones.logFile.message(this.getClass().getName()+" Parse failed on " + failedLine);
			}
		}
		if (bOk)
		{
			
			// These settings are derived from the parsed data, so they run only after every line
			// has parsed.
			Interface.setLogIntervalFromIntervalInMicroSeconds();
			Interface.setOptimumDurationForData();
			Interface.setDurationFromMaxDisplayTime();
			Interface.setSelectedChannel(0);
			
			// The sample count is duration over interval in microseconds: for example, 10,000,000
			// us over 1,000 us gives 10,000, which is above 4000 and so gets logged.
			long nSamples = (int)(Interface.getLogDuration().getUs()/Interface.getLogInterval().getUs());
			
			if (nSamples>4000)
			{
				Zones.logFile.message("Oh dear");
			}


			if (bOk)
			{
				Zones.logFile.message("Open Parse complete " + Interface.mChannelList.size() + " channels");  
				for (int i = 0; i < Interface.mChannelList.size(); i++)
				{
					ChannelInfo c = Interface.mChannelList.get(i);
					Zones.logFile.message("Open Channel " + c.getSensorId() + " sensor " + c.mName + " " + c.getNoOfSamples() + " samples.");
				}
			}
		}

		// This runs whether or not parsing succeeded.
		Interface.recalculatePaths(xAxisScale.isTimestamp());
		Interface.redraw();

		// Returns null on success, otherwise the first rejected line.
		return failedLine;

	}

	public String readLine() throws IOException
	{
		return mReader.readLine();
	}


	public static void saveFile()
	{
		SslFile f = new SslFile();
		f.save();
	}

	public void save()
	{
		// Is there any data?		
		if (Interface.getMaxActualNumberOfSamples()>0)
		{		
			// The file goes into the app files directory under Interface's file name, and that
			// path is recorded as the loaded file.
			String directoryPath = EasySense.getFilesDir() + "/";

			mPath = directoryPath + Interface.getFileName();
			Interface.setLoadedFilePath(mPath);
			Zones.logFile.message("Path is " + mPath);
			// The output is written and closed only if the file opened.
			if (startWrite(mPath)) {
				writeOutputFile();
				stopWrite();
			}
		}
	}		


	@SuppressLint("DefaultLocale") 
	public String load() throws IOException, UnsupportedEncodingException
	{					
		String failedLine=null;
		// startRead either returns true or throws, so a bad file skips parsing and logParameters
		// by propagating the exception.
		if (startRead())
		{
			failedLine = parseInputFile();
			stopRead();
		}
		Interface.logParameters();
		
		return failedLine;
	}


	public boolean writeLine(String line)
	{
		boolean bOk=true;

		try
		{
			mWriter.write(line);
			// Each line ends in CR LF; a write error returns false instead of throwing.
			mWriter.write("\r\n");
		} catch (IOException e) {
			e.printStackTrace();
			bOk=false;
		}

		return bOk;
	}

	public boolean writeRawBytes(byte [] bytes)
	{
		boolean bOk=true;

		try {
			// The bytes are decoded with the same charset the writer encodes with; splitting on \n
			// drops those characters before writing.
			String s = new String(bytes, "UNICODE");
			String[] lines = s.split("\n");
			for (int i = 0; i < lines.length; i++)
			{
				mWriter.write(lines[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
			bOk=false;
		}

		return bOk;
	}


	//------------------------------------------------------------------------------

	public boolean startRawWrite(String fileName)
	{
		String directoryPath = EasySense.getFilesDir() + "/";
		// The file name is lowercased and placed in the files directory.
		mPath = directoryPath + fileName.toLowerCase();

		return startWrite(mPath);
	}
	
	public boolean startWrite(String path)
	{
		boolean bOK=true;
		
		try {
			// FileOutputStream creates or truncates the file; if opening fails, the method returns
			// false and the writer stays unset.
			mFileOutputStream  = new FileOutputStream(path);
			if (mFileOutputStream!=null)
			{	
				mDataOutputStream  	= new DataOutputStream(mFileOutputStream);
				mWriter = new BufferedWriter( new OutputStreamWriter(mDataOutputStream,"UNICODE"));
			}
		} catch (FileNotFoundException e) {
			bOK=false;
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			bOK=false;
			e.printStackTrace();
		}	
		return bOK;
	}

	public boolean stopWrite()
	{
		boolean bOK = true;

		try {
			// Closing the buffered writer flushes any text still held in its buffer to the file.
			mWriter.close();
			mFileOutputStream.close();
		} catch (IOException e) {
			bOK = false;
			e.printStackTrace();
		}
		mWriter= null;
		mFileOutputStream=null;		

		return bOK;
	}

	public void close()
	{
	}


	//------------------------------------------------------------------------------

	public boolean writeOutputFile()
	{
		boolean bOk=true;

		EasySense.ProgramMode programMode = Interface.getProgramMode();

		for (int i = 0; i < Interface.mDataItems.size(); i++)
		{
			Interface.InterfaceDataItem d = Interface.mDataItems.get(i);
			// Timing-only items are written only in timing mode; every other item is always
			// written, in list order.
			if (!d.isTimingOnly() || programMode.equals(EasySense.ProgramMode.kTimingMode))
			{
				String line = d.getFileString().toString();
				writeLine(line);
			}
		}

		if (bOk)
		{                      
			for (int i = 0; i < Interface.mChannelList.size(); i++)
			{
				ChannelInfo c = Interface.mChannelList.get(i);
			}
		}

		return bOk;
	}		
}
