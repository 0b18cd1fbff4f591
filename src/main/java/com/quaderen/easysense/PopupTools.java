/*
 * Lists the graph tools available in the current data mode as checkboxes and lets the user pick
 * one. ToolInfoAdapter builds one checkbox per tool and ticks the one matching its mTool. Ticking
 * a box makes that tool current, and unticking selects tNone; both go through
 * EasySense.setGraphTool and Interface.selectGraphTool, after which the list rebuilds. A choice is
 * refused when there are too few samples for it.
 */
package com.quaderen.easysense;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class PopupTools extends Popup {

    protected ToolInfoAdapter         mInfoAdapter = null;
    protected PopupListView           mInfoList = null;



    static PopupTools newInstance() {
        return new PopupTools();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this fragment instance across activity recreation, such as a rotation.
        setRetainInstance(true);

        addTitle(mContext.getString(R.string.BTN_TOOLS));
        LinearLayout top = newVerticalLayout();

        LinearLayout line= newMinimumWidth(400);

        mInfoAdapter = new ToolInfoAdapter();
        mInfoList = new PopupListView(mContext);
        mInfoList.setAdapter(mInfoAdapter);
        top.addView(mInfoList);
        top.addView(line);
        addLine(top);

        return getRootView();
    }

    public class ToolInfoAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

        /**
         * Both fields are read when the adapter is built, which happens on each onCreateView;
         * after that, mTool tracks accepted choices.
         */
        GraphFragment.GraphTool[] mTools = GraphFragment.GraphTool.getAvailableTools(Interface.getDataMode());
        GraphFragment.GraphTool   mTool = EasySense.getGraphTool();

        ToolInfoAdapter() {
        }

        @Override
        public int getCount() {
            return mTools.length;
        }
        @Override
        public Object getItem(int index) {

            return null;
        }
        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new checkbox is built on every call and convertView is ignored, so after
            // notifyDataSetChanged each row reflects mTool afresh. The checked state is set before
            // the listener is attached, so building a row fires no change.
            CheckBox   item = ViewHelper.newCheckBoxViewMedium(mContext, mTools[position].toString(), false);
            item.setChecked(mTools[position] == mTool);
            item.setTag(mTools[position]);
            item.setPadding(0, 10, 10, 10);
            item.setOnCheckedChangeListener(this);
            return item;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean bChecked) {
            GraphFragment.GraphTool t;
            CheckBox c = (CheckBox) buttonView;

            if (c.isChecked()) {
                t = (GraphFragment.GraphTool) c.getTag();
            } else {
                t = GraphFragment.GraphTool.tNone;
            }

            int numberSamples = Interface.getMaxActualNumberOfSamples();
            // tValues needs at least one sample; every other choice, tNone included, needs at
            // least two. Example: with one sample, ticking tValues is accepted. Unticking it then
            // asks for tNone, which fails the test, and because the box is now unchecked nothing
            // else happens and tValues stays selected.
            boolean toolOk = (t.equals(GraphFragment.GraphTool.tValues) && numberSamples > 0) || numberSamples > 1;

            if (toolOk) {
                mTool = t;
                EasySense.setGraphTool(mTool);
                Interface.selectGraphTool();
                // Rebuilding the rows unticks the box of the tool selected before.
                mInfoAdapter.notifyDataSetChanged();
            } else if (c.isChecked()) {
                new AlertUser(mContext, AlertUser.Alert.aNoDataAvailable);
                // Reverting the box fires this listener again with the box unchecked, which
                // alerts no more.
                c.setChecked(false);
            }

        }
    }

}
