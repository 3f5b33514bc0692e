// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.auth.api.Auth;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    /** The account signed in through Auth.GoogleSignInApi, or null when none is (or after signOut). */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return Auth.GoogleSignInApi.getSignedInAccount();
    }
}
