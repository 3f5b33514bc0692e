// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    /**
     * Opens the file for reading (the only mode the stand-in offers). The file is local, so the
     * listener is never called.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        File file = LocalDrive.find(LocalDrive.root(client), getDriveId());
        if (file == null || !file.isFile()) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(LocalDrive.RESOURCE_NOT_AVAILABLE), null));
        }
        try {
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(LocalDrive.SUCCESS),
                    new DriveContents(file, new FileInputStream(file), null, false)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(LocalDrive.INTERNAL_ERROR), null));
        }
    }

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
