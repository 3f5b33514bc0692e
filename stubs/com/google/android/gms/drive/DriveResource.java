// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

/** A file or folder of the Drive. */
public abstract class DriveResource {
    private final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /**
     * Unlike Play services, which asks the Drive server for the metadata, this stub looks the
     * resource up in the local Drive folder and reads its metadata there.
     */
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        File root = LocalDrive.root(client);
        File file = LocalDrive.find(root, driveId);
        if (file == null) {
            return new PendingResult<>(new MetadataResult(new Status(LocalDrive.RESOURCE_NOT_AVAILABLE), null));
        }
        return new PendingResult<>(new MetadataResult(new Status(LocalDrive.SUCCESS), LocalDrive.metadata(root, file)));
    }

    public static final class MetadataResult implements Result {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** Null when the status is a failure. */
        public Metadata getMetadata() {
            return metadata;
        }
    }
}
