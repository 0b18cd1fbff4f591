/*
 * Shows each xAxisScale value as a checkbox and makes the tapped one the graph's x-axis scale.
 * XaxisAdapter ticks the box whose position equals the current scale's getInt(). Any check change
 * on a box selects that box's scale, stores it through xAxisScale.setXaxisScale, rebuilds the list
 * and redraws.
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

public class PopupXaxis extends Popup {


    protected XaxisAdapter mAdapter = null;
    protected PopupListView mList = null;

    static PopupXaxis newInstance() {
        PopupXaxis f = new PopupXaxis();
        // Records this instance in the static mThisPopup, which this class inherits rather than
        // declares.
        mThisPopup = f;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        addTitle(getString(R.string.POP_XAXIS_TITLE));
        LinearLayout top = newVerticalLayout();

        LinearLayout line= newMinimumWidth(400);

        mAdapter = new XaxisAdapter();
        mList = new PopupListView(mContext);
        mList.setAdapter(mAdapter);
        top.addView(mList);
        top.addView(line);
        addLine(top);

        return getRootView();

    }


    public class XaxisAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

        xAxisScale[] mItems = xAxisScale.values();
        /**
         * Treats the current scale's getInt() as its position in values(), which is what getView
         * compares each row against.
         */
        int mCurrentScale = xAxisScale.getXaxisScale().getInt();

        XaxisAdapter() {
        }

        @Override
        public int getCount() {
            return mItems.length;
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
                LinearLayout view = newVerticalLayout();
                CheckBox checkbox = new CheckBox(mContext);
                // The checked state is set before the listener is attached, so building a row
                // fires no change.
                checkbox.setChecked(mCurrentScale == position);
                checkbox.setTag(position);
                checkbox.setText(mItems[position].getLabel());
                checkbox.setOnCheckedChangeListener(this);
                view.addView(checkbox);
                return view;
        }

        @Override
        public void onCheckedChanged(CompoundButton view, boolean bChecked) {


            CheckBox c = (CheckBox) view;
            // bChecked is not read. Unticking the current box reselects the same scale, and the
            // rebuild shows it ticked again.
            mCurrentScale = ((Integer) c.getTag());
            xAxisScale.setXaxisScale(mItems[mCurrentScale]);
            mAdapter.notifyDataSetChanged();
            Interface.redraw();
        }
    }

}
