/*
 * Exercises the Drive backup screen against a local folder per account, from account choice
 * through per-album and full uploads to the trial gate. The hide helper puts pictures into an
 * album with the app's own copy routine and registers the album's key. openAndConnect opens the
 * screen and picks the offered account, and the rows, row, drive and driveFiles helpers read back
 * the list and the uploaded files. Uploads complete asynchronously, so tests wait for the row
 * counts or folder contents to settle. The trial tests set the stored trial start time relative to
 * now and check which dialog the screen shows.
 */
package com.elravan.gallerylock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elravan.gallerylock.dialog.AccountSelectDialog;
import com.elravan.gallerylock.googleDrive.GoogleDriveDataListActivity;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.vault.VaultService;
import com.elravan.gallerylock.util.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Backup to Google Drive (the stand-in keeps the Drive in <files>/drive): connecting with a device
 * account, listing what each album has to upload, uploading, and the 7-day trial in front of it.
 */
public class GoogleDriveTest extends RobolectricHost {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void accounts() {
        // Two accounts of different types are added so the test can check that the picker offers
        // only the Google one.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@work.example", "com.example"));
    }

    /** Hides new pictures from the folder into the album the app's way and lists the album. */
    private void hide(String album, String folder, String... names) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        ArrayList<FileItem> add = new ArrayList<>();
        for (String name : names) {
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Each file's bytes are its folder and name, so an uploaded copy can be traced
                // back to the file it came from.
                out.write((folder + "/" + name).getBytes());
            }
            add.add(new FileItem(0, file.getPath(), name, 10, 10, false, false));
        }
        // A null callback is passed because no progress is watched here.
        VaultService.hideFilesCopy(app, new ArrayList<>(add), add, album, null, add.size());
        AlbumStorage storage = AlbumStorage.getInstance(app);
        ArrayList<String> keys = (ArrayList<String>) storage.load("keys");
        // Without a saved key list, the default holds "main" and "recycleBin". The album key is
        // appended only if absent, so repeated calls don't duplicate it.
        if (keys == null) keys = new ArrayList<>(Arrays.asList("main", "recycleBin"));
        if (!keys.contains(album)) keys.add(album);
        storage.save("keys", keys);
    }

    /** Opens the screen as the side menu does and picks the Google account offered. */
    private GoogleDriveDataListActivity openAndConnect() {
        GoogleDriveDataListActivity screen = Robolectric.buildActivity(GoogleDriveDataListActivity.class,
                new Intent(app, GoogleDriveDataListActivity.class)).setup().get();
        idle();
        // The screen opens the account picker right away.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AccountSelectDialog);
        ListView accounts = (ListView) dialog.findViewById(R.id.accountList);
        assertEquals("only Google accounts are offered", 1, accounts.getAdapter().getCount());
        assertEquals("me@gmail.com", accounts.getAdapter().getItem(0));
        // Picking row 0 connects with the only account the picker holds.
        accounts.performItemClick(null, 0, 0);
        idle();
        return screen;
    }

    /** "name: count" of each row. */
    private static ArrayList<String> rows(GoogleDriveDataListActivity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.mRecycleView);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only laid-out rows in display order. The tests sort them, since that order is
            // not asserted.
            rows.add(text(list.getChildAt(i), R.id.name) + ": " + text(list.getChildAt(i), R.id.upSize));
        }
        return rows;
    }

    private static View row(GoogleDriveDataListActivity screen, String name) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.mRecycleView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.name).equals(name)) return list.getChildAt(i);
        }
        // The error lists the rows present, so a missing album is easier to diagnose.
        throw new AssertionError("no row " + name + " in " + rows(screen));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private File drive(String path) {
        // Uploaded content for the picked account lives under the app's files folder, in a
        // subfolder per account.
        return new File(new File(app.getFilesDir(), "drive/me@gmail.com"), path);
    }

    /** The Drive files of the folder (sidecars left out). */
    private TreeSet<String> driveFiles(String folder) {
        TreeSet<String> names = new TreeSet<>();
        String[] all = drive(folder).list();
        // list() returns null for a missing folder, which is treated here as empty.
        for (String name : all == null ? new String[0] : all) {
            // Files ending in .meta and names starting with a dot sit beside the uploads and are
            // left out.
            if (!name.endsWith(".meta") && !name.startsWith(".")) names.add(name);
        }
        return names;
    }

    @Test
    public void pickingTheAccountConnectsAndListsWhatEachAlbumHasToUpload() throws Exception {
        hide("main", "DCIM", "a.jpg", "b.jpg");
        hide("trip", "DCIM", "c.jpg");
        GoogleDriveDataListActivity screen = openAndConnect();

        assertEquals("me@gmail.com", ((TextView) screen.findViewById(R.id.googleAccount)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutLoginAccount).getVisibility());
        // Connecting creates a folder named after the app at the root.
        assertTrue("the app folder is made on first use", drive(app.getString(R.string.app_name)).isDirectory());
        // Each album shows how many of its items are not yet uploaded: 2 for main and 1 for trip.
        assertEquals(Arrays.asList(app.getString(R.string.nameMainAlbum) + ": 2 to upload", "trip: 1 to upload"),
                new ArrayList<>(new TreeSet<>(rows(screen))));
    }

    @Test
    public void uploadCopiesAnAlbumOnceAndUploadAllDoesTheRest() throws Exception {
        hide("main", "DCIM", "m.jpg");
        hide("trip", "DCIM", "a.jpg", "b.jpg");
        GoogleDriveDataListActivity screen = openAndConnect();
        View trip = row(screen, "trip");
        trip.findViewById(R.id.upload).performClick();
        // While uploading, the row swaps its upload button for a progress circle.
        assertEquals(View.VISIBLE, trip.findViewById(R.id.circleProgress).getVisibility());
        assertEquals(View.GONE, trip.findViewById(R.id.upload).getVisibility());
        waitFor(() -> "0 to upload".equals(text(trip, R.id.upSize)));
        // Both trip pictures land in the trip folder under the top-level folder, and their content
        // is checked against the source bytes.
        assertEquals(new TreeSet<>(Arrays.asList("a.jpg", "b.jpg")), driveFiles("Calculator/trip"));
        assertArrayEquals("DCIM/a.jpg".getBytes(), Files.readAllBytes(drive("Calculator/trip/a.jpg").toPath()));

        // another a.jpg, from another folder: only it is new
        hide("trip", "Download", "a.jpg");
        // Reopening refreshes the counts: main was never uploaded and trip has only the new file,
        // so each shows 1.
        screen = openAndConnect();
        assertEquals(Arrays.asList(app.getString(R.string.nameMainAlbum) + ": 1 to upload", "trip: 1 to upload"),
                new ArrayList<>(new TreeSet<>(rows(screen))));
        shadowOf(screen).clickMenuItem(R.id.allUpload);
        idle();
        waitFor(() -> driveFiles("Calculator/main").size() == 1 && driveFiles("Calculator/trip").size() == 3);
        // The second a.jpg doesn't overwrite the first. It is renamed "a (2).jpg" and holds the
        // Download file's bytes.
        assertEquals(new TreeSet<>(Arrays.asList("a.jpg", "a (2).jpg", "b.jpg")), driveFiles("Calculator/trip"));
        assertArrayEquals("Download/a.jpg".getBytes(), Files.readAllBytes(drive("Calculator/trip/a (2).jpg").toPath()));
        assertEquals("one app folder, one folder per album",
                new TreeSet<>(Arrays.asList("main", "trip")), driveFiles("Calculator"));
        // The root holds a single entry.
        assertEquals(1, driveFiles("").size());
    }

    @Test
    public void pastTheTrialTheScreenOffersPremium() {
        // Eight days and one minute ago is past the 7-day trial, so the screen shows a tip dialog
        // instead of the account picker.
        ImageUtils.setParam(app, "driveTryTime", System.currentTimeMillis() - 8 * DAY - 60000);
        GoogleDriveDataListActivity screen = Robolectric.buildActivity(GoogleDriveDataListActivity.class,
                new Intent(app, GoogleDriveDataListActivity.class)).setup().get();
        idle();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button leads to AdvancedActivity, and nothing is written to the root.
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(AdvancedActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue("nothing reached the Drive", driveFiles("").isEmpty());
    }

    @Test
    public void theTrialEndsAfterItsLastDayAndAClockSetBackEndsIt() {
        // Seven days and one hour ago still opens the account picker, with the tip built for 0
        // days left.
        ImageUtils.setParam(app, "driveTryTime", System.currentTimeMillis() - 7 * DAY - 3600000);
        GoogleDriveDataListActivity screen = Robolectric.buildActivity(GoogleDriveDataListActivity.class,
                new Intent(app, GoogleDriveDataListActivity.class)).setup().get();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AccountSelectDialog);
        assertEquals(app.getString(R.string.tryTip, 0), text(screen.getWindow().getDecorView(), R.id.tryTipText));

        // A start time 2 days in the future counts as expired and shows the alert dialog rather
        // than the picker.
        ImageUtils.setParam(app, "driveTryTime", System.currentTimeMillis() + 2 * DAY);
        Robolectric.buildActivity(GoogleDriveDataListActivity.class,
                new Intent(app, GoogleDriveDataListActivity.class)).setup();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
