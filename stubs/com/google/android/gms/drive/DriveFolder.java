// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public final class DriveFolder extends DriveResource {
    DriveFolder(DriveId driveId) {
        super(driveId);
    }

    /** The folder's children, files and folders; a failure when this folder does not exist. */
    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        File root = LocalDrive.root(client);
        File dir = LocalDrive.find(root, getDriveId());
        if (dir == null || !dir.isDirectory()) {
            return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(LocalDrive.RESOURCE_NOT_AVAILABLE), null));
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(LocalDrive.SUCCESS),
                new MetadataBuffer(LocalDrive.children(root, dir))));
    }

    /** A new folder in this one, titled by the change set (titles may repeat, as on Drive). */
    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File root = LocalDrive.root(client);
        File dir = LocalDrive.find(root, getDriveId());
        if (dir == null || !dir.isDirectory()) {
            return new PendingResult<>(new DriveFolderResult(new Status(LocalDrive.RESOURCE_NOT_AVAILABLE), null));
        }
        File created = LocalDrive.create(dir, changeSet, null);
        if (created == null) {
            return new PendingResult<>(new DriveFolderResult(new Status(LocalDrive.INTERNAL_ERROR), null));
        }
        return new PendingResult<>(new DriveFolderResult(new Status(LocalDrive.SUCCESS),
                LocalDrive.idOf(root, created).asDriveFolder()));
    }

    /** A new file in this one holding what was written to the contents (from newDriveContents). */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        File root = LocalDrive.root(client);
        File dir = LocalDrive.find(root, getDriveId());
        if (dir == null || !dir.isDirectory()) {
            contents.discard(client);
            return new PendingResult<>(new DriveFileResult(new Status(LocalDrive.RESOURCE_NOT_AVAILABLE), null));
        }
        File created = LocalDrive.create(dir, changeSet, contents);
        if (created == null) {
            contents.discard(client);
            return new PendingResult<>(new DriveFileResult(new Status(LocalDrive.INTERNAL_ERROR), null));
        }
        return new PendingResult<>(new DriveFileResult(new Status(LocalDrive.SUCCESS),
                LocalDrive.idOf(root, created).asDriveFile()));
    }

    public static final class DriveFolderResult implements Result {
        private final Status status;
        private final DriveFolder folder;

        DriveFolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** Null when the status is a failure. */
        public DriveFolder getDriveFolder() {
            return folder;
        }
    }

    public static final class DriveFileResult implements Result {
        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** Null when the status is a failure. */
        public DriveFile getDriveFile() {
            return file;
        }
    }
}
