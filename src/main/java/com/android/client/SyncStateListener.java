package com.android.client;

/**
 * Answers of an ad request (SdkManager.showAd). Subclasses override what they need.
 */
public class SyncStateListener {

    public void onSyncStarted() {
    }

    /**
     * No ad was shown.
     */
    public void onSyncFailed() {
    }

    public void onSyncSuccess() {
    }

    public void onSyncDisabled() {
    }

    /**
     * The SDK is not initialized yet.
     */
    public void onReady() {
    }
}
