/*
 * Shows a non-cancelable information dialog as soon as it is constructed, with a single OK button
 * that only dismisses it. The message is the text carried by the chosen Alert constant. Each
 * constant also stores a number, 0 to 11 in declaration order, which this dialog does not read.
 */
package com.quaderen.easysense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertUser extends AlertDialog implements DialogInterface.OnClickListener
{
	enum Alert
	{
		aLoggerNotAvailable(0,"Logger not available"),
		aLoggerCommsFail(1,"Logger communication error"),
		aFileReadFail(2,"Unable to load file"),
		aNoAlert(3,"No alert"),
		aNoDataAvailable(4,"No data points available"),
        aRenameFileAlreadyExists(5,"Cannot rename file.\r\nA file with this name already exits."),
        aRenameFailed(6,"File rename failed"),
        aBadDataMode(7,"Invalid file DataMode"),
        aBadFileContent(8,"Invalid file content"),
        aNoAppToSendTo(9,"No app available to receive data"),
        aBadNumberSamples(10,"Invalid number of samples"),
        aUnsupportedDataset(11,"Unsupported dataset");
		
		int mValue;
		String mString;
		Alert(int value, String text)
		{
			mValue = value;
			mString = text;
		}
		public String getString()
		{
			return mString;
		}
	}

	AlertUser(Context c, Alert a)
	{
		super(c);
		setTitle("EasySense");
		setMessage(a.getString());
		// Because the dialog is not cancelable, back or an outside tap won't close it, so OK is
		// the only way out.
		setCancelable(false);
		setButton(BUTTON_POSITIVE, "OK", this);
		setIcon(android.R.drawable.ic_dialog_info);
		setIconAttribute(android.R.attr.alertDialogIcon);
		show();
	}

	@Override
	public void onClick(DialogInterface dialog, int id) 
	{
		dialog.dismiss();
	}

}
