// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.drive;

/** What the Drive knows about a file or folder, read from its sidecar when listed. */
public final class Metadata {
    private final DriveId driveId;
    private final String title;
    private final String description;
    private final String mimeType;
    private final boolean folder;

    Metadata(DriveId driveId, String title, String description, String mimeType, boolean folder) {
        this.driveId = driveId;
        this.title = title;
        this.description = description;
        this.mimeType = mimeType;
        this.folder = folder;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    /** "" when none was set. */
    public String getDescription() {
        return description;
    }

    /** Folders have "application/vnd.google-apps.folder". */
    public String getMimeType() {
        return mimeType;
    }

    public boolean isFolder() {
        return folder;
    }
}
