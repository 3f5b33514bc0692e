/*
 * Static helpers shared across the app: typed reads and writes of one private preferences file,
 * the storage folder path, and a free-transfer counter kept in those preferences. It also holds
 * in-memory volatile flags that one thread sets and others poll, and intent builders that each go
 * through one launcher. A key must be read with a default of the same type it was written with,
 * because the default's type picks the getter.
 */
package com.elravan.gallerylock.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.elravan.gallerylock.videoplay.VideoActivity;

import java.io.File;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

/**
 * App-wide helpers: the one preferences file, the app's folder on external storage, the flags of
 * the running import or unlock, and small intents (share, store, folder, video).
 */
public class ImageUtils {
    /**
     * Every preference helper opens this one file in private mode.
     */
    private static final String PREFS = "gallerylock_prefs";
    /**
     * Alphabet for randomString: 62 letters and digits, each picked with equal chance.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Volatile so a write on one thread is seen by reads on others; being static fields, they
     * exist only in memory and start as false in each new process.
     */
    private static volatile boolean processing;
    private static volatile boolean paused;
    private static volatile boolean cancelled;
    private static volatile boolean showFinish;
    private static volatile boolean active;
    private static volatile boolean keepAlive;
    private static volatile boolean pendingLock;
    private static volatile boolean showLockDialog;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, read with the type of the default (a null default reads a String).
     */
    public static Object getParam(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        // The default's runtime type picks the getter, so a key written as an Integer must be read
        // with an Integer default; reading it with a Boolean default makes SharedPreferences throw
        // ClassCastException.
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // Any other default, null included, falls through to getString; a non-null default that is
        // not a String, such as a Double, fails this cast.
        return sp.getString(key, (String) defaultValue);
    }

    public static void setParam(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Boolean, Integer, Long and Float keep their type so getParam can read them back;
        // anything else is stored as its toString() text.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply() writes to disk in the background, while the new value is visible to the next
        // getParam at once.
        editor.apply();
    }

    /**
     * The app's folder on external storage, ending in "/", or "" when no storage is mounted.
     */
    public static String getSdCardPath() {
        // Callers must handle the empty result, since a file name appended to it forms a relative
        // path.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/GalleryLock/";
    }

    public static boolean isProcessing() {
        return processing;
    }

    public static void setProcessing(boolean value) {
        processing = value;
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    public static boolean isCancelled() {
        return cancelled;
    }

    public static void setCancelled(boolean value) {
        cancelled = value;
    }

    public static boolean isShowFinish() {
        return showFinish;
    }

    public static void setShowFinish(boolean value) {
        showFinish = value;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    /**
     * Only the flag changes; the context is not used.
     */
    public static void start(Context context) {
        active = true;
    }

    public static void stop(Context context) {
        active = false;
    }

    public static void setKeepAlive(boolean value) {
        keepAlive = value;
    }

    public static void setPendingLock(boolean value) {
        pendingLock = value;
    }

    public static void setShowLockDialog(boolean value) {
        showLockDialog = value;
    }

    /**
     * A file-name-safe form of the text.
     */
    public static String encodeFileName(String text) {
        // URL-safe Base64 uses - and _ instead of + and /, so the result holds no path separator;
        // padding and line breaks are dropped, so "ab" becomes "YWI".
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        // Zero gives an empty string; a negative length makes the StringBuilder constructor throw.
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Whole days from the given time to now.
     */
    public static long daysSince(long millis) {
        // Integer division truncates: a time 36 hours ago gives 1, and a future time gives 0 or a
        // negative count.
        return (System.currentTimeMillis() - millis) / 86400000L;
    }

    /**
     * Wi-Fi transfers left on the free version; three to begin with.
     */
    public static int getTryCount(Context context) {
        // The default is an Integer so the stored value is read with getInt and the cast to int
        // holds.
        return (int) getParam(context, "tryCount", 3);
    }

    public static boolean isTryUsedUp(int tryCount) {
        // Zero or below counts as used up, though useTry never stores below zero.
        return tryCount <= 0;
    }

    public static void useTry(Context context) {
        // Clamped at zero, so calls after the last try leave the count at 0.
        setParam(context, "tryCount", Math.max(0, getTryCount(context) - 1));
    }

    private static void launch(Context context, Intent intent) {
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String mimeOf(String path) {
        String lower = path.toLowerCase(Locale.US);
        // Matched on the lower-cased end of the path, so .MP4 counts; a name ending in "video"
        // with no extension counts too, and every other path is sent as an image.
        if (lower.endsWith("video") || lower.endsWith(".mp4") || lower.endsWith(".3gp")) {
            return "video/*";
        }
        return "image/*";
    }

    public static void shareFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeOf(path));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        launch(context, Intent.createChooser(intent, "share"));
    }

    public static void shareFiles(Context context, ArrayList<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(Uri.fromFile(new File(path)));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The list may mix images and videos, so the broadest type is declared.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        launch(context, Intent.createChooser(intent, "share"));
    }

    public static void openFolder(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // If no installed app handles this type, launch swallows the failure and nothing opens.
        intent.setDataAndType(Uri.fromFile(new File(path)), "resource/folder");
        launch(context, intent);
    }

    public static String getMarketUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static void openStore(Context context, String packageName) {
        // The market scheme opens the store app; getMarketUrl gives the web address of the same
        // page.
        launch(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void openApp(Context context, String packageName) {
        // Null when the package is not installed or has no launcher activity, and then the store
        // page opens instead.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openStore(context, packageName);
        } else {
            launch(context, intent);
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The power of two that brings the given side down to about screen size (1 for small sides).
     */
    public static int calculateSampleSize(int minSide) {
        int sample = 1;
        // Doubles until the side divided by the sample is at most 1080: 4000 goes 4000, 2000,
        // 1000, giving 4; any side of 1080 or less gives 1.
        while (minSide / sample > 1080) {
            sample *= 2;
        }
        return sample;
    }

    public static String formatFileSize(File file) {
        double size = file.length();
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        // Divides by 1024 until below 1024 or at GB, the last unit: 1536 bytes gives 1.5KB, and
        // 500 bytes stays 500B with no decimals.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? (long) size + "B" : String.format(Locale.US, "%.1f%s", size, units[unit]);
    }

    public static void playVideo(Context context, String path) {
        // VideoActivity reads the path back from the same "video_path" extra.
        launch(context, new Intent(context, VideoActivity.class).putExtra("video_path", path));
    }

    public static Object getSetting(Context context) {
        // Read with a Boolean default, so an unset setting comes back as false.
        return getParam(context, "lock_setting", false);
    }

    public static boolean isEnabled(Object setting) {
        // Only a stored Boolean true counts as enabled; null or any other value is off.
        return Boolean.TRUE.equals(setting);
    }
}
