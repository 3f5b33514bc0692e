/*
 * Holds process-wide app state in one eager singleton: the application context, a main-thread
 * handler, the current activity, device and package details, and the signing certificate in hex.
 * init must run first. initInternal fills these fields once and later calls return early, while
 * the Activity overload still refreshes the activity reference every time. The static helpers read
 * the singleton: postOnMain and showToast need the handler, and openStoreLink builds a store URL
 * carrying a referrer and opens it through the Play Store app or whichever app resolves it. md5
 * and toHex turn digests into lowercase hex.
 */
package com.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.android.client.SdkManager;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

public class SdkCore {

    public static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Static and set by initInternal to the cache name wrapped in slashes, for example ".cache"
     * becomes "/.cache/".
     */
    public static String cacheDir;

    private static final SdkCore instance = new SdkCore();
    private static String cachedSignature = null;
    private static String cachedKeyHash = null;

    /**
     * Null until init; set again in loadDeviceInfo, and returned by getAppContext.
     */
    public Context appContext;
    /**
     * Together with appContext and mainHandler, a non-null client marks initialization as done.
     */
    public SdkManager client;
    public Handler mainHandler;
    /**
     * Passed to init and sent as utm_source in store referrers.
     */
    private String source;

    public String packageName;
    public String versionName;

    /**
     * Hex of the full encoded signing certificate, or null if it could not be read.
     */
    public String signInfo;
    public String primaryId = "0";
    public String secondaryId = "0";
    public String language;
    public String country;
    public int screenHeight;
    public int screenWidth;
    public float density;
    public int screenDensityDpi;
    /**
     * Stays 1 if the package lookup in loadDeviceInfo fails.
     */
    public int versionCode = 1;

    private float dpWidth;
    /**
     * Screen width in dp divided by 360. For example, 1080 px at density 3 gives dpWidth 360 and
     * scale 1.0.
     */
    private float scale;
    /**
     * Sent in referrers as the first part of utm_medium.
     */
    private int appId = 0;
    /**
     * A weak reference, so the singleton does not keep a finished activity from being collected.
     */
    private WeakReference<Activity> activityRef;

    public static SdkCore getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return SdkCore.getInstance().appContext;
    }

    public static void init(Context context, String source, String cache) {
        SdkCore.getInstance().initInternal(context, source, cache);
    }

    public static void init(Activity activity, String source, String cache) {
        // The activity is stored before initInternal, so even a repeated call that returns early
        // still updates the current activity.
        SdkCore.getInstance().activityRef = new WeakReference<>(activity);
        SdkCore.getInstance().initInternal(activity.getApplicationContext(), source, cache);
    }

    public static void setActivity(Activity activity) {
        SdkCore.getInstance().activityRef = new WeakReference<>(activity);
    }

    public static Activity getActivity() {
        // Returns null if no activity was ever set or if it has been collected.
        return SdkCore.getInstance().activityRef != null ? SdkCore.getInstance().activityRef.get() : null;
    }

    private void initInternal(Context context, String source, String cache) {
        // Makes repeated init calls cheap no-ops once all three fields are set.
        if (appContext != null && mainHandler != null && client != null) {
            return;
        }

        // Bound to the main looper, so posted runnables run on the UI thread whatever thread init
        // was called from.
        mainHandler = new Handler(Looper.getMainLooper());

        this.source = source;
        // Must be assigned before getSignInfo on the next lines, because that method reads
        // appContext.
        appContext = context.getApplicationContext();
        client = new SdkManager();
        signInfo = getSignInfo();
        cacheDir = "/" + cache + "/";
        // SettingsStore is ready after SdkCore.init, which SdkManager.setupSdk relies on when it
        // reads FIRST_OPEN and "cf".
        SettingsStore.getInstance().init(context);

        // Runs last because the device log it writes includes signInfo, source and cacheDir, all
        // set above.
        loadDeviceInfo(context);
    }

    public void loadDeviceInfo(Context context) {
        // Reassigned here so the method also works when it is called on its own.
        appContext = context.getApplicationContext();
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        screenDensityDpi = metrics.densityDpi;
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        density = metrics.density;

        dpWidth = screenWidth / density;
        scale = dpWidth / 360;

        Locale l = Locale.getDefault();
        language = l.getLanguage();
        country = l.getCountry();
        try {
            packageName = appContext.getPackageName();
            PackageInfo p = appContext.getPackageManager().getPackageInfo(packageName, 0);
            // If the lookup throws, versionCode stays 1 and versionName stays null.
            versionCode = p.versionCode;
            versionName = p.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            StringBuilder logInfo = new StringBuilder();
            // The summary goes to logcat at error level under the same "SdkLog" tag as FileLogger,
            // but it is not added to the log file buffer.
            logInfo.append("Android device: ").append(Build.DEVICE)
                    .append("\nCpu: ").append(Build.CPU_ABI)
                    .append("\nkey: ").append(getSignatureKey())
                    .append("\nfinger print: ").append(Build.FINGERPRINT)
                    .append("\nmanufacture: ").append(Build.MANUFACTURER)
                    .append("\nmodel: ").append(Build.MODEL)
                    .append("\ndensity: ").append(density)
                    .append("\ndensity dpi: ").append(screenDensityDpi)
                    .append("\nwidth: ").append(screenWidth)
                    .append("\nheight: ").append(screenHeight)
                    .append("\nlanguage: ").append(language)
                    .append("\ncountry: ").append(country)
                    .append("\npackage name: ").append(packageName)
                    .append("\nversion name: ").append(versionName)
                    .append("\nversion code: ").append(versionCode)
                    .append("\nsign info: ").append(signInfo)
                    .append("\napp id: ").append(appId)
                    .append("\nsource: ").append(source)
                    .append("\ncache: ").append(cacheDir);
            Log.e("SdkLog", logInfo.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Base64 of the SHA digest of the first signing certificate
    private static String getSignatureKey() {
        try {
            // Reads through getAppContext, so appContext must already be set, as it is when
            // initInternal calls loadDeviceInfo.
            Signature[] signs = getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // An empty signature array falls through and returns null.
            if (signs.length > 0) {
                Signature sign = signs[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sign.toByteArray());
                // trim drops the trailing newline that Base64.DEFAULT adds.
                return Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setAppId(int appId) {
        // The device log written during init shows the value appId held at that time; later calls
        // change only the referrer.
        SdkCore.getInstance().appId = appId;
    }

    public String getSignInfo() {

        try {
            Signature[] signs = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first signer is used. An empty array throws here, and the exception is
            // caught so the method returns null.
            Signature sign = signs[0];
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sign
                    .toByteArray()));
            // Hex of the whole DER-encoded certificate, two characters per byte.
            return new String(toHex(cert.getEncoded())).trim();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static char[] toHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();

        int length = bytes.length;
        // Each byte becomes exactly two characters, so the output is twice as long as the input.
        char[] buffer = new char[length << 1];
        for (int i = 0, x = 0; i < length; i++) {
            int v = bytes[i];
            // Masking after the shift handles negative bytes. For example, byte -1 gives
            // (v>>4)&0xf = 15 and v&0xf = 15, so it becomes "ff".
            buffer[x++] = hexArray[(v >> 4) & 0xf];
            buffer[x++] = hexArray[v & 0xf];
        }
        return buffer;
    }

    /**
     * On any failure the input string is returned unchanged, so callers cannot tell a hash from a
     * fallback.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length << 1);
            for (int i = 0; i < messageDigest.length; i++) {
                // forDigit with radix 16 yields lowercase digits and keeps leading zeros, so byte
                // 0x0a becomes "0a" and the 16-byte digest always gives 32 characters.
                hexString.append(Character.forDigit((messageDigest[i] >> 4) & 0x0f, 16));
                hexString.append(Character.forDigit(messageDigest[i] & 0x0f, 16));
            }
            return hexString.toString();

        } catch (Exception e) {
        }
        return s;
    }

    /**
     * appId may be a bare package name or a full URL. source becomes the utm_campaign in the
     * referrer.
     */
    public static void openStoreLink(String appId, String source) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String url = buildStoreUrl(appId, source);
        boolean isPlayUrl = isPlayStoreUrl(url);

        Context context = SdkCore.getInstance().appContext;

        // Play URLs go straight to the Play Store app when it is enabled. Every other case uses
        // the first app that can handle the URL.
        if (isPlayUrl) {
            if (isPlayStoreInstalled()) {
                openPlayStore(context, url, intent);
            } else {
                openViaResolver(context, url, intent);
            }
        } else {
            openViaResolver(context, url, intent);
        }
    }

    private static void openPlayStore(Context context, String url, Intent intent) {
        url = url.replace("https://play.google.com/store/apps/details?id=", "market://details?id=");
        // Pinning the package keeps the intent from being routed to a browser.
        intent.setPackage("com.android.vending");
        intent.setData(Uri.parse(url));
        startActivitySafely(context, intent);
    }

    private static void openViaResolver(Context context, String url, Intent intent) {
        intent.setData(Uri.parse(url));
        // When nothing resolves, the intent is left without a package and the system decides at
        // start time.
        String pkgName = findHandlerPackage(context, intent);
        if (pkgName != null) {
            intent.setPackage(pkgName);
        }
        startActivitySafely(context, intent);
    }

    private static String findHandlerPackage(Context context, Intent intent) {
        String pkgName = null;
        // Queried with the data already set on the intent, so only apps matching this URL are
        // returned.
        List<ResolveInfo> acts = context.getPackageManager().queryIntentActivities(intent, 0);
        if (acts.size() > 0) {
            pkgName = acts.get(0).activityInfo.packageName;
        }
        return pkgName;
    }

    private static boolean isPlayStoreUrl(String url) {
        return url.startsWith("https://play.google.com/store/apps/details?id=");
    }

    private static String appendReferrer(String url, String source) {
        // Skipped when a referrer is already present. The parameter is added with '&', so it is
        // meant to follow an existing "?id=" query.
        if (!url.contains("&referrer")) {
            StringBuffer buff = new StringBuffer(url);
            buff.append("&referrer=");
            buff.append("utm_source%3D");
            buff.append(SdkCore.getInstance().source);
            buff.append("%26utm_campaign%3D");
            buff.append(source);
            buff.append("%26utm_medium%3D");
            buff.append(SdkCore.getInstance().appId);
            buff.append("_");
            buff.append(SdkCore.getInstance().packageName);
            return buff.toString();
        }
        return url;
    }

    private static String buildStoreUrl(String url, String source) {
        // The referrer is appended before the prefix is added. An input starting with "http" is
        // returned with only the referrer added.
        url = appendReferrer(url, source);
        if (url.startsWith("http")) {
            return url;
        } else {
            return "https://play.google.com/store/apps/details?id=" + url;
        }
    }

    public static boolean isPackageEnabled(String packageName) {
        try {
            PackageManager pm = getInstance().appContext.getPackageManager();
            int enabledSetting = pm.getApplicationEnabledSetting(packageName);
            // Only the default and enabled states count; every disabled state returns false. A
            // lookup that throws, such as for a package that is not installed, also returns false.
            return enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                    enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception e) {

        }

        return false;
    }

    public static boolean isPlayStoreInstalled() {
        return isPackageEnabled("com.android.vending");
    }

    private static void startActivitySafely(Context context, Intent intent) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the context is the application context. A
            // failed start, such as when no activity matches, is only logged.
            context.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void postOnMain(Runnable r) {
        // Requires init to have run, because mainHandler is created there.
        SdkCore.getInstance().mainHandler.post(r);
    }

    public static void postDelayedOnMain(Runnable r, int delayMillis) {
        // delayMillis is measured from the moment of posting.
        SdkCore.getInstance().mainHandler.postDelayed(r, delayMillis);
    }

    public static void rateApp() {
        try {
            // Any exception, for example from a null appContext before init, is swallowed, so a
            // failed rating attempt does nothing.
            openStoreLink(SdkCore.getInstance().appContext.getPackageName(), "rate");
        } catch (Exception e) {
        }
    }

    public static void showToast(final String msg) {
        // A null message is ignored rather than posted.
        if (msg == null) {
            return;
        }

        // Posted to the main thread, so callers on any thread can show a toast; it uses the
        // application context.
        SdkCore.postOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SdkCore.getInstance().appContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
