// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Use it through Drive.DriveApi. */
public final class DriveApi {
    DriveApi() {
    }

    /**
     * Unlike Play services, whose root folder is the client's own, this ignores the client and
     * returns the same id "" for every client; each later call then looks that id up in the folder
     * of the client it is given.
     */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return LocalDrive.ROOT_ID.asDriveFolder();
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    /** Empty contents to write and then pass to DriveFolder.createFile. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        try {
            File staging = new File(LocalDrive.root(client), LocalDrive.STAGING);
            staging.mkdirs();
            File file = File.createTempFile("contents", null, staging);
            return new PendingResult<>(new DriveContentsResult(new Status(LocalDrive.SUCCESS),
                    new DriveContents(file, null, new FileOutputStream(file), true)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveContentsResult(new Status(LocalDrive.INTERNAL_ERROR), null));
        }
    }

    public static final class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** Null when the status is a failure. */
        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static final class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** Null when the status is a failure. */
        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }
}
