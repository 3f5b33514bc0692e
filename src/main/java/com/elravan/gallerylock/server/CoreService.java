package com.elravan.gallerylock.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.util.ImageUtils;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Runs the Wi-Fi transfer's HTTP server (TransferServer, port 8880). Each start command carries
 * the boolean extra "isShouldStop"; the resulting state is broadcast (ACTION_STATE, extra
 * EXTRA_STATE) to this app only.
 */
public class CoreService extends Service {
    public static final String ACTION_STATE = "com.elravan.gallerylock.server.STATE";
    public static final String EXTRA_STATE = "state";
    /** The server was started by this command. */
    public static final String STATE_STARTED = "started";
    /** A start was asked while the server was running. */
    public static final String STATE_ALREADY_STARTED = "alreadyStarted";
    /** The running server was stopped. */
    public static final String STATE_STOPPED = "stopped";
    /** A stop was asked while nothing ran, or a start failed: nothing is running. */
    public static final String STATE_STOP_RESET = "stopReset";

    public static final int PORT = 8880;

    private TransferServer server;

    /**
     * A start by a user without premium spends one Wi-Fi transfer try. After a stop the service
     * stops itself unless a newer command is pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean shouldStop = intent.getBooleanExtra("isShouldStop", false);
        if (shouldStop) {
            if (server != null) {
                server.stop();
                server = null;
                sendState(STATE_STOPPED);
            } else {
                sendState(STATE_STOP_RESET);
            }
            stopSelf(startId);
        } else if (server != null) {
            sendState(STATE_ALREADY_STARTED);
        } else {
            TransferServer newServer = new TransferServer(getApplicationContext(), PORT);
            try {
                newServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
                server = newServer;
                if (!AppState.isPurchased(this)) {
                    ImageUtils.useTry(this);
                }
                sendState(STATE_STARTED);
            } catch (IOException e) {
                // the port is taken
                e.printStackTrace();
                sendState(STATE_STOP_RESET);
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    private void sendState(String state) {
        Intent intent = new Intent(ACTION_STATE);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_STATE, state);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            server.stop();
            server = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
