/*
 * Static entry point that an app drives from its activity lifecycle: init sets up logging and
 * SdkCore, stores the callbacks from SdkConfig and runs setupSdk. On its first call, setupSdk
 * loads the saved remote config and hands its "ads" and "analyse" sections to the media and
 * analytics managers. The lifecycle methods forward to those managers, and onResume records the
 * current activity that showDialog later uses. All state is static and shared. isInitialized,
 * which checks appContext, gates ad display, tracking and dialogs, so before setupSdk these become
 * a no-op, an immediate onReady or a dropped dialog.
 */
package com.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.android.core.FileLogger;
import com.android.core.SdkCore;
import com.android.core.SettingsStore;
import com.kp.analytics.AnalyseFacade;
import com.kp.media.MediaManager;
import com.kp.ads.AdsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkManager {
    /**
     * Parsed from the stored "cf" string during the first setupSdk; it stays null until then or if
     * parsing fails.
     */
    static JSONObject remoteConfig;

    static PaymentCallback paymentListener;
    static AdCallback adCallback;
    static SdkConfig config;

    /**
     * Doubles as the init flag: once set, setupSdk skips its body and isInitialized returns true.
     */
    private static Context appContext;

    public static void init(Activity activity, SdkConfig c) {
        // Logging is configured first, so the old log file is deleted before anything later in
        // init buffers a line.
        FileLogger.configure(activity, true);
        // SdkCore must be ready before setupSdk, which reads SettingsStore. setupSdk's own
        // SdkCore.init call then returns early because the core is already set up.
        SdkCore.init(activity, "android", ".cache");

        config = c;
        if (c != null) {
            paymentListener = c.paymentListener;
            adCallback = c.adCallback;
            // onPaymentValid fires before setupSdk runs, so the listener is told before ads or
            // analytics exist.
            if (paymentListener != null) {
                paymentListener.onPaymentValid();
            }
        }
        setupSdk(activity.getApplicationContext());
        // Load callbacks run only after setupSdk has finished, and both onLoaded overloads are
        // called in turn.
        if (c != null) {
            if (c.loadCallback != null) {
                c.loadCallback.onLoaded("");
            }
            if (c.loadCallback != null) {
                c.loadCallback.onLoaded();
            }
        }
    }

    public static void init(Activity activity) {
        // A default SdkConfig has every callback null, so init stores nulls and fires no callback.
        init(activity, new SdkConfig());
    }

    private static boolean isInitialized() {
        return appContext != null;
    }

    public static class SdkConfig {
        /**
         * Returns this so calls can be chained. The other two fields have no setter and can only
         * be assigned from within this package.
         */
        public SdkConfig setPaymentListener(PaymentCallback paymentListener) {
            this.paymentListener = paymentListener;
            return this;
        }

        PaymentCallback paymentListener;
        AdCallback adCallback;
        LoadCallback loadCallback;
    }

    public static void setupSdk(Context context) {
        if (appContext == null) {
            // A Service is kept as passed; any other context is reduced to its application
            // context.
            if(context instanceof Service){
                appContext = context;
            }else {
                appContext = context.getApplicationContext();
            }

            SdkCore.init(context, "android", ".cache");
            SdkCore.setAppId(0);
            // FIRST_OPEN is written only when no positive timestamp is stored, so it keeps the
            // time of the first launch across later runs.
            if (SettingsStore.getInstance().getLong("FIRST_OPEN", 0L) <= 0L) {
                SettingsStore.getInstance().put("FIRST_OPEN", System.currentTimeMillis());
            }

            if (remoteConfig == null) {
                // If the stored text is not valid JSON, remoteConfig stays null and the media and
                // analytics setup below is skipped.
                String content = SettingsStore.getInstance().getString("cf", true, false);
                try {
                    remoteConfig = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (remoteConfig != null) {
                // A single try covers both managers, so if media init throws, analytics init is
                // skipped, but setup still reaches the final log line.
                try {
                    JSONObject adSetting = remoteConfig.optJSONObject("ads");
                    MediaManager.getInstance().init(context, adSetting);
                    JSONArray analyseConfig = remoteConfig.optJSONArray("analyse");
                    AnalyseFacade.getInstance().init(context, analyseConfig);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            FileLogger.log("onCreate!");
        }
    }

    public static void onStart() {
        FileLogger.log("onStart!");
        MediaManager.getInstance().onStart();
    }

    public static void onStop() {
        FileLogger.log("onStop!");
        MediaManager.getInstance().onStop();
    }

    public static void onPause() {
        FileLogger.log("onPause!");

        MediaManager.getInstance().onPause();
    }

    public static void onResume(Activity activity) {
        FileLogger.log("onResume!");
        // Records the resumed activity for showDialog. AdsHelper.init runs again on every resume
        // with the stored app context.
        SdkCore.setActivity(activity);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        MediaManager.getInstance().attachActivity(activity);
        AnalyseFacade.getInstance().attachActivity(activity);
        AdsHelper.init(appContext);
    }

    public static void onDestroy() {
        FileLogger.log("onDestroy!");
        MediaManager.getInstance().onDestroy();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        FileLogger.log("onActivityResult!");
        MediaManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void showAdWithListener(int location, PaymentCallback listener) {

    }

    public static void loadAdWithListener(int location, PaymentCallback listener) {

    }

    /**
     * Before init, the listener is told it is ready at once so the caller does not wait. The event
     * name is not passed on; the media manager always gets "default".
     */
    public static void showAd(String event, SyncStateListener listener) {
        if (isInitialized()) {
            MediaManager.getInstance().showAd("default", listener);
        } else {
            if (listener != null) {
                listener.onReady();
            }
        }
    }

    public static void showAd(String event) {
        showAd(event, null);
    }

    public static void logEvent(String eventName, String msg) {
    }

    public static void idle() {
    }

    public static void standBy() {
    }

    public static void trackEvent(String category, String action, String label, int value) {
        if (isInitialized()) {
            AnalyseFacade.getInstance().trackEvent(category, action, label, value);
        }
    }

    public static void showAdById(int location) {
        // Uses the paymentListener taken from the config given to init.
        showAdWithListener(location, paymentListener);
    }

    public static void loadAdById(int location) {
        loadAdWithListener(location, paymentListener);
    }

    public static void rateApp() {
        SdkCore.rateApp();
    }

    public static String getRemoteData() {
        // For example, a config of {"data":{"k":1}} returns {"k":1}. With no config, or no "data"
        // object in it, the result is "{}".
        if (remoteConfig != null) {
            JSONObject dataConfig = remoteConfig.optJSONObject("data");
            if (dataConfig != null) {
                return dataConfig.toString();
            }

        }
        return "{}";
    }

    public static void grantConsent() {
        // Requires that init was given a config holding an adCallback, since this field is
        // otherwise null.
        adCallback.setConsent(true);
    }

    public static void resetGdpr() {
        // Only shows an informational dialog through showDialog; no stored state is touched here.
        showDialog("GDPR", "reset GDPR");
    }

    public static JSONObject getRemoteConfig() {
        // Returns the shared object itself, so changes made by a caller are also seen by
        // getRemoteData.
        return remoteConfig;
    }

    /**
     * Shown on the main thread, and only after init, on the last resumed activity while it is
     * not finishing.
     */
    public static void showDialog(String title, String msg) {

        // SdkCore.init must have run, because posting uses its main-thread handler. The dialog is
        // built on a later main-loop pass even when this is called on the main thread.
        SdkCore.postOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = SdkCore.getActivity();
                if (isInitialized() && activity != null && !activity.isFinishing()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(title).setMessage(msg)
                            .setPositiveButton(android.R.string.ok, null).create().show();
                }
            }
        });
    }
}
