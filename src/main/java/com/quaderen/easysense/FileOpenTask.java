/*
 * Loads a data file off the UI thread: it shows a progress message first, then disconnects
 * loggers, loads the file named by the first argument and picks an alert for any problem, and
 * finally hides the progress.
 */
package com.quaderen.easysense;

import android.os.AsyncTask;

import java.io.IOException;

public class FileOpenTask extends AsyncTask<String, Void, Void>
{
	ProgressIndicator mDialog = null;		
	AlertUser.Alert mAlert = AlertUser.Alert.aNoAlert;
	FileOpenTask()
	{
	}
	@Override
     protected void onPostExecute(Void resutl)
	{
      Interface.hideProgress();
     }
	
    @Override 
    protected void onPreExecute()
    {    
        super.onPreExecute();   
        Interface.updateProgress( "Reading file data","",false);    
    }	
    @Override
    protected Void doInBackground(String... file) {
		Loggers.disconnectAll();	
		Interface.prepareForNewData();	
		SslFile ssl = new SslFile();
		ssl.setFilePath(file[0]);
		String errorToken = null;
		try {
			errorToken = ssl.load();
			Interface.setLoadedFilePath(ssl.getFilePath ());
		} catch (IOException e) {
			mAlert = AlertUser.Alert.aFileReadFail;
			Interface.reset();
		}
		
		// After a read exception errorToken is still null, so this check also runs then and can
		// replace aFileReadFail with aBadNumberSamples.
		if (errorToken == null)
		{
			int realNumberSamples = Interface.getMaxActualNumberOfSamples();
			if ( realNumberSamples > Interface.getNumberOfSamples())
			{
				mAlert = AlertUser.Alert.aBadNumberSamples;
			}
		}
		
		if (errorToken != null)
		{
			// The token match ignores case, so "DataMode" and "DATAMODE" both give aBadDataMode;
			// any other token counts as a read failure.
			if(errorToken.toLowerCase().equals("datamode"))
			{
				mAlert = AlertUser.Alert.aBadDataMode;
			}
			else
			{
				mAlert = AlertUser.Alert.aFileReadFail;
			}
		}
		Interface.redraw();
		
		return null;
	}
}
