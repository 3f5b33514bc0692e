// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The bytes of a file: opened for reading by DriveFile.open (getInputStream), or new and empty
 * from DriveApi.newDriveContents (getOutputStream), to be stored by DriveFolder.createFile.
 */
public final class DriveContents {
    private final File file;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final boolean isNew;

    DriveContents(File file, InputStream inputStream, OutputStream outputStream, boolean isNew) {
        this.file = file;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.isNew = isNew;
    }

    /** Null for new contents. */
    public InputStream getInputStream() {
        return inputStream;
    }

    /** Null for contents opened for reading. */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /** Closes the contents; new contents that were not stored are dropped. */
    public void discard(GoogleApiClient client) {
        close();
        if (isNew) {
            file.delete();
        }
    }

    File file() {
        return file;
    }

    void close() {
        closeQuietly(inputStream);
        closeQuietly(outputStream);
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
}
