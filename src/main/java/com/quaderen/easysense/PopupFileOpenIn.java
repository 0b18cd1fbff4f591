/*
 * On creation it first tries a plain share chooser for the loaded file. If no activity can handle
 * that, it falls back to an email chooser that also offers, as extra entries, send handlers whose
 * package name contains "Drive" or "docs", and then finishes the host activity. It returns a
 * horizontal layout and wires a control button to reopen the chooser. ChooserTask does no
 * background work; its onPostExecute opens the chooser and then dismisses its progress indicator.
 */
package com.quaderen.easysense;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PopupFileOpenIn extends Popup
{
    // Create a new instance of the popup
    static PopupFileOpenIn newInstance(int num)
    {
        return new PopupFileOpenIn();
    }

    /**
     * Shares the loaded file, if any, through the app's FileProvider. Returns false when no app
     * could take the share, so that the email and drive chooser is tried instead.
     */
    public boolean openChooser()
    {
        boolean bSuccess = true;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain" );
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Here is your file");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "This is an email from an Android test app");
        String filePath = Interface.getLoadedFilePath();
        // With no loaded file, the share carries only the subject and text.
        if( filePath != null ) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, "com.quaderen.easysense.fileprovider", new File(filePath)));
            // The read grant lets the receiving app open the content URI it is given.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            startActivity(Intent.createChooser(sendIntent, "Send file to:"));
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is mapped to false; onCreateView uses that result to
            // try the email fallback.
            bSuccess = false;
        }

        return( bSuccess );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = newHorizontalLayout();

        // Email file
        if(openChooser() == false ) {
            try {
                String filePath = Interface.getLoadedFilePath();
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EasySense");
                if( filePath != null ) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Interface.getLoadedFilePath()));
                }
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                // The mailto: data limits ACTION_SENDTO to apps that handle email addresses.
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PackageManager pm = getActivity().getPackageManager();

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain" );

                Intent openInChooser = Intent.createChooser(emailIntent, "Share File");
                // All text/plain ACTION_SEND handlers are queried. Only those whose package name
                // contains "Drive" or "docs" (case-sensitive) are kept, so a package ending in
                // ".docs" matches.
                List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
                List<LabeledIntent> intentList = new ArrayList<>();
                for (int i = 0; i < resInfo.size(); i++) {
                    // Repackage matching activities in a LabeledIntent
                    ResolveInfo ri = resInfo.get(i);
                    String packageName = ri.activityInfo.packageName;
                    if (packageName.contains("Drive") || packageName.contains("docs")) {
                        Intent shareIntent = new Intent();
                        shareIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        if (filePath != null) {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Interface.getLoadedFilePath()));
                        }

                        // LabeledIntent carries the app's own label and icon into the chooser.
                        intentList.add(new LabeledIntent(shareIntent, packageName, ri.loadLabel(pm), ri.icon));
                    }
                }

                // convert intentList to array from share
                LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
                // EXTRA_INITIAL_INTENTS lists these targets in the chooser alongside the email
                // apps.
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                getActivity().startActivity(openInChooser);
                // The host activity closes right after the chooser starts.
                getActivity().finish();
            } catch (Exception e) {
            }
        }

        // Add a button that will open the file sharing menu
        Button b = newControlButton("Press me", Gravity.CENTER);
        b.setOnClickListener( new ButtonPressChooser());

        return( v );
    }

    // Task that shows progress and then opens the chooser
    private class ChooserTask extends AsyncTask<String, Void, Void> {

        ProgressIndicator mDialog = null;
        AlertUser.Alert mAlert = AlertUser.Alert.aNoAlert;

        ChooserTask()
        {
            // The indicator is created on the thread that builds the task and is made
            // non-cancelable, so it stays until onPostExecute dismisses it.
            mDialog = ProgressIndicator.newInstance(getActivity().getFragmentManager(), "Preparing chooser");
            mDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(Void resutl) {

            super.onPostExecute(resutl);

            // The chooser opens on the UI thread, and only then is the progress indicator removed.
            openChooser();
            mDialog.dismiss();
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
            return( null );
        }
    }


    // Open the file sharing chooser when the button is pressed
    private class ButtonPressChooser implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            openChooser();
        }
    }

}
