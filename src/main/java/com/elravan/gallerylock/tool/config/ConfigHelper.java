package com.elravan.gallerylock.tool.config;

import org.json.JSONObject;

/**
 * Reads numbers from a JSON object given as text (the remote data); 0 when absent or unreadable.
 */
public class ConfigHelper {

    public static int getInt(String json, String key) {
        try {
            return new JSONObject(json).optInt(key, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static double getDouble(String json, String key) {
        try {
            return new JSONObject(json).optDouble(key, 0);
        } catch (Exception e) {
            return 0;
        }
    }
}
