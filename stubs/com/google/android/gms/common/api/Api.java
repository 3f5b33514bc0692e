// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built for (Drive.API, Auth.GOOGLE_SIGN_IN_API). */
public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
