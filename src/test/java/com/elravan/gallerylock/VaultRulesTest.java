/*
 * Checks, with real files on the Robolectric external storage, how RecycleBinManager and
 * VaultService deal with file names on recovery and with rows whose file no longer exists.
 * recovered sends one file through the bin and back, then returns where it should land under
 * Recover. The other tests delete a vault file first, then check that its row goes away without
 * anything being left in the bin, the album or the rows.
 */
package com.elravan.gallerylock;

import com.android.photo.similar.PhotoRecord;
import com.android.photo.similar.RecycleBinManager;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.vault.VaultService;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules under the album screen and the recycle bin: file names on recovery, and vault items
 * whose file has gone.
 */
public class VaultRulesTest extends VaultHost {

    /**
     * Expects an empty bin: it recovers get(0) as the only item and then asserts the bin is empty.
     * The returned path keeps the original name with no extension added, so callers append one
     * where they expect it.
     */
    private File recovered(File original, String type) throws Exception {
        RecycleBinManager bin = RecycleBinManager.getInstance(app);
        assertTrue(bin.recycle(new PhotoRecord(original.getPath(), original.length(), original.getName(), 0, type)));
        assertFalse(original.exists());
        assertTrue(bin.recover(bin.getRecycledItems().get(0)));
        assertTrue(bin.getRecycledItems().isEmpty());
        return new File(root() + "Recover/" + original.getName());
    }

    @Test
    public void recoverAddsTheTypesExtensionOnlyWhenTheNameHasNone() throws Exception {
        // a.png already has an extension and is found unchanged; clip and anim have none, so their
        // types' .mp4 and .gif are expected to be appended.
        assertTrue(recovered(picture("DCIM/a.png"), "picture").isFile());
        assertTrue(new File(recovered(picture("Movies/clip"), "video").getPath() + ".mp4").isFile());
        assertTrue(new File(recovered(picture("DCIM/anim"), "gif").getPath() + ".gif").isFile());
    }

    @Test
    public void recoveringAFileGoneFromTheBinDropsItsRow() {
        RecycleBinManager bin = RecycleBinManager.getInstance(app);
        // The row points at a path with no file behind it. Recovery must therefore fail, still
        // remove the row, and create no Recover folder.
        bin.insert(root() + "picture/.safeBox/x", bin.getRecycleTime(), "picture");
        assertFalse(bin.recover(bin.getRecycledItems().get(0)));
        assertTrue(bin.getRecycledItems().isEmpty());
        assertFalse(new File(root() + "Recover").exists());
    }

    @Test
    public void deletingAnItemWhoseVaultFileIsGoneDropsItsRowOnly() throws Exception {
        ArrayList<MediaItem> main = hide("main", picture("DCIM/one.png"));
        // Deleting the encrypted copy leaves the row and the album entry pointing at a missing
        // file.
        new File(main.get(0).encryptPath).delete();
        // An empty result, with nothing in the bin afterwards, shows the row was dropped rather
        // than moved to the bin.
        assertTrue(VaultService.recycleVaultItems(app, new ArrayList<>(main), main).isEmpty());
        assertTrue(vaultRows().isEmpty());
        assertTrue(RecycleBinManager.getInstance(app).getRecycledItems().isEmpty());
    }

    @Test
    public void unlockingAnItemWhoseVaultFileIsGoneDropsItFromRowsAndAlbum() throws Exception {
        ArrayList<MediaItem> main = hide("main", picture("DCIM/one.png"), picture("DCIM/two.png"));
        new File(main.get(0).encryptPath).delete();
        ArrayList<MediaItem> unlock = new ArrayList<>(main);
        // Both items are unlocked. The first has no vault file, so nothing is written back to its
        // original path, while the second is restored there.
        assertTrue(VaultService.restoreVaultItems(app, new ArrayList<>(main), unlock, null, "main").isEmpty());
        assertTrue(album("main").isEmpty());
        assertTrue(vaultRows().isEmpty());
        assertFalse(new File(main.get(0).path).exists());
        assertTrue(new File(main.get(1).path).isFile());
    }
}
