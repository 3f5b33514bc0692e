package com.elravan.gallerylock.tool;

import com.android.photo.similar.PhotoRecord;
import com.elravan.gallerylock.model.FileItem;

import java.util.ArrayList;

/**
 * Hands lists from one screen to the next: the folder opened in the gallery list, and the
 * records chosen on the similar-photos screen.
 */
public class MediaCache {
    private static MediaCache instance;

    private ArrayList<FileItem> mediaList;
    private ArrayList<PhotoRecord> selectedItems = new ArrayList<>();

    public static synchronized MediaCache getInstance() {
        if (instance == null) {
            instance = new MediaCache();
        }
        return instance;
    }

    public ArrayList<FileItem> getMediaList() {
        return mediaList;
    }

    public void setMediaList(ArrayList<FileItem> mediaList) {
        this.mediaList = mediaList;
    }

    public ArrayList<PhotoRecord> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectedItems(ArrayList<PhotoRecord> selectedItems) {
        this.selectedItems = selectedItems == null ? new ArrayList<PhotoRecord>() : selectedItems;
    }
}
