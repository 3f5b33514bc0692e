package com.elravan.gallerylock;

import android.os.Environment;

import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.vault.VaultService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * For the vault screens' tests: real pictures on the external storage, put into the vault by the
 * app's own import.
 */
public abstract class VaultHost extends RobolectricHost {

    /** A small real PNG at the given path under the external storage. */
    protected static File picture(String relativePath) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Imports the files into the album as the gallery import does, then deletes the originals. */
    protected ArrayList<MediaItem> hide(String album, File... files) {
        ArrayList<FileItem> add = new ArrayList<>();
        for (File file : files) {
            add.add(new FileItem(-1, file.getPath(), file.getName(), 4, 3, false, false));
        }
        VaultService.hideFilesCopy(app, new ArrayList<FileItem>(), add, album, null, 0);
        for (File file : files) {
            file.delete();
        }
        return album(album);
    }

    protected ArrayList<MediaItem> album(String key) {
        return (ArrayList<MediaItem>) AlbumStorage.getInstance(app).load(key);
    }

}
