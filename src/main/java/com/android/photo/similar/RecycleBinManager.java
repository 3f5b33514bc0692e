package com.android.photo.similar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elravan.gallerylock.db.DatabaseHelper;
import com.elravan.gallerylock.tool.vault.VaultFileManager;
import com.elravan.gallerylock.util.ImageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The recycle bin: a table of binned files (original path, file in the bin, media type, day of
 * binning) plus the folder {@code <root>recycleBin/<yyyy-MM-dd>/} that holds them, each as
 * {@code img_<row id>}. Recovered files go to {@code <root>Recover/}.
 */
public class RecycleBinManager {

    private static final String TABLE = "table_recycle_bin";

    private static final List<String> MEDIA_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp",
            "webp", "mp4", "3gp", "mkv", "avi", "mov", "wmv", "flv", "rmvb");

    private static RecycleBinManager instance;

    private final Context context;

    private RecycleBinManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RecycleBinManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecycleBinManager(context);
        }
        return instance;
    }

    /**
     * Today as "yyyy-MM-dd", the name of the day's bin folder.
     */
    public String getRecycleTime() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * The bin folder of that day, created if missing, without a trailing separator.
     */
    public String getFolder(String recycleTime) {
        String folder = ImageUtils.getSdCardPath() + "recycleBin/" + recycleTime;
        File dir = new File(folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return folder;
    }

    /**
     * Adds a row for the file at path and returns its id (negative on failure). The row's bin
     * file is {@code getFolder(recycleTime) + "/img_" + id}; the caller moves the file there.
     */
    public long insert(String path, String recycleTime, String mediaType) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("bin_path", "");
        values.put("type", mediaType);
        values.put("time", recycleTime);
        long id = db.insert(TABLE, null, values);
        if (id < 0) {
            return id;
        }
        ContentValues binValues = new ContentValues();
        binValues.put("bin_path", getFolder(recycleTime) + "/img_" + id);
        db.update(TABLE, binValues, "id = ?", new String[]{String.valueOf(id)});
        return id;
    }

    /**
     * Drops the record's row; its file is left alone.
     */
    public void remove(PhotoRecord record) {
        getDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(record.rowId)});
    }

    /**
     * Puts the file at record.path into the bin. On success the record gets its rowId and binPath
     * and the media scanner forgets the old path; on failure no row is left.
     */
    public boolean recycle(PhotoRecord record) {
        String time = getRecycleTime();
        long id = insert(record.path, time, TextUtils.isEmpty(record.mediaType) ? "picture" : record.mediaType);
        if (id < 0) {
            return false;
        }
        String binPath = getFolder(time) + "/img_" + id;
        VaultFileManager files = VaultFileManager.getInstance();
        record.rowId = id;
        if (!files.move(new File(record.path), new File(binPath))) {
            remove(record);
            return false;
        }
        record.binPath = binPath;
        files.scanFiles(context, new String[]{record.path}, null, null);
        return true;
    }

    /**
     * Every binned file, newest first: path, binPath, mediaType, rowId, name (of the original
     * path) and size (of the bin file).
     */
    public ArrayList<PhotoRecord> getRecycledItems() {
        ArrayList<PhotoRecord> items = new ArrayList<>();
        Cursor cursor = getDatabase().query(TABLE, new String[]{"id", "path", "bin_path", "type"},
                null, null, null, null, "id DESC");
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                String binPath = cursor.getString(2);
                PhotoRecord record = new PhotoRecord(path, new File(binPath).length(), new File(path).getName(),
                        cursor.getLong(0), cursor.getString(3));
                record.binPath = binPath;
                items.add(record);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Moves the bin file to {@code <root>Recover/<name>} (name of the original path, with .jpg,
     * .mp4 or .gif added when it has no media extension) and drops the row. The row is kept when
     * the file exists but cannot be moved.
     */
    public boolean recover(PhotoRecord record) {
        File binFile = new File(record.binPath);
        String name = new File(record.path).getName();
        if (!MEDIA_EXTENSIONS.contains(extensionOf(name))) {
            if ("video".equals(record.mediaType)) {
                name += ".mp4";
            } else if ("gif".equals(record.mediaType)) {
                name += ".gif";
            } else {
                name += ".jpg";
            }
        }
        String target = ImageUtils.getSdCardPath() + "Recover/" + name;
        VaultFileManager files = VaultFileManager.getInstance();
        boolean recovered = files.move(binFile, new File(target));
        if (recovered) {
            files.scanFiles(context, new String[]{target}, null, null);
        }
        if (recovered || !binFile.exists()) {
            remove(record);
        }
        return recovered;
    }

    /**
     * Deletes the bin file and the row.
     */
    public void delete(PhotoRecord record) {
        VaultFileManager.getInstance().deleteFile(new File(record.binPath));
        remove(record);
    }

    private SQLiteDatabase getDatabase() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, bin_path TEXT, type TEXT, time TEXT)");
        return db;
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }
}
