package com.elravan.gallerylock.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * A file kept in the vault (a table_vault row). path is where the file came from and goes back to
 * on unlock; encryptPath is the file inside the vault. Two items are the same when their vault
 * files are.
 */
public class MediaItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String path;
    public String originalPath;
    public int width;
    public int height;
    public String encryptPath;
    /** "picture", "video" or "gif" */
    public String type;
    public long date;
    public String state;
    public String albumKey;
    public boolean isAd;

    public MediaItem(String path, String originalPath, int width, int height, String encryptPath,
                     String type, long date, String state, String albumKey) {
        this.path = path;
        this.originalPath = originalPath;
        this.width = width;
        this.height = height;
        this.encryptPath = encryptPath;
        this.type = type;
        this.date = date;
        this.state = state;
        this.albumKey = albumKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaItem && TextUtils.equals(encryptPath, ((MediaItem) o).encryptPath);
    }

    @Override
    public int hashCode() {
        return encryptPath == null ? 0 : encryptPath.hashCode();
    }
}
