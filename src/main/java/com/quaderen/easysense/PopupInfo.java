/*
 * Builds a popup that shows app status as a list of labelled text entries. When the view is
 * created, it adds a title, then a list backed by an InfoAdapter, then a minimum-width layout. The
 * adapter creates a fixed sequence of InfoItem subclasses and keeps only those whose isEnabled
 * returns true. Each row shows the item's label, its details text if not null, and its extra view
 * if not null. The details read static counters and status from other classes each time a row view
 * is built.
 */
package com.quaderen.easysense;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Popup to display status information
 */
public class PopupInfo extends Popup {

    /**
     * The position argument is not used. The new instance is stored in the shared mThisPopup field
     * before it is returned.
     */
    static PopupInfo newInstance(int position) {

        PopupInfo f = new PopupInfo();
        mThisPopup = f;
        return f;
    }

    protected InfoAdapter mInfoAdapter = null;

    protected PopupListView mInfoList = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        addTitle("Info");
        LinearLayout vertical = newVerticalLayout();

        // This width layout is added after the list, so it sits below it in the same vertical
        // layout.
        LinearLayout minimum = newMinimumWidth(400);

        // The adapter filters the items once, in its constructor. Which rows appear is therefore
        // fixed for as long as this view exists.
        mInfoAdapter = new InfoAdapter();
        mInfoList = new PopupListView(mContext);
        mInfoList.setAdapter(mInfoAdapter);
        vertical.addView(mInfoList);
        vertical.addView(minimum);
        addLine(vertical);

        return getRootView();
    }

    /**
     * An information item shown in the list
     */
    abstract public class InfoItem {

        /**
         * @param label Label to use in the list
         */
        InfoItem(String label) {
            mLabel = label;
        }

        public String getLabel() {
            return mLabel;
        }

        /**
         * Returning null means the row has no small details line.
         */
        public String getDetails() {
            return null;
        }

        /**
         * Returning null means the row gets no extra view under the label and details.
         */
        public View getView() {
            return null;
        }

        /**
         * Items are shown unless a subclass overrides this to return false.
         */
        public boolean isEnabled() {
            return true;
        }
        String mLabel = "";
    }

    public class InfoAdapter extends BaseAdapter {

        InfoAdapter() {
            // Field initializers run before this constructor body, so mAllItems is already filled
            // when the loop reads it.
            ArrayList<InfoItem> enabledItems = new ArrayList<InfoItem>();

            for (int i = 0; i < mAllItems.length; ++i) {
                InfoItem item = mAllItems[i];

                if (item.isEnabled()) {
                    enabledItems.add(item);
                }
            }

            // The array is sized to the list, so toArray fills this array and returns it. With the
            // performance feature disabled, only Network, Logger and Version pass the filter,
            // giving three rows in that order.
            mItems = new InfoItem[enabledItems.size()];
            mItems = enabledItems.toArray(mItems);
        }
        /**
         * The row order follows this array. Each entry is an inner-class instance tied to this
         * popup.
         */
        final InfoItem[] mAllItems = {new NetworkInfo(), new LoggerInfo(), new DataInfo(), new BleInfo(), new VersionInfo(), new CommsInfo(), new ConnectionInfo(), new RedrawInfo(), new PerformanceInfo()};
        InfoItem[] mItems = null;


        /**
         * Return number of entries in the adapter
         */
        @Override
        public int getCount() {
            return mItems.length;
        }

        /**
         * Return a specific item
         */
        @Override
        public Object getItem(int position) {
            // Rows are built by indexing mItems directly in getView, not through this method.
            return null;
        }

        /**
         * Return the id of a specific item
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Return a view for a position in the adapter
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView is not reused. Each call builds a fresh layout and re-reads the item's
            // details, so a redrawn row shows current values.
            LinearLayout view = newVerticalLayout();

            TextView title = newTextViewMedium(mItems[position].getLabel());
            view.addView(title);

            // A null result skips the small text line. An empty string still adds one.
            String d = mItems[position].getDetails();
            if (d != null) {
                TextView details = newTextViewSmall(d);
                view.addView(details);
            }

            View v = mItems[position].getView();
            if (v != null) {
                view.addView(v);
            }

            return view;
        }
    }

    protected class NetworkInfo extends InfoItem {

        NetworkInfo() {
            super("Network");
        }

        /**
         * Get the current network details SSID, IP address
         */
        @Override
        public String getDetails() {

            // The SSID and the bracketed IP are appended with no separator between them. If either
            // call throws IOException, the stack trace is printed and whatever was appended so far
            // is returned, possibly an empty string.
            StringBuilder sb = new StringBuilder();
            try {
                sb.append(LoggerDiscovery.getOurSSID());
                String ourIp = LoggerDiscovery.getOurIpAddress();

                if (ourIp != null) {
                    sb.append("(IP ").append(ourIp).append(")");
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return sb.toString();
        }
    }

    protected class LoggerInfo extends InfoItem {

        LoggerInfo() {
            super("Logger");
        }

        @Override
        public String getDetails() {
            EasySense.ConnectionStatus c = EasySense.getStatus();

            String s = new String();
            s += mContext.getString(c.getStringId());
            // Every status except sNotConnected adds " to " and the connected logger's name to the
            // status text.
            if (c != EasySense.ConnectionStatus.sNotConnected) {
                Loggers.getInstance();
                s += " to " + Loggers.getConnectedLogger().getName();
            }
            return s;
        }
    }

    protected class DataInfo extends InfoItem {

        DataInfo() {
            super("Data");
        }

        @Override
        public String getDetails() {
            String s = new String();
            // Each line ends in \r\n so that one text view shows them stacked. The final Duration
            // line has no line break.
            s += String.format("%d samples\r\n", Interface.getNumberOfSamples());
            s += String.format("%d channels\r\n", Interface.getNumberOfChannels());
            s += String.format("%d sensors\r\n", Interface.getNumberOfSensors());
            s += "Interval " + Interface.getIntervalInMicroSeconds() + "us\r\n";
            s += "Duration " + Interface.getLogDuration().getTimeAndUnits();
            return s;
        }

        @Override
        public boolean isEnabled() {
            // This item and every other item that overrides isEnabled show only when
            // featurePerformanceInfo is enabled.
            return EasySense.EasySenseFeature.featurePerformanceInfo.isEnabled();
        }
    }

    protected class BleInfo extends InfoItem {

        BleInfo() {
            super("BLE");
        }

        @Override
        public String getDetails() {

            String s = new String();

            // Sent and received packet counts share one line. Each error counter gets its own
            // line.
            s += String.format("Packets: %d tx, %d rx\r\n", EasySense.SystemCounters.cBlePacketsSent.getValue(), EasySense.SystemCounters.cBlePacketsRx.getValue());
            s += String.format("133Errors: %d\r\n", EasySense.SystemCounters.cBle133Errors.getValue());
            s += String.format("CalErrors; %d\r\n", EasySense.SystemCounters.cBleCalErrors.getValue());
            return s;
        }

        @Override
        public boolean isEnabled() {
            return EasySense.EasySenseFeature.featurePerformanceInfo.isEnabled();
        }
    }

    protected class ConnectionInfo extends InfoItem {

        ConnectionInfo() {
            super("Connections");
        }

        @Override
        public String getDetails() {
            String s = new String();

            EasySense.ConnectionStatus c = EasySense.getStatus();

            int connections = 0;
            // Client count is read only when connected as controller. Any other status reports 0
            // connections.
            if (c == EasySense.ConnectionStatus.sConnectedAsController) {
                connections = EasyDataServer.getNumberOfClients();
            }
            s += String.format("%d connections\r\n", connections);
            // The start-log and stop-log viewer counters are shown whatever the connection status.
            s += String.format("%d viewer start log\r\n", EasySense.SystemCounters.cStartLogToViewer.getValue());
            s += String.format("%d viewer stop log\r\n", EasySense.SystemCounters.cStopLogToViewer.getValue());

            return s;
        }
        @Override
        public boolean isEnabled() {
            return EasySense.EasySenseFeature.featurePerformanceInfo.isEnabled();
        }
    }

    protected class CommsInfo extends InfoItem {

        CommsInfo() {
            super("Comms");
        }

        @Override
        public String getDetails() {
            // Only the retry count is shown, as one line.
            return "Retry count " + EasySense.getCommsRetries();
        }
        @Override
        public boolean isEnabled() {
            return EasySense.EasySenseFeature.featurePerformanceInfo.isEnabled();
        }
    }

    protected class VersionInfo extends InfoItem {

        VersionInfo() {
            super("Version");
        }

        @Override
        public String getDetails() {
            // The version string is shown as returned. This item keeps the default isEnabled, so
            // it is listed whenever the adapter is built.
            return EasySense.getVersion();
        }
    }

    protected class RedrawInfo extends InfoItem {

        RedrawInfo() {
            super("Graph Update");
        }

        @Override
        public String getDetails() {

            // Requests, Updates and SmallText go on the first line. SensorViews and
            // SensorViewUpdates each get their own line.
            StringBuilder s = new StringBuilder();
            s.append("Requests ");
            s.append(Interface.getRedrawRequestCount());
            s.append(" Updates ");
            s.append(EasySense.getGraphUpdateCount());
            s.append(" SmallText=");
            s.append(ViewHelper.getSmallTextViewCount());
            s.append("\r\nSensorViews=");
            s.append(SensorView.getViewCount());
            s.append("\r\nSensorViewUpdates=");
            s.append(SensorView.getUpdateCount());
            return s.toString();
        }

        @Override
        public boolean isEnabled() {
            return EasySense.EasySenseFeature.featurePerformanceInfo.isEnabled();
        }
    }

    protected class PerformanceInfo extends InfoItem {

        PerformanceInfo() {
            super("Performance");
        }

        @Override
        public String getDetails() {
            // Null suppresses the details line, since this item's content comes entirely from
            // getView.
            return null;
        }

        @Override
        public View getView() {
            LinearLayout view = newVerticalLayout();
            view.setOrientation(LinearLayout.VERTICAL);

            // Builds one small text line per monitor index from 0 to getCount() - 1; a count of 0
            // yields an empty layout. For example, min 3, max 9, average 5 and 10 samples start
            // the line as "3..9 Avg=5 n=10", followed by the DT, DC, NS and DB values.
            for (int i = 0; i < PerformanceMonitor.getCount(); ++i) {
                LinearLayout vertical = newVerticalLayout();

                StringBuilder b = new StringBuilder();
                b.append(PerformanceMonitor.getMin(i));
                b.append("..").append(PerformanceMonitor.getMax(i));
                b.append(" Avg=").append(PerformanceMonitor.getAvg(i));
                b.append(" n=").append(PerformanceMonitor.getSamples(i));
                b.append(" DT=").append(PerformanceMonitor.getDrawTime(i));
                b.append(" DC=").append(PerformanceMonitor.getDrawCount(i));
                b.append(" NS=").append(PerformanceMonitor.getDrawNewSamplesCount(i));
                b.append(" DB=").append(PerformanceMonitor.getDataBlockTime(i));

                TextView t = newTextViewSmall(b.toString());
                vertical.addView(t);
                view.addView(vertical);
            }

            return view;
        }

        @Override
        public boolean isEnabled() {
            return EasySense.EasySenseFeature.featurePerformanceInfo.isEnabled();
        }
    }
}
