/*
 * Walks the gallery import flow across its three screens and checks the vault that results, then
 * tests the scanning and copying helpers beneath it directly. The static helpers carry the flow.
 * picture writes real PNG files to external storage, and start builds an activity and drains its
 * queue. pickTwoFromTrip clicks from the gallery button through the folder list and grid, and
 * hands each result back up the chain by hand, because separately built activities do not deliver
 * results to each other here. finishedImportDialog and mainAlbumCounts then wait for the
 * background import to show its outcome. The later tests call VaultService and MediaScanner
 * directly to check progress reporting, cancellation, ordering and empty input.
 */
package com.elravan.gallerylock;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elravan.gallerylock.dialog.ProgressDialog3;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.vault.MediaScanner;
import com.elravan.gallerylock.tool.vault.VaultService;
import com.elravan.gallerylock.util.ImageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Import from the gallery: gallery button -> folder list -> folder grid -> lock -> copied into the
 * vault, from the main screen and from an album's own screen.
 */
public class GalleryImportTest extends RobolectricHost {

    /**
     * Resolves the path under external storage and writes the picture there, creating missing
     * folders. An existing file is overwritten.
     */
    static File picture(String relative) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), relative);
        return picture(file.getParentFile(), file.getName());
    }

    static File picture(File folder, String name) throws Exception {
        File file = new File(folder, name);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4x4 ARGB bitmap compressed as PNG gives a small but decodable image, whatever the
            // file's name or extension.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The row (or cell) of a list whose text view shows the given text, once laid out. */
    static View row(final RecyclerView list, final int textId, final String text) throws Exception {
        // A one-slot array lets the anonymous Callable hand the matching view back out, since it
        // can only read effectively final locals.
        final View[] found = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only laid-out children are searched, and they are re-read on each poll as layout
                // catches up. A row that is never laid out is never found.
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView view = (TextView) list.getChildAt(i).findViewById(textId);
                    if (view != null && text.equals(view.getText().toString())) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Waits for the main screen's album list to show the main album with this count. */
    static void mainAlbumCounts(MainActivity main, final String count) throws Exception {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.albumList);
        final String name = main.getString(R.string.nameMainAlbum);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stops at the first row with the main album's name and succeeds only when its
                // count text matches. Until that row is laid out, it keeps polling.
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if (name.equals(((TextView) row.findViewById(R.id.albumName)).getText().toString())) {
                        return count.equals(((TextView) row.findViewById(R.id.albumSize)).getText().toString());
                    }
                }
                return false;
            }
        });
    }

    /**
     * From the screen holding the gallery button to the locked selection of the first two items
     * of the folder "Trip", delivered back to that screen as Android would.
     */
    static void pickTwoFromTrip(Activity caller, int expectedRequest) throws Exception {
        // The caller starts the folder list for a result with its own request code: 1001 from the
        // main screen and 1000 from an album screen, as the two tests pass.
        caller.findViewById(R.id.operateGallery).performClick();
        idle();
        ShadowActivity.IntentForResult toList = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(MediaListActivity.class.getName(), toList.intent.getComponent().getClassName());
        assertEquals(expectedRequest, toList.requestCode);

        // The started intent is replayed into a new activity, so its extras reach the list as they
        // would on a device.
        MediaListActivity list = start(MediaListActivity.class, toList.intent);
        row((RecyclerView) list.findViewById(R.id.recycleView), R.id.mediaItemPath, "Trip").performClick();
        idle();
        ShadowActivity.IntentForResult toGrid = shadowOf(list).getNextStartedActivityForResult();
        // Opening a folder starts the grid for a result with request code 1001.
        assertEquals(1001, toGrid.requestCode);

        MediaGridActivity grid = start(MediaGridActivity.class, toGrid.intent);
        final RecyclerView cells = (RecyclerView) grid.findViewById(R.id.recycleView);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until at least two cells are laid out, since the folder's contents arrive
                // in the background.
                return cells.getChildCount() >= 2;
            }
        });
        View first = cells.getChildAt(0).findViewById(R.id.imageView);
        // Two taps on the same cell select it and then deselect it, so the lock button must be
        // hidden again.
        first.performClick();
        first.performClick();
        assertEquals("nothing selected, nothing to lock", View.GONE, grid.findViewById(R.id.lockBtn).getVisibility());
        first.performClick();
        cells.getChildAt(1).findViewById(R.id.imageView).performClick();
        // With two cells selected, locking finishes the grid with result code 3001. The list turns
        // this into 3003 for the caller.
        click(grid, R.id.lockBtn);
        assertTrue(grid.isFinishing());
        assertEquals(3001, shadowOf(grid).getResultCode());

        // Results are fed back in order, grid to list and then list to caller, because the caller
        // only receives the list's 3003 result after the list has handled the grid's.
        shadowOf(list).receiveResult(toGrid.intent, 3001, shadowOf(grid).getResultIntent());
        idle();
        assertTrue(list.isFinishing());
        assertEquals(3003, shadowOf(list).getResultCode());
        shadowOf(caller).receiveResult(toList.intent, 3003, shadowOf(list).getResultIntent());
        idle();
    }


    /** The import dialog, once it offers OK; its progress then reads 100%. */
    static Dialog finishedImportDialog() throws Exception {
        // Taken right away, before anything newer can be shown, so the wait below watches this
        // dialog.
        final Dialog importDialog = ShadowDialog.getLatestDialog();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return importDialog.findViewById(R.id.pd2Ok).getVisibility() == View.VISIBLE;
            }
        });
        // The OK button appears only once the import ends, so by then the percent text must read
        // 100%.
        assertEquals("100%", ((TextView) importDialog.findViewById(R.id.pd2Percent)).getText().toString());
        return importDialog;
    }

    @Test
    public void importFromMainScreenThenDeleteOriginals() throws Exception {
        final File a = picture("DCIM/Trip/a.png");
        final File b = picture("DCIM/Trip/b.png");
        // A picture in another folder, used to show that deleting originals touches only the
        // imported files.
        File other = picture("Pictures/Other/c.png");
        // With delete_origin on, closing the import dialog is expected to ask before removing the
        // originals.
        ImageUtils.setParam(app, "delete_origin", true);
        MainActivity main = start(MainActivity.class, new Intent());

        pickTwoFromTrip(main, 1001);

        Dialog importDialog = finishedImportDialog();
        ArrayList<MediaItem> rows = vaultRows();
        assertEquals(2, rows.size());
        for (MediaItem item : rows) {
            assertEquals("main", item.albumKey);
            // Copies land in the vault folder under the storage root and are tagged with the main
            // album's key.
            assertTrue(item.encryptPath.startsWith(root() + "picture/.safeBox/"));
            assertTrue(new File(item.encryptPath).isFile());
        }
        mainAlbumCounts(main, "2");
        // Importing copies the files, so the originals stay until the user confirms deletion.
        assertTrue("copied, not moved", a.isFile() && b.isFile());

        importDialog.findViewById(R.id.pd2Ok).performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes the originals in the background, hence the wait until both are gone.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !a.exists() && !b.exists();
            }
        });
        assertTrue(other.isFile());
        assertEquals(2, vaultRows().size());
    }

    @Test
    public void importFromAnAlbumScreenLandsInThatAlbum() throws Exception {
        final File a = picture("DCIM/Trip/a.png");
        picture("DCIM/Trip/b.png");
        ImageUtils.setParam(app, "delete_origin", false);
        // The screen's album key decides where imports go.
        final FolderActivity folder = start(FolderActivity.class, new Intent().putExtra("key", "important"));

        pickTwoFromTrip(folder, 1000);

        Dialog importDialog = finishedImportDialog();
        ArrayList<MediaItem> rows = vaultRows();
        assertEquals(2, rows.size());
        assertEquals("important", rows.get(0).albumKey);
        assertEquals("important", rows.get(1).albumKey);
        // The imported rows appear in the vault rows, in the album's stored list, and on the open
        // screen.
        assertEquals(2, ((ArrayList<?>) AlbumStorage.getInstance(app).load("important")).size());
        assertEquals(2, ((RecyclerView) folder.findViewById(R.id.recycleView)).getAdapter().getItemCount());

        importDialog.findViewById(R.id.pd2Ok).performClick();
        idle();
        assertFalse(importDialog.isShowing());
        // With delete_origin off, OK only dismisses the import dialog and no question follows, so
        // the latest dialog is still the import dialog.
        assertTrue("delete_origin off: nothing offered", ShadowDialog.getLatestDialog() == importDialog);
        assertTrue(a.isFile());
    }

    @Test
    public void filesLeftInTheVaultFolderAreRecoveredOnFirstStart() throws Exception {
        File box = new File(root() + "picture/.safeBox/");
        // Only names with the vault prefix are recovered. The name ending in "video" is stored as
        // a video, the other as a picture.
        File picture = picture(box, "!!!Calculator_file!!!_abc");
        File video = picture(box, "!!!Calculator_file!!!_defvideo");
        // An unprefixed file and a file in a subfolder are placed to show that both are skipped.
        picture(box, "index.html");
        picture(new File(box, "sub"), "inner");

        MainActivity main = start(MainActivity.class, new Intent());

        ProgressDialog3 counter = null;
        // Keeps the last progress counter among all dialogs shown since the start.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog3) counter = (ProgressDialog3) dialog;
        }
        // The counter's last text is "1/2" with two prefixed files present, and it is dismissed by
        // the time the start has settled.
        assertEquals("1/2", ((TextView) counter.findViewById(R.id.progressDialogText)).getText().toString());
        assertFalse(counter.isShowing());
        ArrayList<MediaItem> rows = vaultRows();
        assertEquals(2, rows.size());
        for (MediaItem item : rows) {
            assertEquals("main", item.albumKey);
            boolean isVideo = item.encryptPath.equals(video.getAbsolutePath());
            assertTrue(isVideo || item.encryptPath.equals(picture.getAbsolutePath()));
            assertEquals(isVideo ? "video" : "picture", item.type);
        }
        mainAlbumCounts(main, "2");
    }

    @Test
    public void recoveryRunsOnlyOnTheFirstStart() throws Exception {
        // With the recovery parameter already 2, a prefixed file in the vault folder is ignored
        // and the main album stays at 0.
        ImageUtils.setParam(app, "recovery", 2);
        picture(new File(root() + "picture/.safeBox/"), "!!!Calculator_file!!!_abc");
        MainActivity main = start(MainActivity.class, new Intent());
        mainAlbumCounts(main, "0");
        assertEquals(0, vaultRows().size());
    }

    @Test
    public void scannerGroupsByFolderNewestFirstAndSkipsHiddenFolders() throws Exception {
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The modified times make b.jpg newer than a.png (2,000,000,000 ms against 1,000,000,000
        // ms), so b.jpg must sort first within the folder.
        picture("DCIM/Trip/a.png").setLastModified(1000000000L);
        picture("DCIM/Trip/b.jpg").setLastModified(2000000000L);
        // note.txt holds PNG data yet is expected to be skipped. The .hidden folder must be
        // skipped as well.
        picture("DCIM/Trip/note.txt");
        picture("Movies/v.mp4");
        picture("DCIM/.hidden/h.png");

        Map<String, ArrayList<FileItem>> folders = MediaScanner.scanFolders(app);
        assertEquals(new HashSet<>(Arrays.asList(storage + "/DCIM/Trip", storage + "/Movies")), folders.keySet());
        ArrayList<FileItem> trip = folders.get(storage + "/DCIM/Trip");
        assertEquals(2, trip.size());
        assertEquals("b.jpg", trip.get(0).name);
        assertEquals("a.png", trip.get(1).name);
        assertTrue(folders.get(storage + "/Movies").get(0).isVideo);
        // loadAllImages keeps only folders with images, so Movies, which holds just the video, is
        // absent.
        assertEquals(Collections.singleton(storage + "/DCIM/Trip"), MediaScanner.loadAllImages(app).keySet());
    }

    @Test
    public void emptyStorageShowsTheNoMediaState() throws Exception {
        // No pictures were written, so the list must fall back to its no-media layout with an
        // empty adapter.
        final MediaListActivity list = start(MediaListActivity.class, new Intent().putExtra("key", "main"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.findViewById(R.id.layoutNoMedia).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycleView)).getAdapter().getItemCount());
    }

    private static FileItem item(File file, boolean video, boolean gif) {
        // Builds a FileItem with id 0 and a fixed 4x4 size; the caller gives the video and gif
        // flags.
        return new FileItem(0, file.getAbsolutePath(), file.getName(), 4, 4, video, gif);
    }

    @Test
    public void hideFilesCopyRecordsEachCopiedFileNewestFirstAndKeepsTheFailedOne() throws Exception {
        // A row already in the album, stored only in AlbumStorage and not among the vault rows, so
        // the last check can tell the new rows apart from it.
        MediaItem earlier = new MediaItem("/x/old.png", "/x", 4, 4, root() + "picture/.safeBox/old", "picture", 1L, "0", "main");
        AlbumStorage.getInstance(app).save("main", new ArrayList<>(Collections.singletonList(earlier)));
        // This file is never written, so its copy must fail and it must come back in the returned
        // list.
        FileItem missing = item(new File(Environment.getExternalStorageDirectory(), "DCIM/Mix/gone.png"), false, false);
        ArrayList<FileItem> add = new ArrayList<>(Arrays.asList(item(picture("DCIM/Mix/a.png"), false, false),
                item(picture("DCIM/Mix/b.gif"), false, true), item(picture("DCIM/Mix/c.mp4"), true, false), missing));
        final ArrayList<Double> progress = new ArrayList<>();

        // The total passed is 4, the number of files, including the one that will fail.
        ArrayList<FileItem> left = VaultService.hideFilesCopy(app, new ArrayList<>(add), add, "main",
                new VaultService.ProgressCallback() {
                    @Override
                    public void onProgress(double done) {
                        progress.add(done);
                    }
                }, add.size());

        // Progress is reported once per file, the failed one included, counting from 1 to 4.
        assertEquals(Arrays.asList(1.0, 2.0, 3.0, 4.0), progress);
        assertEquals(Collections.singletonList(missing), left);
        assertFalse(ImageUtils.isProcessing());
        ArrayList<MediaItem> album = (ArrayList<MediaItem>) AlbumStorage.getInstance(app).load("main");
        String[] types = {"video", "gif", "picture"};
        // New rows go in front of the album newest first, so row i matches add.get(2 - i): row 0
        // is c.mp4, row 1 is b.gif and row 2 is a.png.
        for (int i = 0; i < 3; i++) {
            MediaItem row = album.get(i);
            FileItem source = add.get(2 - i);
            assertEquals(types[i], row.type);
            assertEquals(source.path, row.path);
            assertEquals(new File(source.path).getParent(), row.originalPath);
            assertTrue(row.encryptPath.startsWith(root() + "picture/.safeBox/!!!Calculator_file!!!_"));
            // Vault names of videos and gifs end in their type, while a plain picture's name does
            // not.
            assertEquals(i < 2, row.encryptPath.endsWith(types[i]));
            assertTrue(new File(row.encryptPath).isFile() && new File(source.path).isFile());
        }
        // The earlier row is pushed back to index 3, not replaced.
        assertEquals(earlier, album.get(3));
        assertEquals(new HashSet<>(album.subList(0, 3)), new HashSet<>(vaultRows()));
    }

    @Test
    public void clearingTheProcessingFlagCancelsHideFilesCopyAfterTheCurrentFile() throws Exception {
        ArrayList<FileItem> add = new ArrayList<>(Arrays.asList(item(picture("DCIM/Mix/a.png"), false, false),
                item(picture("DCIM/Mix/b.png"), false, false)));

        ArrayList<FileItem> left = VaultService.hideFilesCopy(app, new ArrayList<>(add), add, "main",
                new VaultService.ProgressCallback() {
                    @Override
                    public void onProgress(double done) {
                        // Clears the processing flag when progress reaches 2, which the operation
                        // reads as a cancel.
                        if (done == 2) ImageUtils.setProcessing(false);
                    }
                }, add.size());

        assertTrue(ImageUtils.isCancelled());
        // Once cancelled, b.png is recorded neither in the vault nor in the album and is returned
        // as left over, while a.png stays recorded.
        assertEquals(Collections.singletonList(add.get(1)), left);
        assertEquals(1, vaultRows().size());
        assertEquals(add.get(0).path, vaultRows().get(0).path);
        assertEquals(1, ((ArrayList<?>) AlbumStorage.getInstance(app).load("main")).size());
    }

    @Test
    public void emptySelectionsEndTheOperationAtOnce() {
        ArrayList<FileItem> none = new ArrayList<>();
        // Each operation, given an empty list, returns an empty result and leaves the processing
        // flag cleared, even with a null callback and a zero total.
        assertTrue(VaultService.hideFiles(app, new ArrayList<FileItem>(), none, "main", null, 0).isEmpty());
        assertFalse(ImageUtils.isProcessing());
        assertTrue(VaultService.hideFilesCopy(app, new ArrayList<FileItem>(), none, "main", null, 0).isEmpty());
        assertFalse(ImageUtils.isProcessing());
        assertTrue(VaultService.restoreVaultItems(app, new ArrayList<MediaItem>(), new ArrayList<MediaItem>(), null, "main").isEmpty());
        assertFalse(ImageUtils.isProcessing());
    }
}
