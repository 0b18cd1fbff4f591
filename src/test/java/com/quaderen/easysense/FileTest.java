/*
 * Checks opening, sharing, renaming, deleting and re-saving EasySense data files through the app's
 * popups. Files are written into the activity's files directory in the format the app reads; open
 * then picks a file by name from the Open popup's list and gives the loading task 1.5 s of looper
 * time. alertShown reads back the message of an AlertUser dialog that is still showing.
 * GraphScreenTest reuses HEADERS, write, writeSample and open to set up its own screen.
 */
package com.quaderen.easysense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FileTest {

    /**
     * The headers declare two channels, Force in N from -10 to 10 and Voltage in V from 0 to 5,
     * the title "Cart run" and five continuous readings; each AD line after them holds one reading
     * for both channels, Force first. Interval 5000000 is in the units that make 300000000 thirty
     * seconds in GraphScreenTest, so readings here are 0.5 s apart.
     */
    static final String HEADERS = "EasySense Data File\n[Common]\nSetupFile=0\nProgMode=Graph_Timebase\n[Graphical]\n"
            + "Datamode=Continuous,5\nInterval=5000000\nGraphParam=0,Title,Cart run\n"
            + "Header=0,Force,N,-10.0,10.0,-10.0,10.0,2,1\nHeader=1,Voltage,V,0.0,5.0,0.0,5.0,2,1\n";

    /** Writes a data file as the app does: UTF-16 with a byte order mark and CRLF line ends. */
    static File write(String name, String content) throws Exception {
        File f = new File(EasysenseStart.activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Each \n becomes \r\n before encoding, and Java's UTF_16 charset writes a byte order
            // mark ahead of the big-endian text.
            out.write(content.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_16));
        }
        return f;
    }

    static File writeSample(String name) throws Exception {
        // Five readings: Force runs 1.5 to 2.5 and Voltage 2.25 to 3.25, both in steps of 0.25.
        return write(name, HEADERS + "AD=1.5,2.25\nAD=1.75,2.5\nAD=2.0,2.75\nAD=2.25,3.0\nAD=2.5,3.25\n");
    }

    static ListView fileList() {
        return EasysenseStart.findInPopup(ListView.class).get(0);
    }

    static ArrayList<String> listed() {
        ArrayList<String> names = new ArrayList<String>();
        // Names are taken from each row's text in list order, so an index here is also the row's
        // position in the list.
        for (PopupFileOpen.FileNameView row : EasysenseStart.findInPopup(PopupFileOpen.FileNameView.class))
            names.add(row.mText.getText().toString());
        return names;
    }

    /** Opens a file through the Open popup and waits for the task to finish. */
    static void open(String name) throws Exception {
        EasysenseStart.menu(R.id.action_open);
        int row = listed().indexOf(name);
        assertTrue(name + " in " + listed(), row >= 0);
        // Clicks the row as the list itself would, with its position passed as the id too.
        fileList().performItemClick(fileList().getChildAt(row), row, row);
        EasysenseStart.run(1500);
    }

    /** A long press on a row, as the list passes it on. */
    static void longPress(int row) {
        ListView list = fileList();
        // Calls the long-click listener directly, with the arguments the list would pass to it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
    }

    static String alertShown() {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is an AlertUser that is still showing, so an alert
        // dismissed earlier reads as none.
        return alert instanceof AlertUser && alert.isShowing()
                ? ((TextView) alert.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void openShowsTheFilesChannelsSamplesAndTitle() throws Exception {
        EasysenseStart.start();
        File file = writeSample("cart.ssl");
        write("notes.txt", "not listed");
        open("cart.ssl");
        assertEquals(2, Interface.getNumberOfChannels());
        assertEquals("Force", Interface.getChannelName(0));
        assertEquals("V", Interface.getChannelUnits(1));
        assertEquals(5, Interface.getChannel(0).getNoOfSamples());
        // Index 2 of Force is the third AD line, 2.0; index 4 of Voltage is the last one, 3.25.
        assertEquals(2.0f, Interface.getChannel(0).getSample(2), 0.001f);
        assertEquals(3.25f, Interface.getChannel(1).getSample(4), 0.001f);
        assertEquals("Cart run", Interface.getTitle());
        // A file loaded for viewing leaves the app not ready to record.
        assertFalse(EasySense.isReadyToRecord());
        assertEquals(file.getPath(), Interface.getLoadedFilePath());
        // The table's list has one row for each of the five readings.
        assertEquals(5, ((ListView) EasysenseStart.activity.findViewById(R.id.mylist)).getAdapter().getCount());
        assertTrue(AppDriver.texts(EasysenseStart.activity.findViewById(R.id.tableContainer)).contains("Force"));
    }

    @Test
    public void blankValueReloadsInItsPlace() throws Exception {
        EasysenseStart.start();
        // The middle reading has an empty Force value, while its Voltage value is present.
        write("gap.ssl", HEADERS + "AD=1.5,2.25\nAD=,2.5\nAD=2.0,2.75\n");
        open("gap.ssl");
        // The empty value loads as NaN, and the reading after it keeps index 2 rather than moving
        // up.
        assertTrue(Float.isNaN(Interface.getChannel(0).getSample(1)));
        assertEquals(2.0f, Interface.getChannel(0).getSample(2), 0.001f);
    }

    @Test
    public void badFilesGiveTheirAlertAndLeaveNothingLoaded() throws Exception {
        EasysenseStart.start();
        writeSample("good.ssl");
        open("good.ssl");
        // Each bad file breaks one rule: short.ssl gives one value where the headers declare two
        // channels, noheader.ssl renumbers the first header so channel 0 has none, and ascii.ssl
        // is single-byte text with no readings.
        for (String bad : Arrays.asList("short.ssl", "noheader.ssl", "ascii.ssl")) {
            // Clears earlier dialogs so alertShown sees only the alert for this file.
            ShadowDialog.reset();
            if (bad.equals("short.ssl"))
                write(bad, HEADERS + "AD=1.5\n");
            else if (bad.equals("noheader.ssl"))
                write(bad, HEADERS.replace("Header=0", "Header=7") + "AD=1.5,2.25\n");
            else
                try (FileOutputStream out = new FileOutputStream(new File(EasysenseStart.activity.getFilesDir(), bad))) {
                    out.write(HEADERS.getBytes(StandardCharsets.US_ASCII));
                }
            open(bad);
            // Each file must give aFileReadFail and leave no channels, even though good.ssl had
            // been loaded just before.
            assertEquals(bad, AlertUser.Alert.aFileReadFail.getString(), alertShown());
            assertEquals(bad, 0, Interface.getNumberOfChannels());
        }
    }

    @Test
    public void moveRenamesRefusesATakenNameAndDeleteRemoves() throws Exception {
        EasysenseStart.start();
        writeSample("a.ssl");
        writeSample("b.ssl");
        write("c.csv", "Time,Force\n");
        EasysenseStart.menu(R.id.action_open);
        // The prefilled name "a" is taken by the file itself
        assertEquals(AlertUser.Alert.aRenameFileAlreadyExists.getString(), rename("a.ssl", null));
        ShadowDialog.getLatestDialog().dismiss();
        // The alert and then the current popup are closed before the next attempt.
        EasysenseStart.popup().dismiss();
        EasysenseStart.run(300);
        // Renaming a.ssl to b collides with the b.ssl already written.
        assertEquals(AlertUser.Alert.aRenameFileAlreadyExists.getString(), rename("a.ssl", "b"));
        ShadowDialog.getLatestDialog().dismiss();
        EasysenseStart.popup().dismiss();
        EasysenseStart.run(300);
        rename("a.ssl", "renamed");
        assertTrue(listed().contains("renamed.ssl"));
        assertFalse(listed().contains("a.ssl"));
        // The extension is kept: c.csv renamed to d becomes d.csv.
        rename("c.csv", "d");
        assertTrue(listed().contains("d.csv"));

        // The long press inside row shows the Delete button; deleting must remove the file from
        // the list and from disk.
        row("b.ssl").mDeleteButton.performClick();
        EasysenseStart.run(300);
        assertFalse(listed().contains("b.ssl"));
        assertFalse(new File(EasysenseStart.activity.getFilesDir(), "b.ssl").exists());
    }

    /** A long press on a file's row, which shows its Delete and Move buttons. */
    static PopupFileOpen.FileNameView row(String name) throws Exception {
        int row = listed().indexOf(name);
        longPress(row);
        EasysenseStart.run(300);
        // The row views are looked up again after the long press, and the one at the same index is
        // returned.
        return EasysenseStart.findInPopup(PopupFileOpen.FileNameView.class).get(row);
    }

    /** Move, a new name typed (or the prefilled one kept), then Rename: the alert it gives, if any. */
    static String rename(String file, String newName) throws Exception {
        row(file).mRenameButton.performClick();
        EasysenseStart.run(500);
        // null leaves the prefilled name in the field untouched.
        if (newName != null)
            EasysenseStart.findInPopup(EditText.class).get(0).setText(newName);
        AppDriver.button("Rename");
        EasysenseStart.run(500);
        return alertShown();
    }

    @Test
    public void shareOffersTheLoadedFileAndNeedsData() throws Exception {
        EasysenseStart.start();
        // HEADERS alone makes a file with no readings, so Share must give aNoDataAvailable rather
        // than start a share.
        write("empty.ssl", HEADERS);
        open("empty.ssl");
        EasysenseStart.menu(R.id.action_email);
        assertEquals(AlertUser.Alert.aNoDataAvailable.getString(), alertShown());

        File file = writeSample("cart.ssl");
        open("cart.ssl");
        EasysenseStart.menu(R.id.action_email);
        // Share starts a chooser that wraps an ACTION_SEND_MULTIPLE intent.
        Intent chooser = shadowOf(EasysenseStart.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Read permission must be granted on the content URI, which must come from the app's file
        // provider authority.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content", uri.getScheme());
        assertEquals("com.quaderen.easysense.fileprovider", uri.getAuthority());
        try (InputStream in = EasysenseStart.activity.getContentResolver().openInputStream(uri)) {
            // Reading through the content resolver must give exactly as many bytes as the file on
            // disk.
            assertEquals(file.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void titleChangeSavesAFileThatOpensAgainTheSame() throws Exception {
        EasysenseStart.start();
        writeSample("cart.ssl");
        open("cart.ssl");
        EasysenseStart.menu(R.id.action_title);
        EasysenseStart.findInPopup(EditText.class).get(0).setText("Second run");
        // Saved where a comma is the decimal separator
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            AppDriver.button("Done");
            EasysenseStart.run(500);
        } finally {
            // Restored in finally so later tests keep the original default even when Done throws.
            Locale.setDefault(locale);
        }
        // Changing the title saves the data, and the loaded path then points at the saved file.
        String saved = Interface.getLoadedFilePath();
        // Clearing first makes sure every value checked next comes from reopening the saved file.
        Interface.clearAllChannels();
        open(new File(saved).getName());
        assertEquals("Second run", Interface.getTitle());
        assertEquals(2, Interface.getNumberOfChannels());
        assertEquals("Voltage", Interface.getChannelName(1));
        assertEquals(5, Interface.getChannel(1).getNoOfSamples());
        // Voltage index 2 reads 2.75 again, so the comma-separated save reads back to the same
        // numbers.
        assertEquals(2.75f, Interface.getChannel(1).getSample(2), 0.001f);
    }
}
