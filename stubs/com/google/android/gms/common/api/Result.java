// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.common.api;

/** The outcome of a call that answers through a PendingResult. */
public interface Result {
    Status getStatus();
}
