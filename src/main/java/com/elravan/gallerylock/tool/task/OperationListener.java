package com.elravan.gallerylock.tool.task;

import com.elravan.gallerylock.model.FileItem;

import java.util.ArrayList;

/**
 * Hears the progress and end of an import (hide) or unlock (restore) run by VaultService.
 * Calls may come from a worker thread.
 */
public interface OperationListener {
    void onProgressUpdate(int total, double done, String fileName);

    void onStatusChanged(int status, String albumKey);

    void onImportComplete(ArrayList<FileItem> items);

    void onExportComplete();

    void onTaskCancelled();

    void onTaskFailed();
}
