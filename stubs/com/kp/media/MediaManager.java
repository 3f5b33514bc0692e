// Stand-in for the ad network SDK's media manager (com.kp.media), which is not available.
// It keeps no state and never shows an ad: showAd answers its listener at once with "no ad".
package com.kp.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.client.SyncStateListener;
import com.android.core.FileLogger;

import org.json.JSONObject;

public class MediaManager {
    private static MediaManager instance;

    public static MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }

    public void init(Context context, JSONObject adSetting) {
        FileLogger.log("media stand-in: init");
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void attachActivity(Activity activity) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Never shows an ad: the listener, when given, gets onSyncFailed() at once.
     */
    public void showAd(String placement, SyncStateListener listener) {
        FileLogger.log("media stand-in: no ad for " + placement);
        if (listener != null) {
            listener.onSyncFailed();
        }
    }
}
