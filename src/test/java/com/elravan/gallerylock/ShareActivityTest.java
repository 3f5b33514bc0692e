/*
 * Sends share intents to ShareActivity and checks where the files end up. share() builds the
 * screen, waits for the result view to show and checks the result text. assertInMain then checks
 * that each shared file is gone from its old place and recorded in the vault table under main, in
 * shared order, with an encrypted copy in the safe-box folder. The other tests cover a text share,
 * types read from file extensions, and a batch that fails because one URI has no file path.
 */
package com.elravan.gallerylock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.elravan.gallerylock.model.MediaItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Pictures shared to the app from another app go into the "main" album.
 */
public class ShareActivityTest extends VaultHost {

    private ShareActivity share(Intent intent) throws Exception {
        final ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The import runs off the main thread; the event view becomes visible when it is done.
        waitFor(() -> activity.findViewById(R.id.event).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.shareImportResult),
                ((TextView) activity.findViewById(R.id.progress)).getText().toString());
        return activity;
    }

    private void assertInMain(File... shared) {
        ArrayList<MediaItem> rows = vaultRows();
        // Rows are matched by position, so the vault must hold exactly the shared files, in the
        // order they were shared.
        assertEquals(shared.length, rows.size());
        for (int i = 0; i < shared.length; i++) {
            assertFalse(shared[i].exists());
            assertEquals(shared[i].getPath(), rows.get(i).path);
            assertEquals("main", rows.get(i).albumKey);
            // Encrypted copies sit directly in the hidden safe-box folder under the storage root.
            assertEquals(root() + "picture/.safeBox", new File(rows.get(i).encryptPath).getParent());
            assertTrue(new File(rows.get(i).encryptPath).isFile());
        }
    }

    @Test
    public void aSharedPictureMovesIntoMain() throws Exception {
        File one = picture("DCIM/one.png");
        share(new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(one)));
        assertInMain(one);
    }

    @Test
    public void twoSharedPicturesMoveIntoMain() throws Exception {
        File one = picture("DCIM/one.png"), two = picture("Pictures/two.jpg");
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(one), Uri.fromFile(two)))));
        assertInMain(one, two);
    }

    @Test
    public void anUnsupportedTypeShowsTheErrorAndCloses() throws Exception {
        // A text/plain share is refused before any import starts, so idle is enough and no polling
        // is needed.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello")).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unsupportedFormat),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the error finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theTypeComesFromTheExtension() throws Exception {
        File gif = picture("DCIM/anim.gif"), clip = picture("Movies/clip.MP4");
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(gif), Uri.fromFile(clip)))));
        assertInMain(gif, clip);
        assertEquals("gif", vaultRows().get(0).type);
        // The encrypted file name ends in the item's type, here gif and then video.
        assertTrue(vaultRows().get(0).encryptPath.endsWith("gif"));
        assertEquals("video", vaultRows().get(1).type);
        assertTrue(vaultRows().get(1).encryptPath.endsWith("video"));
    }

    @Test
    public void aUriWithoutAPathStopsTheWholeBatchAndSaysSo() throws Exception {
        File one = picture("DCIM/one.png");
        // The content URI maps to no file path, and that fails the whole batch, not just its own
        // item.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        new ArrayList<>(Arrays.asList(Uri.fromFile(one), Uri.parse("content://nowhere/1"))))).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.unsupportedFormat),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.event).getVisibility());
        // The first file is valid, yet it stays where it was because the batch stopped.
        assertTrue(one.isFile());
        assertFalse("nothing reached the vault", new File(root() + "picture/.safeBox").exists());
    }
}
