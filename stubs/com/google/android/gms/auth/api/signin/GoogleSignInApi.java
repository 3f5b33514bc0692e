// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Sign-in is not rebuilt: the sign-in screen is the system's account chooser, and the account it
 * names in its result (AccountManager.KEY_ACCOUNT_NAME) is the one signed in. An optional
 * "photo_url" extra gives the account's photo. Use it through Auth.GoogleSignInApi.
 */
public final class GoogleSignInApi {
    private static final String EXTRA_PHOTO_URL = "photo_url";

    private static final int SIGN_IN_FAILED = 12501;

    private GoogleSignInAccount signedInAccount;

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.length() == 0) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_FAILED));
        }
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        signedInAccount = new GoogleSignInAccount(name, name, photo == null ? null : Uri.parse(photo));
        return new GoogleSignInResult(signedInAccount, new Status(0));
    }

    GoogleSignInAccount getSignedInAccount() {
        return signedInAccount;
    }

    /** Forgets the signed-in account. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedInAccount = null;
        return new PendingResult<>(new Status(0));
    }
}
