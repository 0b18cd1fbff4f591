/*
 * Shows a modal, indeterminate progress dialog with a message, which the user cannot dismiss.
 * newInstance keeps the given FragmentManager in a static field, stores the message and shows the
 * fragment under the tag "progress". onCreateDialog then builds the ProgressDialog from that
 * message.
 */
package com.quaderen.easysense;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

public class ProgressIndicator extends DialogFragment {


    static FragmentManager mFragmentManager = null;
    private ProgressDialog mDialog = null;
    private String mMessage = null;


    static public ProgressIndicator newInstance( FragmentManager fm, String s) {
        mFragmentManager = fm;
        ProgressIndicator frag = new ProgressIndicator();
        // Set before show, so the message is already in place when onCreateDialog reads it.
        frag.setMessage(s);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        frag.show( ft, "progress");
        return frag;
    }

    public void setMessage( String s ) {
        mMessage = s;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new ProgressDialog(getActivity());
        // A fragment that the framework rebuilds comes through the no-argument constructor, so
        // mMessage is null there and the fallback text appears.
        if (mMessage == null) {
            mDialog.setMessage("No message");
        }
        else {
            mDialog.setMessage(mMessage);
        }
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        // Both the dialog and the fragment are made non-cancelable, so neither a touch outside nor
        // a cancel closes it.
        this.setCancelable(false);
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for BACK consumes the key and the dialog stays open; other keys
                // fall through to default handling.
                return (keyCode == KeyEvent.KEYCODE_BACK);
            }
        };
        mDialog.setOnKeyListener(keyListener);
        return mDialog;
    }

}
