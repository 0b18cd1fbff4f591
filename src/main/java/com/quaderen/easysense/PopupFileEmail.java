/*
 * Shares the currently loaded data file through a system "Send to" chooser as soon as the popup's
 * view is created. The file path is turned into a content URI through the app's FileProvider and
 * placed in a multiple-send intent. A short toast appears if no app can take the intent. The popup
 * builds no visible layout of its own.
 */
package com.quaderen.easysense;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class PopupFileEmail extends Popup
{
    // Create a new instance of the popup
    static PopupFileEmail newInstance(int num)
    {
        return new PopupFileEmail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        addTitle("Send to ...");

        String filePath = Interface.getLoadedFilePath();

        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "EasySense");
        sendIntent.setType("text/plain");

        // getUriForFile maps the plain path to a content URI under the provider authority, so
        // receiving apps get a URI rather than a raw file path.
        Uri uri = FileProvider.getUriForFile(mContext, "com.quaderen.easysense.fileprovider", new File(filePath));
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start work whether or not mContext is an Activity
            // context.
            mContext.startActivity(Intent.createChooser(sendIntent, "Send to:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mContext, "Sorry No email Application was found",
                    Toast.LENGTH_SHORT).show();
        }

        return null;
    }
}
