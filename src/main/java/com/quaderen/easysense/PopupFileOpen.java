/*
 * Lists the .ssl and .csv files in the app's internal files folder, opens one in a background task
 * when it is tapped, and lets a long press show delete and rename buttons on one row. The adapter
 * keeps one selected position, mButtonPosition, and only that row draws its buttons. The rename
 * listener reads that position, while the delete listener reads the row index stored as a tag on
 * the delete button. Opening a file goes through FileOpenTask: its constructor shows progress on
 * the tapping thread, doInBackground loads and checks the file, and onPostExecute redraws and
 * raises any alert. refresh() re-reads the folder; PopupFileRename calls it when it detaches.
 */
package com.quaderen.easysense;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PopupFileOpen extends Popup
{
    /**
     * Set in onAttach to the most recently attached instance; the item click listener dismisses
     * the popup through it.
     */
    static PopupFileOpen mThis = null;  // Allow refering to this popup elsewhere

    ListView mFileList = null;

    // File data
    private List<String> mItem = null;       // Fileame of each item in the current folder
    private FileListAdapter mFileListAdapter = null;
    private FileDeleteClickListener mDeleteListener = new FileDeleteClickListener();
    private FileRenameClickListener mRenameListener = new FileRenameClickListener();
    String mRoot = null;            // Root folder path
    /**
     * Always ends with "/", so a file name from mItem can be appended directly to form a full
     * path.
     */
    String mDirectoryPath = null;   // Current folder path

    // Create a new instance of the popup
    static PopupFileOpen newInstance(int num)
    {
        return new PopupFileOpen();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mThis = this;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The adapter exists only after onCreateView, so a resume before that does nothing.
        if( mFileListAdapter != null ) {
            mFileListAdapter.notifyDataSetChanged();
        }
    }

    public void refresh()
    {
        if( mFileListAdapter != null ) {
            // The selection is cleared before re-reading, so a stale position cannot leave buttons
            // on a row that now holds a different file.
            mFileListAdapter.hideButtons();
            mFileListAdapter.getFileData();
            mFileListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        addTitle(mContext.getString(R.string.POP_SAVED_FILES_TITLE));

        mDirectoryPath = mContext.getFilesDir() + "/";

        LinearLayout l = newVerticalLayout();

        mFileList = new ListView(mContext);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mFileList.setLayoutParams(lp);

        // Get list of files
        mItem = new ArrayList<>();
        mFileListAdapter = new FileListAdapter(mContext);
        // The listing is filled before setAdapter, so the list's first layout already has the
        // right count.
        mFileListAdapter.getFileData();
        mFileListAdapter.notifyDataSetChanged();
        l.addView(newMinimumWidth(250));
        mFileList.setAdapter(mFileListAdapter);
        mFileList.setOnItemClickListener(new FileItemClickListener());
        mFileList.setOnItemLongClickListener(new FileLongClickListener());
        l.addView(mFileList);

        addLine(l);

        return( getRootView() );
    }

    // Thread to open a new data file
    private class FileOpenTask extends AsyncTask<String, Void, Void> {

        ProgressIndicator mDialog = null;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the UI thread.
         */
        AlertUser.Alert mAlert = AlertUser.Alert.aNoAlert;

        FileOpenTask()
        {
            // The constructor runs on the thread that creates the task, which is the click
            // handler, so progress shows before the background work starts.
            Interface.updateProgress("File Open","Reading data");
            Interface.showProgress();
        }

        @Override
        protected void onPostExecute(Void resutl) {

            Interface.hideProgress();
            Interface.redraw();

            if( mAlert != AlertUser.Alert.aNoAlert ) {
                new AlertUser(mContext, mAlert);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... file) {
            // Old data is cleared and recording is disabled before parsing, so nothing stale mixes
            // with the new file.
            Interface.prepareForNewData();
            EasySense.setReadyToRecord(false);
            SslFile ssl = new SslFile();
            ssl.setFilePath(file[0]);
            String errorToken = null;
            try {
                // load returns null on success, or a token naming what failed. Any token means
                // failure: "datamode" in any letter case gives aBadDataMode, and every other token
                // gives aFileReadFail.
                errorToken = ssl.load();
                Interface.setLoadedFilePath(ssl.getFilePath());
            } catch (IOException | RuntimeException e) {
                // A malformed line (a short row, a bad number, headers out of order) is a read
                // failure too.
                mAlert = AlertUser.Alert.aFileReadFail;
            }
            // The sample check runs only after a clean load. If 120 samples were actually read but
            // the file declares 100, the alert becomes aBadNumberSamples, yet the data stays
            // loaded and the viewers are still told about the new file.
            if( errorToken == null && mAlert == AlertUser.Alert.aNoAlert ) {
                // Double check number of samples read is valid
                int realNumberSamples = Interface.getMaxActualNumberOfSamples();
                if (realNumberSamples > Interface.getNumberOfSamples()) {
                    mAlert = AlertUser.Alert.aBadNumberSamples;
                }
                EasyDataServer.newFileToViewers();
            }
            if( errorToken != null ) {
                if( errorToken.toLowerCase().equals("datamode")) {
                    mAlert = AlertUser.Alert.aBadDataMode;
                } else {
                    mAlert = AlertUser.Alert.aFileReadFail;
                }
            }
            // A file that failed to open leaves nothing half-loaded on screen.
            if( mAlert == AlertUser.Alert.aFileReadFail || mAlert == AlertUser.Alert.aBadDataMode ) {
                Interface.reset();
                Interface.clearAllChannels();
            }

            return( null );
        }
    }


    // When a file item is clicked open it
    class FileItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
        {
            // Read SSL file
            FileOpenTask openTask = new FileOpenTask();
            // THREAD_POOL_EXECUTOR runs the load in parallel instead of queueing it behind other
            // tasks on the default serial executor. The full path is the folder path plus the
            // tapped name.
            openTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDirectoryPath + mItem.get(position));
            // The popup closes at once; the task keeps running and reports through Interface and
            // AlertUser.
            mThis.dismiss();
        }
    };


    // A long click shows or hides the delete button
    class FileLongClickListener implements ListView.OnItemLongClickListener
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id)
        {
            // Toggle delete button display state
            if( mFileListAdapter.isDeleteButtonShowing(position)) {
                mFileListAdapter.hideButtons();
            } else {
                mFileListAdapter.showButtons(position);
            }
            mFileListAdapter.notifyDataSetChanged();
            // Returning true consumes the long press, so the item click that opens the file does
            // not fire too.
            return( true );
        }
    }

    // Rename the selected file ...
    class FileRenameClickListener implements Button.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            PopupFileRename popup = PopupFileRename.newInstance(0);
            // The adapter's button position is the row whose buttons are visible, and that row is
            // the one whose Move button was tapped.
            popup.setCurrentFileName(mDirectoryPath, mItem.get(mFileListAdapter.getButtonPosition()));
            popup.invokePopup(getFragmentManager(), "rename");
        }
    }

    // Delete the selected file ...
    class FileDeleteClickListener implements Button.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            Button b = (Button) v;
            // The tag holds the row index written by setData on every getView, so it stays correct
            // when row views are recycled.
            String filePath = mDirectoryPath + mItem.get((Integer) b.getTag());
            File file = new File(filePath);
            file.delete();
            mFileListAdapter.hideButtons();
            mFileListAdapter.getFileData();
            // The whole list is invalidated because the deleted entry shifts every later position.
            mFileListAdapter.notifyDataSetInvalidated();
        }
    }


    /**
     * One list row: delete and rename buttons on the left, then the file name. The buttons take no
     * width unless this row is selected.
     */
    protected class FileNameView extends LinearLayout
    {
        TextView mText = null;
        Button mDeleteButton = null;
        Button mRenameButton = null;
        LinearLayout.LayoutParams mButtonLayout = null;
        int mPosition = 0;

        public FileNameView(Context context, FileDeleteClickListener listener, FileRenameClickListener renameListener) {
            super(context);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setLayoutParams(lp);
            this.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            this.setOrientation(LinearLayout.HORIZONTAL);
            
            // Both buttons share this single LayoutParams object, so showButton changing its width
            // always resizes both together; a width of 0 collapses them.
            mButtonLayout = new LinearLayout.LayoutParams( 0,ViewGroup.LayoutParams.MATCH_PARENT);

            // Add the delete button
            mDeleteButton = ViewHelper.newButtonViewMedium(context, mContext.getString(R.string.BTN_DELETE), false);
            mDeleteButton.setLayoutParams(mButtonLayout);
            mDeleteButton.setOnClickListener(listener);
            mDeleteButton.setBackgroundColor(Color.RED);
            mDeleteButton.setTextColor(Color.WHITE);
            // Non-focusable buttons let the ListView still deliver item clicks and long clicks for
            // the row.
            mDeleteButton.setFocusable(false);

            mRenameButton = ViewHelper.newButtonViewMedium(context, mContext.getString(R.string.BTN_MOVE), false);
            mRenameButton.setLayoutParams(mButtonLayout);
            mRenameButton.setOnClickListener(renameListener);
            mRenameButton.setBackgroundColor(Color.DKGRAY);
            mRenameButton.setTextColor(Color.WHITE);
            mRenameButton.setFocusable(false);

            mText = ViewHelper.newTextViewSmall( context, "");
            mText.setPadding(15,15,15,15);

            this.addView(mDeleteButton);
            this.addView(mRenameButton);
            this.addView(mText);
        }

        public void setFileName( String name ) {
            mText.setText(name);
        }

        /**
         * Shown means WRAP_CONTENT width and VISIBLE; hidden means width 0 and INVISIBLE, so a
         * hidden button takes no space.
         */
        protected void showButton( Button b, boolean bShowing )
        {
            if( bShowing ) {
                mButtonLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                mButtonLayout.width = 0;
            }
            b.setLayoutParams(mButtonLayout);
            b.setVisibility(bShowing == true ? View.VISIBLE : View.INVISIBLE);
        }

        public void setButtonsShowing( boolean bShowing )
        {
            showButton( mDeleteButton, bShowing);
            showButton( mRenameButton, bShowing);
        }

        public void setData( int position, String name, boolean buttonShowing ) {
            setFileName(name);
            setButtonsShowing(buttonShowing);
            // Only the delete button carries the row index; the rename path uses the adapter's
            // button position instead.
            mDeleteButton.setTag(position);
        }

        public int getButtonTag() {
            return( (int)mDeleteButton.getTag() );
        }
    }

    // Adapter that shows a list of files
    public class FileListAdapter extends PopupListAdapter implements AdapterView.OnItemClickListener
    {
        LayoutInflater mInflater = null;
        /**
         * -1 means no row shows buttons; any other value is the single row that does.
         */
        final int NO_DELETE_BUTTON = -1;
        private int mButtonPosition = NO_DELETE_BUTTON;       // Position of the button to delete file
        ProgressDialog mProgress = null;
        int mGetViewCount = 0;

        public FileListAdapter(Context c)
        {
            mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Update files list
        public void updateFileList() {
        }

        // Show progress during file listing
        public File getFileData()
        {
            // The listing runs on the calling thread between show and dismiss, so the dialog is up
            // only for the duration of this call.
            mProgress = new ProgressDialog(mContext);
            mProgress.setMessage("Finding files");
            mProgress.show();
            File f = getListing( mDirectoryPath );
            if( mProgress.isShowing() ) {
                mProgress.dismiss();
            }
            return( f );
        }

        /***
         * Get a list of files in the current directory location
         * @param dirPath   Absolute path to folder/directory
         * @return          File object describing the folder
         */
        public File getListing( String dirPath )
        {
            File f = new File(dirPath);
            mItem = new ArrayList<String>();
            // mRoot is compared with equals, so dirPath must not be null.
            if( dirPath.equals(mRoot) == false ) {
                mItem.add(mRoot);
                mItem.add("../");
            }
            getListingFromOpenFile(f);
            return( f );
        }

        public void getListingFromOpenFile(File f)
        {
            long startDraw = System.currentTimeMillis();

            // listFiles returns the folder's direct entries only; subfolders are not searched.
            File[] files = f.listFiles();
            mItem.clear();
            for (int i = 0;i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory() == false) {
                    // Names are split on every dot, so only a name with exactly one dot and the
                    // exact, case-sensitive extension "ssl" or "csv" is kept. For example,
                    // "run1.csv" is listed, but "run.1.csv", "run1.CSV" and "notes" are not.
                    String[] tokens = file.getName().split("\\.");
                    if (tokens.length == 2) {
                        String fileExtension = tokens[1];
                        if (fileExtension.contentEquals("ssl") || fileExtension.contentEquals("csv")) {
                            mItem.add(file.getName());
                        }
                    }
                }
            }

            long endDraw = System.currentTimeMillis();
            // The log records how long the listing took in milliseconds.
            Zones.logFile.message("getListingFromOpenFile " + Long.toString(endDraw-startDraw) + "ms");
        }

        // Get the number of files in current folder/directory
        @Override
        public int getCount() {
            return( mItem.size());
        }

        public void hideButtons() {
            mButtonPosition = NO_DELETE_BUTTON;
        }

        public void showButtons( int position ) {
            mButtonPosition = position;
        }

        // Test if a file entry has a visible delete button
        public boolean isDeleteButtonShowing(int position) {
            return( mButtonPosition == position );
        }

        public int getButtonPosition() {
            return( mButtonPosition );
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            mGetViewCount++;
            // The cast holds because this adapter only ever creates FileNameView rows.
            FileNameView v = (FileNameView) convertView;
            if (v == null) {
                v = new FileNameView( mContext, mDeleteListener, mRenameListener);
            }
            // Every field is re-bound on each call, so a recycled row never keeps another file's
            // name, button state or tag.
            v.setData(position, mItem.get(position), mButtonPosition == position );
            return( v );
        }

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        }
    }

}
