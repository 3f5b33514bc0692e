/*
 * Wraps one SQLite file, gallerylock.db at schema version 1, shared as a single helper per
 * process. Callers open the database themselves and pass it, with a table name, to each method.
 * createTable builds a table on first use, choosing the password schema for "table_password" and
 * the vault schema for any other name. Password methods read the first row and update every row.
 * Vault methods map MediaItem fields one to one onto columns, keying deletes on encrypt_path and
 * album moves on path.
 */
package com.elravan.gallerylock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elravan.gallerylock.model.MediaItem;

import java.util.ArrayList;

/**
 * The app's database. Its tables are created on demand: "table_password" holds the password and
 * "table_vault" one row per file in the vault.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "gallerylock.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Built from the application context, so the shared instance holds no activity.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tables are created when first used, see createTable
    }

    /**
     * With version fixed at 1 and tables made by CREATE TABLE IF NOT EXISTS, an existing file
     * keeps its tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void createTable(SQLiteDatabase db, String table) {
        // Any other name, including a misspelled one, gets the vault columns; repeated calls leave
        // an existing table as it is.
        if ("table_password".equals(table)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (password TEXT)");
        } else {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (path TEXT, original_path TEXT,"
                    + " width INTEGER, height INTEGER, encrypt_path TEXT, type TEXT, date INTEGER,"
                    + " state TEXT, album TEXT)");
        }
    }

    public boolean tableExists(SQLiteDatabase db, String table) {
        // sqlite_master has one row per table, so moveToFirst is true exactly when a table of that
        // name exists; the name is bound as an argument.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The saved password, or null when none was saved.
     */
    public String queryPassword(SQLiteDatabase db, String table) {
        // Checking first lets callers ask before any password was ever set without the query
        // failing on a missing table.
        if (!tableExists(db, table)) {
            return null;
        }
        Cursor cursor = db.query(table, new String[]{"password"}, null, null, null, null, null);
        try {
            // Only the first row is read, and the query sets no order.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void insertPassword(SQLiteDatabase db, String table, String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        // Adds a row on each call; an existing row is not replaced.
        db.insert(table, null, values);
    }

    public void updatePassword(SQLiteDatabase db, String table, String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        // The null where clause rewrites the password of every row.
        db.update(table, values, null, null);
    }

    public void deletePassword(SQLiteDatabase db, String table, String password) {
        // Only rows whose password equals the given value go; a mismatch deletes nothing.
        db.delete(table, "password = ?", new String[]{password});
    }

    public void insert(SQLiteDatabase db, String table, MediaItem item) {
        ContentValues values = new ContentValues();
        values.put("path", item.path);
        values.put("original_path", item.originalPath);
        values.put("width", item.width);
        values.put("height", item.height);
        values.put("encrypt_path", item.encryptPath);
        values.put("type", item.type);
        values.put("date", item.date);
        values.put("state", item.state);
        values.put("album", item.albumKey);
        // Unlike queryPassword and containsPath, this does not check that the table exists, so
        // createTable must have run.
        db.insert(table, null, values);
    }

    public void delete(SQLiteDatabase db, String table, MediaItem item) {
        // Every row sharing this encrypt_path is removed.
        db.delete(table, "encrypt_path = ?", new String[]{item.encryptPath});
    }

    /**
     * Every row, oldest first.
     */
    public ArrayList<MediaItem> queryAll(SQLiteDatabase db, String table) {
        ArrayList<MediaItem> items = new ArrayList<>();
        Cursor cursor = db.query(table, new String[]{"path", "original_path", "width", "height",
                "encrypt_path", "type", "date", "state", "album"}, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                items.add(new MediaItem(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
                        cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getLong(6),
                        cursor.getString(7), cursor.getString(8)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Files the row of the file from the given original path under another album.
     */
    public void updateAlbum(SQLiteDatabase db, String table, String path, String albumKey) {
        ContentValues values = new ContentValues();
        values.put("album", albumKey);
        // Every row whose path column matches moves to albumKey.
        db.update(table, values, "path = ?", new String[]{path});
    }

    public boolean containsPath(SQLiteDatabase db, String table, String path) {
        // A null path cannot be bound as a query argument, so it is answered false up front, as is
        // a missing table.
        if (path == null || !tableExists(db, table)) {
            return false;
        }
        Cursor cursor = db.query(table, new String[]{"path"}, "path = ?", new String[]{path},
                null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
