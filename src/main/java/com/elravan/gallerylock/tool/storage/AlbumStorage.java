package com.elravan.gallerylock.tool.storage;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

/**
 * Persistent key -> object store: each album key keeps its list of vault items, and "keys" keeps
 * the album keys in page order. One file per key in the app's private files.
 */
public class AlbumStorage {
    private static AlbumStorage instance;

    private final File dir;

    private AlbumStorage(Context context) {
        dir = new File(context.getFilesDir(), "albums");
    }

    public static synchronized AlbumStorage getInstance(Context context) {
        if (instance == null) {
            instance = new AlbumStorage(context.getApplicationContext());
        }
        return instance;
    }

    private File fileOf(String key) {
        String name = Base64.encodeToString(String.valueOf(key).getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return new File(dir, name);
    }

    /**
     * The stored object, or null when nothing is stored under key or it cannot be read.
     */
    public synchronized Object load(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saving null removes the entry.
     */
    public synchronized void save(String key, Serializable value) {
        if (value == null) {
            remove(key);
            return;
        }
        dir.mkdirs();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(fileOf(key)));
            out.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void remove(String key) {
        fileOf(key).delete();
    }
}
