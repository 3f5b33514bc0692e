/*
 * Checks that a recycle-bin screen, opened after two vault pictures were binned, lets the user
 * recover or delete one of them. The @Before step fills the bin and keeps the bin records, so each
 * test can tell which bin file should vanish. actOnFirst drives the shared edit, select and act
 * steps, then checks that only the second record is left.
 */
package com.elravan.gallerylock;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.photo.similar.PhotoRecord;
import com.android.photo.similar.RecycleBinManager;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.vault.VaultService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The recycle bin screen over two pictures binned from "main".
 */
public class RecycleActivityTest extends VaultHost {

    private ArrayList<PhotoRecord> binned;
    private RecycleActivity activity;

    @Before
    public void twoPicturesInTheBin() throws Exception {
        ArrayList<MediaItem> main = hide("main", picture("DCIM/one.png"), picture("DCIM/two.png"));
        VaultService.recycleVaultItems(app, new ArrayList<>(main), main);
        binned = RecycleBinManager.getInstance(app).getRecycledItems();
        // setup() takes the screen through create, start and resume; idle() then runs the work it
        // posted, so the list is laid out before tests count its child views.
        activity = Robolectric.buildActivity(RecycleActivity.class).setup().get();
        idle();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycleView);
    }

    /** Edit, tap the first item, then the given button; waits for the list to shrink. */
    private void actOnFirst(int button) throws Exception {
        // Both binned pictures must be laid out as child views, or getChildAt(0) below would find
        // no row to tap.
        assertEquals(2, list().getChildCount());
        click(activity, R.id.edit);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutDeal).getVisibility());
        // The checks below expect the first row to be record 0, so record 0's bin file must be
        // gone and record 1's must remain.
        list().getChildAt(0).findViewById(R.id.invader).performClick();
        click(activity, button);
        // The action finishes off the main thread, so the adapter count is polled rather than read
        // straight after the click.
        waitFor(() -> list().getAdapter().getItemCount() == 1);
        assertEquals(1, RecycleBinManager.getInstance(app).getRecycledItems().size());
        assertFalse(new File(binned.get(0).binPath).exists());
        assertTrue(new File(binned.get(1).binPath).isFile());
    }

    @Test
    public void recoverPutsTheItemInRecover() throws Exception {
        actOnFirst(R.id.recover);
        File[] recovered = new File(root() + "Recover").listFiles();
        assertEquals(1, recovered.length);
        // A recovered file is named after the record's path plus a .jpg suffix, e.g. a path ending
        // in one.png gives one.png.jpg.
        assertEquals(new File(binned.get(0).path).getName() + ".jpg", recovered[0].getName());
    }

    @Test
    public void deleteRemovesTheItemForGood() throws Exception {
        actOnFirst(R.id.delete);
        // Delete must not create the Recover folder at all, which tells it apart from recover.
        assertFalse(new File(root() + "Recover").exists());
    }
}
