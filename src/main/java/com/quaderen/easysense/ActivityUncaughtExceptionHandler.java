/*
 * Builds a plain-text crash report when an uncaught exception reaches it, offers the report
 * through a share chooser, and then passes the exception to the handler that was the process
 * default when this object was built. uncaughtException writes everything into one shared
 * StringBuilder: the app revision, the connected logger, packet and channel logs, any static trace
 * text, a hex dump of recently received packets, and the stack traces of the exception and its
 * direct cause. emailException then hands the finished text to the chooser. setTraceInformation is
 * static, so trace text set from any code appears in the next report.
 */
package com.quaderen.easysense;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

public class ActivityUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Shared by every instance of the handler; while it is null, no trace text is added to the
	 * report.
	 */
	protected static String mTraceInformation = null;

    private Activity app = null;
    /**
     * Collects every appended piece of text; addString, addNewLine and the add...Information
     * methods all write here, and uncaughtException reads it back as one string.
     */
    protected StringBuilder mStringBuild =new StringBuilder();
    private Thread.UncaughtExceptionHandler defaultUEH;
    protected Context mContext = null;
    
    public ActivityUncaughtExceptionHandler(Activity app, Context c) 
    {
        // Read at construction time. If this object is later made the default handler, the value
        // kept here is still the earlier handler, which the final delegation in uncaughtException
        // relies on.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        this.app = app;
        mContext = c;
    }
    
    public static void setTraceInformation(String s)
    {
    	mTraceInformation = s;
    }
    
    public void addTraceInformation()
    {
    	if (mTraceInformation != null)
    	{
    		addString(mTraceInformation);
    	}
    }
    
    protected void addString(String s)
    {
    	mStringBuild.append(s);
    }
    
    protected void addNewLine()
    {
    	addString("\n");
    }
    
    /**
     * Appends a status summary. The logger's name and address appear only when a logger is
     * connected, and the client count is read only when the status is sConnectedAsController,
     * otherwise 0 is written. Then come the packet log, the sample, channel and sensor counts, the
     * interval in microseconds and the log duration.
     */
    protected void addLoggerInformation()
    {
        Logger l = Loggers.getInstance().getConnectedLogger();
        if (l != null)
        {
            addString("Connected to");
            addString(l.getName());
            addString(" IP address ");
            addString(l.getIpAddress());
            addNewLine();
        }

        EasySense.ConnectionStatus c = EasySense.getStatus();
        int connections = 0;
        if (c == EasySense.ConnectionStatus.sConnectedAsController)
        {
            connections = EasyDataServer.getNumberOfClients();
        }
        addString(String.format("%d connections\r\n",connections));

        addString(BtCommunication.getPacketLog());
        addString(String.format("%d samples\r\n",Interface.getNumberOfSamples()));
        addNewLine();

        addString(String.format("%d channels\r\n",Interface.getNumberOfChannels()));
        addNewLine();

        addString(String.format("%d sensors\r\n",Interface.getNumberOfSensors()));
        addNewLine();

        addString("Interval " + Interface.getIntervalInMicroSeconds() + "us\r\n");
        addString("Duration " + Interface.getLogDuration().getTimeAndUnits());
        addNewLine();
    }

    public void uncaughtException(Thread t, Throwable e) 
    {
	    addString("Revision ");
	    addString(EasySense.getVersion());
        addString("\n");

	    Logger l = Loggers.getInstance().getConnectedLogger();
        if (l != null)
        {
        	addString("Connected to");
        	addString(l.getName());
        	addString(" IP address ");
        	addString(l.getIpAddress());
            addNewLine();
        }
        
        EasySense.ConnectionStatus c = EasySense.getStatus();
        int connections = 0;
        if (c == EasySense.ConnectionStatus.sConnectedAsController)
        {
            connections = EasyDataServer.getNumberOfClients();
        }
        addString("\nNumber of channels\r\n" + Interface.getNumberOfChannels());
        
        addString(BtCommunication.getPacketLog());
        addString(Logger.getBadPacketLog());
        addString(Interface.getChannelLog());
        if (mTraceInformation != null)
        {
            addString(mTraceInformation);
        }
        ArrayList<byte[]> bleHistory = BtCommunication.mLatestPacketsRx;
        // Each received packet becomes one line of space-separated two-digit upper-case hex; for
        // example, bytes {0x0A, -1} at index 2 give "Packet 2: 0A FF", because %X treats a
        // negative byte as unsigned.
        for (int i = 0; i < bleHistory.size(); i++)
        {
            byte[] packet = bleHistory.get(i);
            StringBuilder s = new StringBuilder();
            s.append("Packet " + i + ":");
            for (int j = 0; j < packet.length; j++) {
                s.append(String.format(" %02X", packet[j]));
            }
            s.append('\n');
            addString(s.toString());
        }
        addNewLine();

        addTraceInformation();
        addNewLine();
        StackTraceElement[] arr = e.getStackTrace();
        addString(e.toString());
        addString("\n");
        addString("--------- Stack trace ---------\n\n");
        for (StackTraceElement element : arr) {
        	addString("    " + element.toString() + "\n");
        }
        addString("-------------------------------\n");

        // Also report the underlying cause, if there is one
        addString("--------- Cause ---------\n");
        // Only the immediate cause is printed, and a cause's own cause is not followed; with no
        // cause, the section stays empty between its separators.
        Throwable cause = e.getCause();
        if(cause != null) {
        	addString(cause.toString() + "\n\n");
        	arr = cause.getStackTrace();
        	for (int i=0; i<arr.length; i++)
        	{
        		addString(arr[i].toString());
        		addString("\n");
        	}
        }
        addString("-------------------------------\n\n");
        // The report is offered before delegating, because the platform's default handler normally
        // ends the process, after which no chooser could be started.
        emailException(mStringBuild.toString());

        defaultUEH.uncaughtException(t, e);
    }

    protected void emailException(String s)
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "EasySense Error Reporting");
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, s);
        String to[] = {"reports@support.example"};
        sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
        try 
        {
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a Context that is not an Activity. A
        // missing receiver is reported with a short toast instead of throwing from inside the
        // crash handler.
        mContext. startActivity(Intent.createChooser(sendIntent, "Send to:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (android.content.ActivityNotFoundException ex) 
        {
          Toast.makeText(mContext, "Sorry No email Application was found", Toast.LENGTH_SHORT).show();
        }
    }
}
