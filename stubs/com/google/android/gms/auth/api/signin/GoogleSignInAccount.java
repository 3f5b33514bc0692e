// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** A signed-in account: an AccountManager account has no other name, so the display name is the email. */
public final class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(String email, String displayName, Uri photoUrl) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Null when the sign-in result carried no photo. */
    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
