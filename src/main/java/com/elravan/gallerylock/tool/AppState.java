/*
 * Static flags that screens read and set directly, without locking or storage, so they are lost
 * when the process ends. isPurchased is true when either in-memory flag is set or the stored
 * "purchased" preference is true; setPurchased writes only that preference, not the flags.
 */
package com.elravan.gallerylock.tool;

import android.content.Context;

import com.elravan.gallerylock.util.ImageUtils;

/**
 * Flags shared by the screens, and the one purchase state (stored in the preferences).
 */
public class AppState {
    public static boolean appEntered = false;
    public static boolean premium = false;
    public static boolean purchased = false;
    public static boolean showTags = true;
    public static boolean needsRefresh = false;
    public static boolean recycleBinOpened = false;
    public static boolean exiting = false;
    public static boolean backFromInvader = false;
    public static boolean ready = false;
    public static boolean mediaChanged = false;
    public static boolean ignoreLock = false;
    public static boolean active = false;

    public static boolean isPurchased(Context context) {
        return purchased || premium || (boolean) ImageUtils.getParam(context, "purchased", false);
    }

    public static void setPurchased(Context context, boolean value) {
        ImageUtils.setParam(context, "purchased", value);
    }
}
