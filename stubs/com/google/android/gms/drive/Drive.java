// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

/**
 * Drive is a storage server; its stand-in keeps the Drive in a folder on this machine: the system
 * property "drive.root" when set, otherwise <filesDir>/drive of the client's context. Each Drive
 * folder is a directory, each Drive file a file, and each of them has a "<name>.meta" properties
 * sidecar (title, description, mimeType). Calls do their work at once; see PendingResult.
 */
public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
