package com.quaderen.easysense;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class PopupFileRename extends Popup
{
    /**
     * Set in onAttach. The rename click uses it to close the dialog.
     */
    static PopupFileRename mThis = null;  // Allow refering to this popup elsewhere

    // State
    String mCurrentName = null;
    String mCurrentDirectory = null;
    ListView mRenameList = null;
    RenameAdaptor mRenameAdapter = null;
    int mViewWidth = 400;

    // Create a new instance of the popup
    static PopupFileRename newInstance(int num)
    {
        return new PopupFileRename();
    }

    /**
     * d must end with a path separator, because paths are built as d + s. s is the file name
     * including its extension.
     */
    public void setCurrentFileName(String d, String s) {
        mCurrentName = s;
        mCurrentDirectory = d;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mThis = this;
    }

    // Build the rename dialog
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // With no name there is nothing to rename, so the dialog is closed.
        if( mCurrentName == null ) {
            dismiss();
        }

        addTitle("File Rename");

        LinearLayout outer = newHorizontalLayout();

        LinearLayout minimumWidth = newMinimumWidth(mViewWidth);

        mRenameList = new ListView(mContext);
        mRenameAdapter = new RenameAdaptor(mContext);
        mRenameList.setAdapter(mRenameAdapter);
        AbsListView.LayoutParams layoutParamsList = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mRenameList.setLayoutParams(layoutParamsList);
        outer.addView(mRenameList);

        addLine(outer);
        addLine(minimumWidth);

        return( getRootView() );
    }

    // When leaving the popup updae the file list
    @Override
    public void onDetach() {
        super.onDetach();
        // Looks up the open-file popup by the tag "dialog" and refreshes it so its list shows the
        // new name. Nothing happens if no popup was shown under that tag.
        PopupFileOpen parent = (PopupFileOpen) getFragmentManager().findFragmentByTag("dialog");
        if( parent != null ) {
            parent.refresh();
        }
    }

    // Adaptor for managing ListView items
    public class RenameAdaptor extends BaseAdapter implements View.OnClickListener, TextWatcher
    {
        EditText mNewName = null;
        String mNewFileString = null;

        // Constructor
        public RenameAdaptor(Context c)
        {
            // The adapter has no mContext of its own, so this writes the enclosing popup's field.
            mContext = c;
        }

        public int getCount() {
            // Three fixed rows in order: the current name, the new-name field, and the rename
            // button.
            return 3;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // Add button to rename the file
        public void addButtonView(LinearLayout v)
        {
            Button rename = new Button(mContext);
            rename.setText("Rename");
            rename.setBackgroundColor(Color.DKGRAY);
            rename.setTextColor(Color.WHITE);
            rename.setOnClickListener(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            rename.setLayoutParams(params);
            v.addView(rename);
        }

        // Add widget to display the current name
        public void addCurrentFileView( LinearLayout v )
        {
            v.addView(newTextViewMedium("Current Name"));
            v.addView(newTextViewSmall(mCurrentName));
            v.addView(newHorizontalLayout());
        }

        // Add widget to show and receive the new file name
        public void addNewFileView( LinearLayout v )
        {
            v.addView(newTextViewMedium("New Name"));
            LinearLayout inner = newHorizontalLayout();
            ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            inner.setLayoutParams(lparams);
            mNewName = new EditText(mContext);
            mNewName.setInputType(InputType.TYPE_CLASS_TEXT);
            ViewGroup.LayoutParams nameParams = new ViewGroup.LayoutParams(mViewWidth / 2,ViewGroup.LayoutParams.WRAP_CONTENT);
            mNewName.setLayoutParams(nameParams);
            mNewName.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
            // The name is split on dots. The base is prefilled only when there is exactly one dot,
            // and the label shows the second token as the extension.
            String[] tokens = mCurrentName.split("\\.");
            // mRenameAdapter is the instance that owns this method once the popup has created it,
            // so edits, and the prefilled name, land in mNewFileString.
            mNewName.addTextChangedListener(mRenameAdapter);
            if( tokens.length == 2 ) {
                mNewName.setText(tokens[0]);
            }
            inner.addView(mNewName);
            // A name with no dot has no extension to show
            TextView extension = newTextViewMedium(tokens.length > 1 ? "." + tokens[tokens.length - 1] : "");
            extension.setGravity(Gravity.RIGHT);
            inner.addView(extension);
            v.addView(inner);
        }

        /***
         * Get the view for each item to display in the dialog
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so each call builds a new row. For row 1 this means a new
            // EditText and a new watcher.
            LinearLayout v = newVerticalLayout();
            v.setPadding( 10,10,10,5);
            v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            switch (position) {
                case 0:
                    addCurrentFileView(v);
                    break;
                case 1:
                    addNewFileView(v);
                    break;
                case 2:
                    addButtonView(v);
                    break;
                default:
                    break;
            }

            return v;
        }

        /***
         * Respond to any button clicks to perform the rename operation
         */
        @Override
        public void onClick(View view) {
            // mNewFileString holds the prefilled or edited name; it is null only for a name with
            // no single extension, until the field is edited.
            if( mNewFileString != null ) {
                // Get current file
                File fCurrent = new File(mCurrentDirectory + mCurrentName);
                // The new name keeps the old extension, as the label shows: "data.csv" renamed to
                // "x" becomes "x.csv".
                int dot = mCurrentName.lastIndexOf('.');
                File fNew = new File(mCurrentDirectory + mNewFileString + (dot < 0 ? "" : mCurrentName.substring(dot)));
                // An existing file is never overwritten. The user is alerted instead and the
                // dialog stays open.
                if (fNew.exists() == false) {
                    if (fCurrent.renameTo(fNew) == false) {
                        new AlertUser(mContext, AlertUser.Alert.aRenameFailed);
                    }
                    // The dialog closes after the attempt even when renameTo failed, so the alert
                    // shows alone.
                    mThis.dismiss();
                } else {
                    new AlertUser(mContext, AlertUser.Alert.aRenameFileAlreadyExists);
                }
            }
        }

        // Respond to changes in the text field and track the latest label
        @Override
        public void afterTextChanged(Editable editable) {
            mNewFileString = editable.toString();
        }

        // Preceeding text changes
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // New text change
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    }


}
