package com.elravan.gallerylock.tool.google;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Google sign-in for the drawer header (MainActivity) and the calculator's long-press unlock
 * (Calculator). Both start signIn and hand the result of request 9001 to handleSignInResult.
 * MainActivity keeps the account signed in (afterSignIn); Calculator signs it out at once.
 */
public class GoogleLoginManager {
    public static final int RC_SIGN_IN = 9001;

    private static GoogleLoginManager instance;

    /** The account kept signed in by afterSignIn, until signOut. */
    private GoogleSignInAccount account;

    private GoogleLoginManager() {
    }

    public static synchronized GoogleLoginManager getInstance() {
        if (instance == null) {
            instance = new GoogleLoginManager();
        }
        return instance;
    }

    /** Opens the sign-in screen; its result comes back to the activity with request code 9001. */
    public void signIn(Activity activity) {
        activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(buildClient(activity)), RC_SIGN_IN);
    }

    /** onSuccess with the account's email and photo (null when it has none), otherwise onFailed. */
    public void handleSignInResult(GoogleSignInResult result, LoginCallback callback) {
        if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
            GoogleSignInAccount signedIn = result.getSignInAccount();
            callback.onSuccess(signedIn.getEmail(), signedIn.getPhotoUrl());
        } else {
            callback.onFailed();
        }
    }

    /** Keeps the account just signed in, so that signOut signs out that account. */
    public void afterSignIn(Activity activity) {
        account = GoogleSignIn.getLastSignedInAccount(activity);
    }

    public void signOut(Context context) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context).addApi(Auth.GOOGLE_SIGN_IN_API);
        if (account != null) {
            builder.setAccountName(account.getEmail());
        }
        Auth.GoogleSignInApi.signOut(builder.build());
        account = null;
    }

    private GoogleApiClient buildClient(Context context) {
        return new GoogleApiClient.Builder(context).addApi(Auth.GOOGLE_SIGN_IN_API).build();
    }

    public interface LoginCallback {
        void onSuccess(String email, Uri photoUrl);

        void onFailed();
    }
}
