package com.android.client;

/**
 * Called by SdkManager.init once setup is done: onLoaded(String) first, then onLoaded().
 */
public class LoadCallback {

    public void onLoaded(String data) {
    }

    public void onLoaded() {
    }
}
