/*
 * Drives the album screen of a two-picture album through Robolectric and checks each visible
 * outcome of its actions against the vault's stored state. The setup imports two pictures into
 * "main" and opens the screen on that key. Each test then acts on the grid's laid-out children, on
 * menu items, or on the overlays the screen adds to its window's decor view. Moves, deletes and
 * restores finish asynchronously, so those tests use waitFor until the album reaches its expected
 * size before they check rows, files and the adapter.
 */
package com.elravan.gallerylock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.photo.similar.RecycleBinManager;
import com.elravan.gallerylock.dialog.ProgressDialog2;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.view.EditView;
import com.elravan.gallerylock.view.EncryptDetail;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album screen (FolderActivity) over two pictures imported into "main".
 */
public class FolderActivityTest extends VaultHost {

    /** The album list, newest first: [two, one]. */
    private ArrayList<MediaItem> hidden;
    /**
     * The screen under test, built fresh for each test with the album key "main" in its intent.
     */
    private FolderActivity activity;

    @Before
    public void twoPicturesInMain() throws Exception {
        hidden = hide("main", picture("DCIM/one.png"), picture("DCIM/two.png"));
        // setup() runs the activity through create, start, resume and visible, so the grid exists.
        // idle() then lets queued work such as loading the album reach the adapter.
        activity = Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("key", "main")).setup().get();
        idle();
    }

    private RecyclerView grid() {
        return (RecyclerView) activity.findViewById(R.id.recycleView);
    }

    /**
     * Checks only the direct children of the decor view and returns the first of the given type,
     * or null when none is attached. Overlays such as the detail pager and the select bar are
     * looked for here rather than in the content view.
     */
    private <T extends View> T inDecor(Class<T> type) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (type.isInstance(decor.getChildAt(i))) {
                return type.cast(decor.getChildAt(i));
            }
        }
        return null;
    }

    /** Long press on the first item: select mode with it selected. */
    private void selectFirst() {
        // Index 0 is the newest item, "two" (hidden.get(0)), so every test that calls this acts on
        // that picture.
        grid().getChildAt(0).performLongClick();
        idle();
    }

    @Test
    public void gridAndListSwitch() {
        // Both pictures are laid out as cells. The same menu item toggles between grid and list
        // each time it is clicked.
        assertEquals(2, grid().getChildCount());
        assertTrue(grid().getLayoutManager() instanceof GridLayoutManager);
        shadowOf(activity).clickMenuItem(R.id.layoutManager);
        idle();
        assertFalse(grid().getLayoutManager() instanceof GridLayoutManager);
        // Only the list layout's rows carry the size view, so finding it shows that the row layout
        // changed along with the layout manager.
        assertNotNull("list rows show the file's size", grid().getChildAt(0).findViewById(R.id.size));
        shadowOf(activity).clickMenuItem(R.id.layoutManager);
        idle();
        assertTrue(grid().getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void tappingAnItemOpensItFullScreen() {
        // Child 1 is the older picture. The detail pager must open on that same position, 1, not
        // on the first page.
        grid().getChildAt(1).performClick();
        idle();
        EncryptDetail detail = inDecor(EncryptDetail.class);
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.detailPager)).getCurrentItem());
        activity.onBackPressed();
        // Back removes the detail overlay from the decor view rather than closing the screen.
        assertNull(inDecor(EncryptDetail.class));
    }

    @Test
    public void selectModeSelectsAll() {
        // The edit menu item enters select mode with nothing selected, unlike a long press, which
        // selects the pressed item.
        shadowOf(activity).clickMenuItem(R.id.edit);
        idle();
        EditView bar = inDecor(EditView.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutOperating).getVisibility());
        assertEquals("0 selected", ((TextView) bar.findViewById(R.id.editSelectNum)).getText().toString());
        // In select mode a tap toggles selection instead of opening the picture, taking the count
        // from 0 to 1.
        grid().getChildAt(0).performClick();
        assertEquals("1 selected", ((TextView) bar.findViewById(R.id.editSelectNum)).getText().toString());
        bar.findViewById(R.id.editSelectAll).performClick();
        idle();
        assertEquals("2 selected", ((TextView) bar.findViewById(R.id.editSelectNum)).getText().toString());
    }

    @Test
    public void moveToAnotherAlbum() throws Exception {
        // The album picker lists the saved keys in order, so item 1 is "important".
        AlbumStorage.getInstance(app).save("keys", new ArrayList<>(Arrays.asList("main", "important")));
        selectFirst();
        click(activity, R.id.Move);
        ListView albums = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.albumSelectList);
        shadowOf(albums).performItemClick(1);
        // Polls until the move finishes: the target album exists and "main" kept only the unmoved
        // picture.
        waitFor(() -> album("important") != null && album("main").size() == 1);
        assertEquals(Arrays.asList(hidden.get(0)), album("important"));
        assertEquals(Arrays.asList(hidden.get(1)), album("main"));
        // Each vault row must carry the new album key too, so only "two" is keyed "important".
        for (MediaItem row : vaultRows()) {
            assertEquals(row.equals(hidden.get(0)) ? "important" : "main", row.albumKey);
        }
        assertEquals(1, grid().getAdapter().getItemCount());
    }

    @Test
    public void deletePutsTheItemsInTheRecycleBin() throws Exception {
        selectFirst();
        inDecor(EditView.class).findViewById(R.id.editSelectAll).performClick();
        click(activity, R.id.delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting runs in the background. Waiting on the empty album keeps the recycle bin and
        // file checks from racing it.
        waitFor(() -> album("main").isEmpty());
        assertEquals(2, RecycleBinManager.getInstance(app).getRecycledItems().size());
        // Both encrypted copies must leave the vault folder once they are in the recycle bin.
        assertFalse(new File(hidden.get(0).encryptPath).exists());
        assertFalse(new File(hidden.get(1).encryptPath).exists());
        assertTrue(vaultRows().isEmpty());
    }

    @Test
    public void unlockPutsTheFileBack() throws Exception {
        selectFirst();
        click(activity, R.id.recover);
        waitFor(() -> album("main").size() == 1);
        // Restoring writes the picture back at its original path and removes the vault copy,
        // leaving "one" as the album's only item.
        assertTrue(new File(hidden.get(0).path).isFile());
        assertFalse(new File(hidden.get(0).encryptPath).exists());
        assertEquals(Arrays.asList(hidden.get(1)), album("main"));
        assertEquals(album("main"), vaultRows());
    }

    @Test
    public void shareSendsTheVaultFile() {
        selectFirst();
        click(activity, R.id.Share);
        // Sharing starts a chooser whose wrapped intent sends the encrypted vault file, not the
        // original.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(hidden.get(0).encryptPath)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aClosedAlbumScreenNoLongerFollowsTheAlbum() throws Exception {
        ActivityController<FolderActivity> closed =
                Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("key", "main")).setup();
        idle();
        RecyclerView closedGrid = (RecyclerView) closed.get().findViewById(R.id.recycleView);
        // Destroying the second screen must detach it from album changes, so its adapter count is
        // read only after destruction.
        closed.pause().stop().destroy();
        int shown = closedGrid.getAdapter().getItemCount();

        // Importing a third picture must reach the open screen (2 + 1 = 3) while the destroyed one
        // keeps its old count.
        hide("main", picture("DCIM/three.png"));
        idle();
        assertEquals(3, grid().getAdapter().getItemCount());
        assertEquals(shown, closedGrid.getAdapter().getItemCount());
    }

    @Test
    public void leavingDuringABatchDeleteShowsNoDialogLater() throws Exception {
        ActivityController<FolderActivity> leaving =
                Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("key", "main")).setup();
        idle();
        FolderActivity folder = leaving.get();
        ((RecyclerView) folder.findViewById(R.id.recycleView)).getChildAt(0).performLongClick();
        idle();
        click(folder, R.id.delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes and is destroyed right after the delete is confirmed, while the
        // batch is still running.
        folder.finish();
        leaving.pause().stop().destroy();

        // The batch still completes and removes the one selected item, but no progress dialog may
        // appear for the destroyed screen.
        waitFor(() -> album("main").size() == 1);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog2);
    }
}
