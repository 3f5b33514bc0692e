package com.android.client;

/**
 * Receives the user's ad consent (SdkManager.grantConsent).
 */
public class AdCallback {

    public void setConsent(boolean granted) {
    }
}
