/*
 * Shows a non-cancelable two-button dialog as soon as it is constructed. The positive button calls
 * EasysenseMenu.startTheLog(true) and the negative button calls it with false; either button then
 * dismisses the dialog.
 */
package com.quaderen.easysense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertAddToSnapshot extends AlertDialog implements DialogInterface.OnClickListener
{
	AlertAddToSnapshot(Context c)
	{
		super(c);
		setTitle(c.getString(R.string.POP_NEW_EXP_S3));
		setMessage(c.getString(R.string.ALERT_SNAPSHOT_APPEND_S1));
		setCancelable(false);
		setButton(BUTTON_POSITIVE, c.getString(R.string.ALERT_SNAPSHOT_APPEND_BTN2), this);
		setButton(BUTTON_NEGATIVE, c.getString(R.string.ALERT_SNAPSHOT_APPEND_BTN1), this);
		show();
	}

	@Override
	public void onClick(DialogInterface dialog, int id) 
	{
		EasysenseMenu.startTheLog((BUTTON_POSITIVE==id));
		dialog.dismiss();
	}
}
