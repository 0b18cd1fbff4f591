/*
 * A logger reached at a fixed address instead of through UDP discovery, defaulting to port 8000
 * and the controller role. setLogger changes the address and role. connect opens either controller
 * or viewer communication and updates the app's connection status.
 */
package com.quaderen.easysense;

import java.io.IOException;

public class LoggerWithoutUDP extends Logger
{
    public LoggerWithoutUDP(String name, String address)
    {
        super(name, address);
        
        mPort = 8000;
        bController = true;
        mSupportsUDP = false;
    }

    public void setLogger(String address, boolean isController)
    {
        mIpAddress = address;
        bController = isController;
    }

    @Override
    public void noRecentActivity()
    {
        // Do nothing so that you never time out!
    }

    public String getLastPartOfIp()
    {
        String part = "0";
        if (mIpAddress != null)
        {
            String[] split = mIpAddress.split("\\.");
            if (split.length > 3)
                part = split[3];
        }
        return part;
    }

    @Override
    public boolean connect() throws IOException
    {
        boolean bOk = true;

        Zones.logNoUdp.message("Connecting  to " + getIpAddress() + ":"+ getPort() + " as controller "+ isController());
        Interface.reset();
        Interface.resetIntervalAndDuration();
        // The controller status is set only when the configuration is read, and false is returned
        // only when that read fails; the viewer path marks itself connected at once.
        if (isController())
        {
            mLoggerComms = new LoggerCommunicationAsController(mIpAddress,mPort);
            mLoggerComms.startCommunication();
            setConnected(mLoggerComms.isConnected());
            if (isConnected())
            {
                bOk = readLoggerConfiguration();
                if (bOk)
                {
                    Zones.logNoUdp.message("Read configuration");
                    EasySense.setStatus(EasySense.ConnectionStatus.sConnectedAsController);
                }
                EasySense.setRecordStatus(EasySense.RecordingStatus.rNotRecording);
            }
        }
        else
        {
            mViewerComms = new LoggerCommunicationAsViewer(mIpAddress, LoggerCommunication.getDefaultViewerPort());
            mViewerComms.startCommunication();
            setConnected(true);
            EasySense.setStatus(EasySense.ConnectionStatus.sConnectedAsViewer);
        }
        return bOk;
    }

}
