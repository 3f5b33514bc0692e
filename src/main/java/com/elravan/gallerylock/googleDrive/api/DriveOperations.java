package com.elravan.gallerylock.googleDrive.api;

import android.content.Context;

import com.elravan.gallerylock.model.MediaItem;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Drive calls of the upload screen: list a folder's folders or files, create folders, and
 * upload a vault file. Each answers its callback once.
 */
public class DriveOperations {

    /**
     * The child folders of the folder, by title (a later one wins when titles repeat). Empty when
     * the folder does not exist.
     */
    public static void listFolder(GoogleApiClient client, DriveId folderId, final FolderListCallback callback) {
        folderId.asDriveFolder().listChildren(client).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                Map<String, Metadata> folders = new LinkedHashMap<>();
                if (result.getStatus().isSuccess()) {
                    MetadataBuffer buffer = result.getMetadataBuffer();
                    for (Metadata metadata : buffer) {
                        if (metadata.isFolder()) {
                            folders.put(metadata.getTitle(), metadata);
                        }
                    }
                    buffer.release();
                }
                callback.onFolderListed(folders);
            }
        });
    }

    /** The child files of the folder; empty when the folder does not exist. */
    public static void listFiles(GoogleApiClient client, DriveId folderId, final FileListCallback callback) {
        folderId.asDriveFolder().listChildren(client).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                ArrayList<Metadata> files = new ArrayList<>();
                if (result.getStatus().isSuccess()) {
                    MetadataBuffer buffer = result.getMetadataBuffer();
                    for (Metadata metadata : buffer) {
                        if (!metadata.isFolder()) {
                            files.add(metadata);
                        }
                    }
                    buffer.release();
                }
                callback.onFilesListed(files);
            }
        });
    }

    /** A new folder in the root folder; the id is null on failure. */
    public static void createFolder(GoogleApiClient client, String title, IdCallback callback) {
        createIn(client, Drive.DriveApi.getRootFolder(client), title, callback);
    }

    /** A new folder in the parent folder; the id is null on failure (for one, a missing parent). */
    public static void createChildFolder(Context context, GoogleApiClient client, DriveId parentId, String title, IdCallback callback) {
        createIn(client, parentId.asDriveFolder(), title, callback);
    }

    private static void createIn(GoogleApiClient client, DriveFolder parent, String title, final IdCallback callback) {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(title).build();
        parent.createFolder(client, changeSet).setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
            @Override
            public void onResult(DriveFolder.DriveFolderResult result) {
                callback.onId(result.getStatus().isSuccess() ? result.getDriveFolder().getDriveId() : null);
            }
        });
    }

    /**
     * Uploads the vault file of the item into the folder, titled with the original file name and
     * described by the original path (the screen compares it to skip files already uploaded).
     * False when the vault file is missing or the upload fails.
     */
    public static void uploadFile(final GoogleApiClient client, final DriveId folderId, final MediaItem item, final UploadCallback callback) {
        final File source = new File(item.encryptPath);
        if (!source.isFile()) {
            callback.onUploaded(false);
            return;
        }
        Drive.DriveApi.newDriveContents(client).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(DriveApi.DriveContentsResult result) {
                if (!result.getStatus().isSuccess()) {
                    callback.onUploaded(false);
                    return;
                }
                DriveContents contents = result.getDriveContents();
                if (!copy(source, contents.getOutputStream())) {
                    contents.discard(client);
                    callback.onUploaded(false);
                    return;
                }
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(new File(item.path).getName())
                        .setDescription(item.path)
                        .setMimeType(mimeType(item.type))
                        .build();
                folderId.asDriveFolder().createFile(client, changeSet, contents).setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
                    @Override
                    public void onResult(DriveFolder.DriveFileResult result) {
                        callback.onUploaded(result.getStatus().isSuccess());
                    }
                });
            }
        });
    }

    private static String mimeType(String type) {
        if ("video".equals(type)) {
            return "video/mp4";
        } else if ("gif".equals(type)) {
            return "image/gif";
        }
        return "image/jpeg";
    }

    private static boolean copy(File source, OutputStream out) {
        InputStream in = null;
        try {
            in = new FileInputStream(source);
            byte[] buf = new byte[8192];
            int c;
            while ((c = in.read(buf)) != -1) {
                out.write(buf, 0, c);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public interface FolderListCallback {
        void onFolderListed(Map<String, Metadata> byTitle);
    }

    public interface FileListCallback {
        void onFilesListed(ArrayList<Metadata> files);
    }

    public interface IdCallback {
        void onId(DriveId driveId);
    }

    public interface UploadCallback {
        void onUploaded(boolean uploaded);
    }
}
