package com.android.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own key/value settings ("FIRST_OPEN", the cached remote config "cf"), kept in one
 * SharedPreferences file.
 */
public class SettingsStore {
    private static final String PREFS_NAME = "sdk_settings";

    private static SettingsStore instance;

    private SharedPreferences prefs;

    public static SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    public void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * SdkCore initializes the store only once per process; a fresh instance falls back to its
     * context.
     */
    private SharedPreferences prefs() {
        if (prefs == null) {
            init(SdkCore.getAppContext());
        }
        return prefs;
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    /**
     * Returns the stored string, or "" when there is none. Values are stored as plain text, so
     * the two flags change nothing.
     */
    public String getString(String key, boolean decode, boolean remove) {
        return prefs().getString(key, "");
    }

    /**
     * Stores a Long, Integer, Boolean, Float or String; any other value is stored as its
     * toString().
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
