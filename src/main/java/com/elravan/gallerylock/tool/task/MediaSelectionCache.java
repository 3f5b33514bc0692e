package com.elravan.gallerylock.tool.task;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the screens when an album's content changed: items added (markAdded) or removed
 * (markRemoved). The screens keep their selections themselves, so clear and clearAlbum, which
 * they call after every edit, find nothing kept here to drop.
 */
public class MediaSelectionCache {
    private static MediaSelectionCache instance;

    private final CopyOnWriteArrayList<TaskListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized MediaSelectionCache getInstance() {
        if (instance == null) {
            instance = new MediaSelectionCache();
        }
        return instance;
    }

    public void addListener(TaskListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(TaskListener listener) {
        listeners.remove(listener);
    }

    public void markAdded(String albumKey) {
        for (TaskListener listener : listeners) {
            listener.onAlbumChanged(albumKey);
        }
    }

    public void markRemoved(String albumKey) {
        for (TaskListener listener : listeners) {
            listener.onAlbumRefreshed(albumKey);
        }
    }

    public void clear() {
    }

    public void clearAlbum(String albumKey) {
    }

    public interface TaskListener {
        void onAlbumChanged(String albumKey);

        void onAlbumRefreshed(String albumKey);
    }
}
