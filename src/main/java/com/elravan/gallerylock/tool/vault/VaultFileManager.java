package com.elravan.gallerylock.tool.vault;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.elravan.gallerylock.tool.task.OperationManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves and copies files between their original place, the vault and the recycle bin. Each
 * file operation that takes a progress callback reports, once it is done (or has failed),
 * cb.onProgress(index + 1) and OperationManager.updateProgress(total, index + 1, name).
 */
public class VaultFileManager {

    private static VaultFileManager instance;

    private VaultFileManager() {
    }

    public static synchronized VaultFileManager getInstance() {
        if (instance == null) {
            instance = new VaultFileManager();
        }
        return instance;
    }

    /**
     * Moves src to dst, creating dst's folder. False when src is missing or the move fails.
     */
    public boolean moveFile(Context context, String src, String dst, VaultService.ProgressCallback cb,
                            int index, int total, String name) {
        boolean moved = move(new File(src), new File(dst));
        reportProgress(cb, index, total, name);
        return moved;
    }

    /**
     * Copies src to dst, creating dst's folder; src stays. False when src is missing or the copy
     * fails.
     */
    public boolean copyFile(Context context, String src, String dst, VaultService.ProgressCallback cb,
                            int index, int total, String name) {
        File srcFile = new File(src);
        boolean copied = srcFile.isFile() && copy(srcFile, new File(dst));
        reportProgress(cb, index, total, name);
        return copied;
    }

    /**
     * Copies src to dst (creating dst's folder) and deletes src afterwards when deleteSrc is set.
     */
    public boolean writeBack(String src, String dst, boolean deleteSrc, VaultService.ProgressCallback cb,
                             int index, int total, String name) {
        File srcFile = new File(src);
        boolean written = srcFile.isFile() && copy(srcFile, new File(dst));
        if (written && deleteSrc) {
            srcFile.delete();
        }
        reportProgress(cb, index, total, name);
        return written;
    }

    /**
     * Moves a vault file back to dst (its original path, folder created) and has the media
     * scanner index it there.
     */
    public boolean unhideFile(Context context, String src, String dst, int index, int total, String name,
                              VaultService.ProgressCallback cb) {
        boolean moved = moveFile(context, src, dst, cb, index, total, name);
        if (moved) {
            scanFiles(context, new String[]{dst}, null, null);
        }
        return moved;
    }

    public boolean deleteFile(File file) {
        return file.delete();
    }

    /**
     * Deletes the file and asks the media scanner to forget it.
     */
    public void deleteMedia(Context context, String path) {
        deleteFile(new File(path));
        scanFiles(context, new String[]{path}, null, null);
    }

    /**
     * Hands the paths to the media scanner: present files are (re)indexed, missing ones dropped.
     */
    public void scanFiles(Context context, String[] paths, String[] mimeTypes,
                          MediaScannerConnection.OnScanCompletedListener listener) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, mimeTypes, listener);
    }

    /**
     * Moves src to dst without any progress report: rename first, else copy and delete src.
     * False when src is missing or the copy fails. Also used by the recycle bin.
     */
    public boolean move(File src, File dst) {
        if (!src.isFile()) {
            return false;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (src.renameTo(dst)) {
            return true;
        }
        if (!copy(src, dst)) {
            return false;
        }
        src.delete();
        return true;
    }

    /**
     * Stream copy of src into dst, creating dst's folder. A failed copy leaves no partial dst.
     */
    private boolean copy(File src, File dst) {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(out);
            out = null;
            dst.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private static void reportProgress(VaultService.ProgressCallback cb, int index, int total, String name) {
        if (cb != null) {
            cb.onProgress(index + 1);
        }
        OperationManager.getInstance().updateProgress(total, index + 1, name);
    }
}
