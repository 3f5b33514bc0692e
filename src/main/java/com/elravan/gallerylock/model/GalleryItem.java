package com.elravan.gallerylock.model;

import java.io.Serializable;

/**
 * A picture with its time; sorting puts the newest first.
 */
public class GalleryItem implements Serializable, Comparable<GalleryItem> {
    private static final long serialVersionUID = 1L;

    public String path;
    public long time;

    public GalleryItem(String path, long time) {
        this.path = path;
        this.time = time;
    }

    @Override
    public int compareTo(GalleryItem other) {
        return Long.compare(other.time, time);
    }
}
