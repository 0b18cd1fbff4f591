/*
 * Lists the datasets held by the connected logger and loads the one the user taps into the
 * display. The adapter fetches the name list from the logger once, when onCreateView builds it; a
 * row click starts RetrieveTask on the thread pool with that row's position. The task clears the
 * current data and calls getRemoteData on the logger in the background; on success it selects the
 * first channel and notifies EasyDataServer. onPostExecute then rescales and redraws, dismisses
 * the popup and the progress indicator, and shows any alert. mThis, set in onAttach, is how the
 * nested classes reach the popup to dismiss it.
 */
package com.quaderen.easysense;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PopupRetrieve extends Popup {

	/**
	 * Static so the task and listeners can reach the popup; it points at the most recently
	 * attached instance.
	 */
	static PopupRetrieve	mThis = null;

	ListView		mDatasetList = null;
	DataSetListAdapter mDataSetListAdapter = null;
	private List<String>	mItem = null;
	
	static PopupRetrieve newInstance(int num) {
		
		return new PopupRetrieve();
	}
	
	
	static PopupRetrieve newInstance() {
		
		return new PopupRetrieve();
	}
	

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		mThis = this;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mDataSetListAdapter != null) {
			mDataSetListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Like onResume, this only redraws rows from the list already held; it does not fetch names
	 * from the logger again.
	 */
	public void refresh() {
		if (mDataSetListAdapter != null) {
			mDataSetListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        addTitle("Collect Remote Data");
       
        LinearLayout l = newVerticalLayout();
 
        mDatasetList = new ListView(mContext);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        mDatasetList.setLayoutParams(lp);
        mItem = new ArrayList<String>();
        mDataSetListAdapter = new DataSetListAdapter(mContext);
        mDataSetListAdapter.notifyDataSetChanged();
      
        l.addView(newMinimumWidth(250));
        mDatasetList.setAdapter(mDataSetListAdapter);
        mDatasetList.setOnItemClickListener(mDataSetListAdapter);
        l.addView(mDatasetList);
        addLine(l);
        
        return getRootView();  
	}

	class RetrieveTask  extends AsyncTask<Integer, Void, Void> {

		int				mDataSetNumber = 0;
		AlertUser.Alert	mAlert = AlertUser.Alert.aUnsupportedDataset;
		ProgressIndicator	mDialog = null;
		
		public RetrieveTask() {
			// Created in the constructor, on the thread that calls executeOnExecutor, with a fixed
			// message and no cancel option, and closed in onPostExecute.
			mDialog = ProgressIndicator.newInstance(getActivity().getFragmentManager(), "Reading file data");
			mDialog.setCancelable(false);
		}
		
		@Override
	    protected void onPostExecute(Void resutl) {
			// Runs on the UI thread after the background read, whether it succeeded or not, so the
			// axis and paths are rebuilt for the current program mode in every case.
			xAxisScale.prepareForProgramMode(Interface.getProgramMode());
			Interface.recalculatePaths(xAxisScale.isTimestamp());
   
			Interface.redraw();
			mThis.dismiss();
			mDialog.dismiss();
			
			// mAlert starts as the unsupported-dataset alert and is cleared only on success, so
			// any failure but a communication error, including no connected logger, shows that
			// alert.
			if (mAlert != AlertUser.Alert.aNoAlert) {
				new AlertUser(mContext, mAlert);
			}
		 }
		
	     protected void onPreExecute() {
	    	 super.onPreExecute();
	     }

		@Override
		protected Void doInBackground(Integer... datasetNumber) {
			
			boolean bOk = false;
			mDataSetNumber = datasetNumber[0];

			// These run before the logger check, so they happen even when no logger is connected.
			EasySense.setReadyToRecord(false);
			Interface.prepareForNewData();
		
	        Loggers.getInstance();
			Logger  l = Loggers.getConnectedLogger();
			if (l != null) {
				EasyDataServer.setBusyState("Retrieve Dataset", "In progress", true);
				Interface.reset();
				Interface.clearAllChannels();
				
				try {
					// A false return and a thrown IOException both lead to Interface.reset below;
					// only the exception changes the alert, to a communication failure.
					bOk = l.getRemoteData(mDataSetNumber);
				}
				catch (IOException e) {
					e.printStackTrace();
					mAlert = AlertUser.Alert.aLoggerCommsFail;
				}
				
				if (bOk) {
					mAlert = AlertUser.Alert.aNoAlert;
					mThis.dismiss();
					
					// select the first channel
					Interface.setSelectedChannel(0);
					Interface.setSelectedChannel();
					EasyDataServer.newMode();
					
					EasyDataServer.newGraphNotification();			// reset the graphs
					EasyDataServer.allDataSent();					// send all of the remote events

					EasyDataServer.setBusyState("", "", false);
					Interface.updateProgress(null, null);
					Interface.hideProgress();
				}
				else {
					Interface.reset();
				}
			}
			return null;
		}    
	}

	class FileItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick (AdapterView<?> arg0, View arg1, int position, long arg3) {
			mThis.dismiss();
		}
		
	}
	
	/**
	 * Row view that remembers its list position, because onItemClick reads the position from the
	 * view rather than from its own arguments.
	 */
	protected class DataSetNameView extends LinearLayout {
		TextView mText = null;
		int		 mPosition = 0;
		
		public DataSetNameView(Context context) {
			super(context);
			setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.HORIZONTAL);
			mText = ViewHelper.newTextViewSmall(context, "");
			mText.setPadding(15,  15,  15, 15);
			addView(mText);
		}	
		public void setName(int position, String name) {
			mText.setText(name);
			mPosition = position;
		}
	}
	
	public class DataSetListAdapter extends PopupListAdapter 
	implements AdapterView.OnItemClickListener {

		LayoutInflater 	mInflater = null;
		ProgressDialog	mProgress = null;
		String [] mFileList = null;
		
		/**
		 * Queries the logger here, on the calling thread, so the name list is fixed when the popup
		 * is built; with no logger or a read error the list stays null and the count is 0.
		 */
		public DataSetListAdapter(Context c) {
			mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
			updateFileList();
		}
		
		public void updateFileList() {
			Loggers.getInstance();
			Logger  l = Loggers.getConnectedLogger();
			
			if (l != null) {
				try {
					mFileList = l.getRetrieveNameList();
				} catch (IOException e) {
					EasySense.retrieveMessage("Didnt get list of datasets");
				}
			}
			// Runs whether or not the list was read.
			Interface.hideProgress();
		}
		
		
		@Override
		public int getCount() {
			int		count = 0;
			if (mFileList != null) count=mFileList.length;
			return count;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given; every row is a DataSetNameView, since
			// this adapter makes no other kind.
			DataSetNameView v = (DataSetNameView) convertView;
			if (v == null) {
				v = new DataSetNameView(mContext);
			}
			v.setName(position, mFileList[position]);
			return v;
		}
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
								long arg3) {
			DataSetNameView v = (DataSetNameView) arg1;
			// Starts a retrieval only for a position inside the current list; the boxed position
			// becomes datasetNumber[0] in doInBackground.
			if (v.mPosition < mFileList.length) {
				Integer	position = new Integer(v.mPosition);
				new RetrieveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
			}
		}
	}
}
