/*
 * Lists the channels that are on, one row per channel. Each row has a checkbox that marks the
 * selected channel and a switch that controls whether the channel is drawn. The adapter takes the
 * list of on channels once when it is created and maps each list position to a channel number.
 * Each row tags its controls with that channel number for the two listener classes. Those
 * listeners update Interface, rebuild the rows through notifyDataSetChanged so the checkboxes show
 * the new selection, and redraw.
 */
package com.quaderen.easysense;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.ArrayList;

public class PopupSensors extends Popup {
    PopupListView mSensorList = null;
    static ArrayList<CheckBox> mCheckboxes = null;
    ArrayList<SensorViewHolder> mSensorViews = null;

	static PopupSensors newInstance(int num) {
		PopupSensors f = new PopupSensors();
		// The static checkbox list is replaced each time a popup is created, so it is shared by
		// every instance.
		mCheckboxes = new ArrayList<CheckBox>();
		return f;
	}

	public class SensorViewHolder {
	    public CheckBox mCheckBox;
	    public Switch mSwitch;
		public View mView;
		int mPosition;
		
		SensorViewHolder(int position, CheckBox checkBox, Switch switchView, View view) {
			mPosition = position;
			mCheckBox = checkBox;
			mSwitch = switchView;
			mView = view;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		addTitle(mContext.getString(R.string.POP_SENSORINFO_S7));		
		LinearLayout  row = newHorizontalLayout();	
		mSensorList = new PopupListView(mContext);
		mSensorViews = new ArrayList<SensorViewHolder>();
		mSensorList.setAdapter(new SensorListAdapter(mContext));				
		ViewGroup.LayoutParams layoutParamsList = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		mSensorList.setLayoutParams(layoutParamsList);
		row.addView(mSensorList);
		addLine(row);
		// Logs how long creating the popup took since mNewTime.
		EasySense.fragmentMessage("PopupSensors onCreate in " + Long.toString(System.currentTimeMillis() - mNewTime));
		return getRootView();
	}

	void setSelectedSensorCheckbox() {
		int selectedChannel = Interface.getSelectedChannel();
		CheckBox box = null;
		for (int i=0; i<mCheckboxes.size(); i++) {
			// Only the checkbox whose index equals the selected channel stays checked.
			boolean selected = (i == selectedChannel);
			box = mCheckboxes.get(i);
			box.setChecked(selected);
		}
	}
	
	class SelectedChangeListener implements CompoundButton.OnCheckedChangeListener {
	        public SelectedChangeListener() {
	        	super();
	        }
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	CheckBox c = (CheckBox) buttonView;
	        	if (isChecked) {
	        		int channel = ((Integer) c.getTag()).intValue();
	        		// A checked box is accepted only for a channel that is both displayed and on;
	        		// refreshing the adapter then clears the previous selection's checkbox.
	        		if (Interface.isChannelDisplayed(channel) && Interface.isChannelOn(channel)) {
	        			Interface.setSelectedChannel(channel);
	        			((BaseAdapter) mSensorList.getAdapter()).notifyDataSetChanged();
	        		} else {
	        			c.setChecked(false);
	        		}
	        	} else {
	        		// Clearing the selected channel's checkbox directly is undone, so some channel
	        		// always stays selected.
	        		c.setChecked(true);
	        	}
	        	Interface.redraw();
	        }
	      }

	class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
	        public SwitchChangeListener() {
	        	super();
	        }
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	Switch s = (Switch) buttonView;
        		int channel = ((Integer) s.getTag()).intValue();
        		if (!isChecked) {
        			// Hiding the selected channel first moves the selection to the next available
        			// channel. If that is still the same channel, no other can take over, and the
        			// switch is forced back on.
        			if (channel == Interface.getSelectedChannel()) {
        				Interface.setSelectedChannel(Interface.getNextAvailableChannel());
        				if (channel == Interface.getSelectedChannel()) {
        					isChecked = true;
        					s.setChecked(isChecked);
        				}
        			}
        		}
        		Interface.setChannelDisplayed(channel,isChecked);
    			((BaseAdapter) mSensorList.getAdapter()).notifyDataSetChanged();
	        	Interface.redraw();
	  	    }  
	    }  
	
    public class SensorListAdapter extends BaseAdapter implements View.OnClickListener {
        LayoutInflater mInflater = null;
    	int mGetViewCount = 0;
    	int[] mOnChannelList;

        public SensorListAdapter(Context c) {
            super();
            mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mOnChannelList = Interface.getListOfOnChannels();    		
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public int getCount() {
            // The count is fixed at the number of channels that were on when the adapter was
            // built.
            return mOnChannelList.length;
        }

        @Override
        public Object getItem(int position) {
            // The item and its id are both just the position; rows map position to channel through
            // mOnChannelList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	mGetViewCount++;
        	EasySense.fragmentMessage("PopupSensors.getView " + mGetViewCount);
    		// A new row is inflated on every call, so each row's tags and listeners are set
    		// afresh.
    		View vi = mInflater.inflate(R.layout.sensor_list_item, null);
        	SensorViewHolder s = new SensorViewHolder(position,(CheckBox) vi.findViewById(R.id.viewSensorCheck),(Switch) vi.findViewById(R.id.viewSensorSwitch), vi);
	        vi.setTag(s);
	        // For example, with on channels {0, 2, 3}, position 1 shows channel 2.
	        int channelNumber = mOnChannelList[position];
	        s.mCheckBox.setTag(Integer.valueOf(channelNumber));
	        s.mSwitch.setTag(Integer.valueOf(channelNumber));
	        s.mCheckBox.setText(Interface.getChannelName(channelNumber));
    		s.mCheckBox.setTextColor(Interface.getChannelColor(channelNumber));
    		// The holder at this position replaces the earlier one, so mSensorViews holds at most
    		// one holder per position.
    		if (mSensorViews.size() > position)
    			mSensorViews.remove(position);
    		mSensorViews.add(position,s);
        	// The state is set before the listeners are attached, so filling in the row does not
        	// trigger selection or display changes.
        	s.mCheckBox.setChecked(Interface.isSelectedChannel(channelNumber));
        	s.mSwitch.setChecked(Interface.isChannelDisplayed(channelNumber));
        	s.mCheckBox.setOnCheckedChangeListener(new SelectedChangeListener());
        	s.mSwitch.setOnCheckedChangeListener(new SwitchChangeListener());
            return vi;
        }
    }
    
}
