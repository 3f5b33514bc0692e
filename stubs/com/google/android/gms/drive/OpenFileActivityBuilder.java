// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Drive's file picker is not rebuilt (nothing in the app opens it): build() gives an IntentSender
 * for the system's content picker, whose result carries no Drive id.
 */
public final class OpenFileActivityBuilder {
    OpenFileActivityBuilder() {
    }

    public IntentSender build(GoogleApiClient client) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getActivity(client.getContext(), 0, intent, flags).getIntentSender();
    }
}
