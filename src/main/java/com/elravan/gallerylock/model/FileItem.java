package com.elravan.gallerylock.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A picture or video on the device, as the gallery screens list it and hand it over (in Intent
 * extras) for import into the vault. Two items are the same file when their paths are equal.
 */
public class FileItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id;
    public String path;
    public String name;
    public int width;
    public int height;
    public boolean isVideo;
    public boolean isGif;
    public long modifiedTime;
    public long date;

    public FileItem() {
    }

    public FileItem(long id, String path, String name, int width, int height, boolean isVideo, boolean isGif) {
        this.id = id;
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.isVideo = isVideo;
        this.isGif = isGif;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileItem && TextUtils.equals(path, ((FileItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
