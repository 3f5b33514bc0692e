/*
 * Fans import and unlock events out to the registered screens: one lazily created instance holds
 * the listeners, and each notify method calls the matching OperationListener method on every
 * listener in registration order. VaultFileManager calls updateProgress after each file, with
 * index + 1 as the done count.
 */
package com.elravan.gallerylock.tool.task;

import com.elravan.gallerylock.model.FileItem;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the state of the running import or unlock to every listening screen, on the caller's
 * thread.
 */
public class OperationManager {
    private static OperationManager instance;

    /**
     * Copy-on-write, so a listener that removes itself inside a callback does not disturb the
     * loop, which keeps running over the list as it was when it began.
     */
    private final CopyOnWriteArrayList<OperationListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized OperationManager getInstance() {
        if (instance == null) {
            instance = new OperationManager();
        }
        return instance;
    }

    public void addListener(OperationListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(OperationListener listener) {
        listeners.remove(listener);
    }

    public void updateProgress(int total, double done, String fileName) {
        for (OperationListener listener : listeners) {
            listener.onProgressUpdate(total, done, fileName);
        }
    }

    public void setStatus(int status, String albumKey) {
        for (OperationListener listener : listeners) {
            listener.onStatusChanged(status, albumKey);
        }
    }

    public void notifyHidden(ArrayList<FileItem> items) {
        for (OperationListener listener : listeners) {
            listener.onImportComplete(items);
        }
    }

    public void notifyRestored() {
        for (OperationListener listener : listeners) {
            listener.onExportComplete();
        }
    }

    public void notifyCancelled() {
        for (OperationListener listener : listeners) {
            listener.onTaskCancelled();
        }
    }

    /**
     * The code and album key are not passed on; listeners learn only that the task failed.
     */
    public void notifyFailed(int code, String albumKey) {
        for (OperationListener listener : listeners) {
            listener.onTaskFailed();
        }
    }
}
