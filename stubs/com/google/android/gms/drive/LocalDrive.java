// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * The stand-in's storage (not a Play services class). Each resource is a file or directory under
 * the root, named after its title (made unique in its folder), with a "<name>.meta" properties
 * sidecar next to it. Names starting with "." (the staging folder of new contents) and sidecars
 * are not resources. A resource placed by hand without a sidecar is listed under its own name.
 */
final class LocalDrive {
    static final int SUCCESS = 0;
    static final int INTERNAL_ERROR = 8;
    static final int RESOURCE_NOT_AVAILABLE = 1502;
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    static final String STAGING = ".contents";
    static final DriveId ROOT_ID = new DriveId("");

    private static final String META = ".meta";

    private LocalDrive() {
    }

    /** The root folder of the client's account (a folder per account name), created when missing. */
    static File root(GoogleApiClient client) {
        String property = System.getProperty("drive.root");
        File base = property != null && property.length() > 0
                ? new File(property)
                : new File(client.getContext().getFilesDir(), "drive");
        File root = new File(base, String.valueOf(client.getAccountName()).replace(File.separatorChar, '_'));
        root.mkdirs();
        return root;
    }

    /** The file or directory the id names, or null when it names nothing. */
    static File find(File root, DriveId id) {
        if (id.path.length() == 0) {
            return root;
        }
        File file = new File(root, id.path);
        if (!file.exists() || !isResource(file.getName()) || !isInside(root, file)) {
            return null;
        }
        return file;
    }

    static DriveId idOf(File root, File file) {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);
        return new DriveId(path.replace(File.separatorChar, '/'));
    }

    static Metadata metadata(File root, File file) {
        boolean folder = file.isDirectory();
        if (file.equals(root)) {
            return new Metadata(ROOT_ID, "My Drive", "", FOLDER_MIME_TYPE, true);
        }
        Properties sidecar = new Properties();
        File sidecarFile = new File(file.getParentFile(), file.getName() + META);
        if (sidecarFile.isFile()) {
            try (InputStream in = new FileInputStream(sidecarFile)) {
                sidecar.load(in);
            } catch (IOException ignored) {
            }
        }
        String mimeType = folder ? FOLDER_MIME_TYPE : sidecar.getProperty("mimeType", guessMimeType(file.getName()));
        return new Metadata(idOf(root, file), sidecar.getProperty("title", file.getName()),
                sidecar.getProperty("description", ""), mimeType, folder);
    }

    static ArrayList<Metadata> children(File root, File dir) {
        ArrayList<Metadata> children = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return children;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (isResource(file.getName())) {
                children.add(metadata(root, file));
            }
        }
        return children;
    }

    /**
     * Creates a folder in dir (contents null) or stores the contents there as a file, and writes
     * the sidecar. Null on failure.
     */
    static File create(File dir, MetadataChangeSet changeSet, DriveContents contents) {
        String title = changeSet.title == null ? "Untitled" : changeSet.title;
        File target = uniqueFile(dir, title);
        Properties sidecar = new Properties();
        sidecar.setProperty("title", title);
        if (changeSet.description != null) {
            sidecar.setProperty("description", changeSet.description);
        }
        if (contents == null) {
            if (!target.mkdir()) {
                return null;
            }
        } else {
            contents.close();
            if (!contents.file().renameTo(target)) {
                return null;
            }
            sidecar.setProperty("mimeType", changeSet.mimeType != null ? changeSet.mimeType : guessMimeType(title));
        }
        try (OutputStream out = new FileOutputStream(new File(dir, target.getName() + META))) {
            sidecar.store(out, null);
        } catch (IOException e) {
            return null;
        }
        return target;
    }

    /** A free name in dir for the title: "/", "\" and NUL become "_", and " (2)", " (3)"... go before the extension. */
    private static File uniqueFile(File dir, String title) {
        String name = title.replace('/', '_').replace('\\', '_').replace('\0', '_');
        if (name.length() == 0 || name.startsWith(".")) {
            name = "_" + name;
        }
        if (name.endsWith(META)) {
            name = name + "_";
        }
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 2; new File(dir, candidate).exists() || new File(dir, candidate + META).exists(); n++) {
            candidate = stem + " (" + n + ")" + extension;
        }
        return new File(dir, candidate);
    }

    private static boolean isResource(String name) {
        return !name.startsWith(".") && !name.endsWith(META);
    }

    private static boolean isInside(File root, File file) {
        try {
            String rootPath = root.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(rootPath);
        } catch (IOException e) {
            return false;
        }
    }

    private static String guessMimeType(String name) {
        String mimeType = URLConnection.guessContentTypeFromName(name);
        return mimeType != null ? mimeType : "application/octet-stream";
    }
}
