package com.android.photo.similar;

import java.io.Serializable;

/**
 * One picture or video of the similar-photo scan or of the recycle bin. In the bin, path is the
 * file's original location and binPath the file inside the bin; rowId is the bin table row.
 * Records compare by identity: the screens remove and look up the very objects they show.
 */
public class PhotoRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /** View types of the similar screen: a group header or a photo. */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    public String path;
    public long size;
    public String name;
    public long rowId;
    /** "picture", "video" or "gif". */
    public String mediaType;
    public String binPath;
    public int type = TYPE_ITEM;
    public boolean selected;
    /** The picture of a similar group that is kept. */
    public boolean isBest;

    public PhotoRecord() {
    }

    public PhotoRecord(String path, long size, String name, long rowId, String mediaType) {
        this.path = path;
        this.size = size;
        this.name = name;
        this.rowId = rowId;
        this.mediaType = mediaType;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
