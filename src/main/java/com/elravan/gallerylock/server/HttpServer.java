package com.elravan.gallerylock.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The Wi-Fi screen's side of the server: receives CoreService's state broadcasts and passes them
 * to the screen, on the main thread.
 */
public class HttpServer {
    private final HttpServerActivity activity;
    private BroadcastReceiver receiver;

    public HttpServer(HttpServerActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts listening to CoreService's state (it does not start the HTTP server itself).
     */
    public void start() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(CoreService.EXTRA_STATE);
                if (CoreService.STATE_STARTED.equals(state)) {
                    activity.onServerStarted();
                } else if (CoreService.STATE_ALREADY_STARTED.equals(state)) {
                    activity.onServerAlreadyStarted();
                } else if (CoreService.STATE_STOPPED.equals(state)) {
                    activity.onServerStopped();
                } else if (CoreService.STATE_STOP_RESET.equals(state)) {
                    activity.onServerStopReset();
                }
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(CoreService.ACTION_STATE));
    }

    public void destroy() {
        activity.unregisterReceiver(receiver);
        receiver = null;
    }
}
