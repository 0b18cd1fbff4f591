/*
 * Base for graph views that observe Interface: the constructor registers with Interface's
 * observable and binds a handler to the context's main looper. Each incoming InternalMessage is
 * matched in update and turned into a runnable posted to that handler, so drawing, dialogs and
 * cursor moves happen on the main thread while subclasses supply the abstract drawing methods. The
 * class also owns the progress dialog and its Cancel button, shows pending alerts, and measures
 * the width needed for vertical axis labels.
 */
package com.quaderen.easysense;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/*
 * Base Class for graphing data
 */
public abstract class Graph implements Observer
{
	public abstract void   createView(View thisView);
	public abstract void   hide();
	public abstract void   update(boolean updateCursorBorders);
	public abstract void   onDestroy();
	public abstract void	setGrid(boolean grid);
	public abstract void	clear();
    public abstract void	setXaxisText(String s, Color color);
    public abstract void	setYaxisText(String s, Color color);
	public abstract void	selectGraphTool(GraphFragment.GraphTool graphTool);
	public abstract void	setCursorPosition(int xSamplePosition);
	
	Context mContext;	
	Handler mHandler;
	/**
	 * Created only by setContext, so setContext must run before a show-progress message arrives.
	 */
	ProgressDialog  mProgress = null;
	
	/**
	 * Registers as an observer during construction, so messages can arrive as soon as the
	 * constructor returns.
	 */
	Graph( Context context) {
		mContext = context;	
		mHandler = new Handler( mContext.getMainLooper() );
        Interface.getInstance().addObserver(this);
	}
    
    public void setContext(Context c)
    {
		mContext = c;
		mProgress = new ProgressDialog(c);
    }

	@Override
	public void update(Observable observable, Object data)
	{
		if (data.equals(EasySense.InternalMessage.msgRedraw))
		{
			EasySense.graphMessage("msgRedraw");
			updateMessage();
		}

		if (data.equals(EasySense.InternalMessage.msgNewSamples))
		{
			EasySense.graphMessage("newSamplesMessage");
			newSamplesMessage();
		}
		

		if (data.equals(EasySense.InternalMessage.msgClear))
		{
			clearMessage();
		}

	
		if (data.equals(EasySense.InternalMessage.msgSelectGraphTool))
		{
			selectGraphToolMessage();
		}

		if (data.equals(EasySense.InternalMessage.msgGraphToolOff))
		{
			graphToolOffMessage();
		}
		
		if (data.equals(EasySense.InternalMessage.msgShowProgress))
		{
			showProgressMessage();
		}
		if (data.equals(EasySense.InternalMessage.msgHideProgress))
		{
			hideProgressMessage();
		}
		if (data.equals(EasySense.InternalMessage.msgShowAlert))
		{
			showAlertMessage();
		}
		if (data.equals(EasySense.InternalMessage.msgStopLog))
		{
			Loggers.getInstance().abortRecording();
		}
		if (data.equals(EasySense.InternalMessage.msgPosition))
		{ 
			newPositionMessage();
		}
		
	}
		
	/**
	 * Wraps the runnable in a Thread object and posts it to the main-looper handler, whose looper
	 * calls its run() method; the thread itself is not started here.
	 */
	private void runUpdateAndWait(Runnable updater)
	{
		Thread t = new Thread(updater);
		t.setPriority(Thread.NORM_PRIORITY);
		mHandler.post(t);
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	// Post command to show the pending alert, if any
	public void      showAlertMessage( )
	{
		// Shows the alert held by Interface, if any, then clears it so the same alert is not shown
		// twice.
		runUpdateAndWait(new Runnable() {
			public void run()
			{
				AlertUser.Alert alert = Interface.getAlert();
				if (alert != AlertUser.Alert.aNoAlert)
				{
					new AlertUser(mContext, alert);
					Interface.clearAlert();
				}
			}
		});
	}
	
	// Post command to show the progress dialog
	public void showProgressMessage( )
	{
		runUpdateAndWait(new Runnable() {
			public void run()
			{	
				// Nothing is shown without a title. The dialog cannot be dismissed by back or an
				// outside touch; the Cancel button is added each time but enabled only when
				// Interface reports the progress as cancellable, and it can be looked up only
				// after show().
				if (Interface.getProgressTitle() != null)
				{
					mProgress.setTitle(Interface.getProgressTitle());
					mProgress.setMessage(Interface.getProgressMessage());
					mProgress.setIndeterminate(true);
					mProgress.setCancelable(false);
					boolean cancellable = Interface.isProgressCancellable();
					mProgress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", onCancel);	
					mProgress.show();
					mProgress.getButton(DialogInterface.BUTTON_NEGATIVE ).setEnabled(cancellable);
				}
			}
		});
	}
	

	// Post command to dismiss the progress dialog
	public void hideProgressMessage( )
			{
				runUpdateAndWait(new Runnable() {	
					public void run()
					{
						if (mProgress != null)
							mProgress.dismiss();
					}
				});
			}
	
	// post command to redraw at leisure
	public void updateMessage()
	{
		runUpdateAndWait(new Runnable() {
    		public void run()
    		{
    			// Calls the subclass update with updateCursorBorders set to true.
    			update(true);
    		}
    	});
	}
	
	// Notify graph of new samples
	// the samples are already there so need to refresh the screen
	public void newSamplesMessage()
	{
		runUpdateAndWait(new Runnable() {
			public void run()
			{ 
				newSamples( );
			}
		});
	}
	
	// Post command to delete all samples and come back blank 
	public void clearMessage( )
	{
		runUpdateAndWait(new Runnable() {
			public void run()
			{	
				clear();
			}
		});
	}

	/**
	 * Reapplies the tool stored in EasySense to this graph.
	 */
	public void selectGraphToolMessage( )
	{
		runUpdateAndWait(new Runnable() {	
	            public void run()
	            {
	            	GraphFragment.GraphTool t = EasySense.getGraphTool();
	            	// deselect first, then reselect the current tool
	                selectGraphTool(GraphFragment.GraphTool.tNone);
					selectGraphTool(t);
	            }
	        });    		
	}

	// Post command to move the cursor to the selected position
	public void newPositionMessage()
	{
		runUpdateAndWait(new Runnable() {	
			public void run()
			{
				setCursorPosition(Interface.getSelectedXPosition());
			}
		});    		
	}

	/**
	 * Turns the tool off both in this graph and in EasySense, then refreshes the menu when the
	 * menu instance exists.
	 */
	public void graphToolOffMessage( )
	{
		runUpdateAndWait(new Runnable() {	
			public void run()
			{
				selectGraphTool(GraphFragment.GraphTool.tNone);
				EasySense.setGraphTool(GraphFragment.GraphTool.tNone);
				if (EasysenseMenu.getInstance() != null)
					EasysenseMenu.getInstance().doMenuUpdate();
			}
		});    		
	}
	
	public void newSamples(  )
	{
		// base impl just does nothing
	}
	
	/**
	 * Cancel button handler: aborts logging on the logger returned by
	 * Loggers.getConnectedLogger().
	 */
	public DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Loggers.getInstance();
			Loggers.getConnectedLogger().abortLogging();
		}
	};
	
	/**
	 * Returns the widest tick label text plus the tick width. Example: labels measuring 18 and 24
	 * pixels with a tick width of 6 give 30; null labels or null divisions give just the tick
	 * width.
	 */
	protected float calculateVerticalLabelWidth(VerticalLadder.VerticalLabels labels, Paint theAxisPaint)
	{
		float labelWidth = 0;
		if (labels != null)
		{
			VerticalLadder.GraphLabel[] ticks = labels.mDivisions;
			if (ticks != null)
			{
				// loop through and calculate maximum y tick size
				for (int whichAxis = 0; whichAxis < ticks.length; whichAxis++)
				{
					float yTickWidth = theAxisPaint.measureText(ticks[whichAxis].mLabel);
					if ( yTickWidth > labelWidth)
					{
						labelWidth = yTickWidth;
					}
				}
			}
		}
		labelWidth = labelWidth + EasySense.getTickWidth();
		return labelWidth;
	} 
	
	/**
	 * Labels for the channel currently selected in Interface.
	 */
	public VerticalLadder.VerticalLabels getYaxisLabels()
	{
		int selectedChannel = Interface.getSelectedChannel();	
		return Interface.getChannelVerticalLabels(selectedChannel);
	}
}
