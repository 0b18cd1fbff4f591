/*
 * Base dialog for the steps of a new-recording wizard. Each step saves its choices through the
 * overridable updateRecordingDetails and then leaves through Back or Done. Both reopen a fresh
 * PopupNewRecording; Done also calls that dialog's own done handler. A NavigationView row supplies
 * the two buttons, whose listeners call the overridable handlers, so subclass overrides take
 * effect. Cancelling the dialog pushes every channel's range index to the connected logger while a
 * progress indicator is shown.
 */
package com.quaderen.easysense;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.IOException;

public class PopupNewRecordingMenu extends Popup
{
	/**
	 * Stores the given popup in the shared mThisPopup field and hands the same reference back.
	 */
	public Popup initialiseThis(Popup popup) {
		mThisPopup = popup;
	    return mThisPopup;
	}	
	    
	/**
	 * Choices are saved before the new PopupNewRecording is added under the tag "newRecording";
	 * this dialog is dismissed last.
	 */
	public void onBackButtonClicked() {
		updateRecordingDetails();
		
		FragmentManager fm = getFragmentManager();
    	PopupNewRecording f = PopupNewRecording.newInstance(0);
		fm.beginTransaction().add(f, "newRecording").commit();
		dismiss();  
	}
	
	public void onDoneButtonClicked() {
		updateRecordingDetails();
		
		FragmentManager fm = getFragmentManager();
    	PopupNewRecording f = PopupNewRecording.newInstance(0);
		fm.beginTransaction().add(f, "newRecording").commit();

    	// Runs on the newly created fragment straight after the transaction is committed.
    	f.onDoneButtonClicked();
		dismiss();  
	}
	
    /**
     * Empty by default, so in this base class Back and Done only navigate.
     */
    public void updateRecordingDetails() {}

	class NavigationView extends LinearLayout
	{
	    Button mBackButton = null;
	    Button mDoneButton = null;
	    
	    NavigationView () {
	        super(PopupNewRecordingMenu.this.mContext);
	        
	        // Full width with weight 0.1 takes a tenth of the spare height when the parent's
	        // children are weighted.
	        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
	        		LayoutParams.WRAP_CONTENT, 0.1f);
	        setLayoutParams(p);
	        setPadding(5,20,5,5);

	        mBackButton = newControlButton(mContext.getString(R.string.BTN_BACK), Gravity.CENTER_HORIZONTAL);
	        mDoneButton = newControlButton(mContext.getString(R.string.BTN_DONE), Gravity.CENTER_HORIZONTAL);
	        mBackButton.setOnClickListener(mClickBackButton);
	        mDoneButton.setOnClickListener(mClickDoneButton);
	        // The Back wrapper only wraps its content, while the Done wrapper fills the rest of
	        // the row, which leaves Done on the right.
	        addView(wrapView(mBackButton, Gravity.LEFT, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		    addView(wrapView(mDoneButton, Gravity.RIGHT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));	 
	    }

	    /**
	     * GONE also frees the space the button took up in the row.
	     */
	    public void hideBackButton() {
	        mBackButton.setVisibility(LinearLayout.GONE);
	    }
	}
	
   /**
    * Calls the overridable method, so a subclass's Back behaviour is used.
    */
   View.OnClickListener mClickBackButton = new View.OnClickListener() {
	       
	       @Override
	       public void onClick(View v) {
	        	onBackButtonClicked();
	    	}
	   	};

	   	View.OnClickListener mClickDoneButton = new View.OnClickListener() {
	       
	       @Override
	       public void onClick(View v) {
	        	onDoneButtonClicked();
	    	}
	   	};			 

	@Override
	public void onDetach() {
		super.onDetach();  
		// Looks for a fragment tagged "dialog" and tells it this step has finished, if one exists.
		PopupNewRecording f = ((PopupNewRecording)getFragmentManager().findFragmentByTag("dialog"));
		if (f != null) {
			f.fragmentFinished();
		}
	}
	
	/**
	 * Does nothing without a connected logger. Channel and range indices are narrowed to byte. An
	 * IOException on one channel is ignored and the loop goes on, and the configuration is read
	 * back only after every channel has been written.
	 */
	public void resetSensorRangeIndices() {
		EasySense.rangeMessage("resetSensorRangeIndices");
   		Loggers.getInstance();
   		Logger logger = Loggers.getConnectedLogger();
		if (logger != null) {
			for (int i = 0; i < Interface.getNumberOfChannels(); i++) {
				ChannelInfo c = Interface.getChannel(i);
				if (c != null) {
					byte b = (byte)i;
					try {
						logger.writeChannelRangeIndex(b, (byte)c.getRangeIndex());
					} catch (IOException e) {
					}
				}
			}
			logger.readLoggerConfiguration();
			Interface.updateChannelColors();
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		   
        if (savedInstanceState != null) {
        	String s = savedInstanceState.toString();
        	// When the fragment is recreated, the saved state is logged as text.
        	EasySense.fragmentMessage(s);       	
        }
       
		return mRootView;
	}
	
	@Override 
	public void onCancel(DialogInterface dialog) {
		// The range writes run between showProgress and hideProgress on the calling thread.
		Interface.updateProgress("Please wait","Contacting logger");
		Interface.showProgress();
		resetSensorRangeIndices();
		Interface.hideProgress();
	}
}
