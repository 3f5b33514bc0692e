/*
 * Base for the app's activities that forwards lifecycle steps to SdkManager, exits the whole app
 * through App.exitApp when the system broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, and offers toast and
 * progress-dialog helpers. It also manages a Google Drive connection. pickAccount shows the
 * device's Google accounts in a dialog, stores the chosen one in account and calls connectDrive.
 * connectDrive builds a GoogleApiClient whose callbacks land in empty protected hooks that
 * subclasses override. onDestroy disconnects Drive and dismisses any progress dialog.
 */
package com.elravan.gallerylock.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.client.SdkManager;
import com.android.client.SyncStateListener;
import com.elravan.gallerylock.App;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.fragment.AlbumListFragment;
import com.elravan.gallerylock.dialog.AccountSelectDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity {
    protected ProgressDialog progressDialog;
    protected GoogleApiClient driveClient;
    protected AlbumListFragment albumListFragment;

    /**
     * Registered in onCreate and unregistered in onDestroy, so any close-system-dialogs broadcast
     * arriving while the activity exists exits the app.
     */
    BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            App.getInstance().exitApp();
        }
    };

    /**
     * Starts true. The failed and disabled callbacks below clear it, while a successful sync is
     * reported through onSyncStateChanged(true) instead.
     */
    protected boolean syncEnabled = true;
    private SyncStateListener clientListener = new SyncStateListener() {
        @Override
        public void onSyncStarted() {
            super.onSyncStarted();
        }

        @Override
        public void onSyncFailed() {
            super.onSyncFailed();
            syncEnabled = false;
        }

        @Override
        public void onSyncSuccess() {
            super.onSyncSuccess();
            onSyncStateChanged(true);
        }

        @Override
        public void onSyncDisabled() {
            super.onSyncDisabled();
            syncEnabled = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkManager.init(this);

        registerReceiver(closeDialogReceiver,new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Forwarded from onPostResume rather than onResume, so it runs after the activity and its
        // fragments have finished resuming.
        SdkManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkManager.onPause();
    }

    protected abstract void initContent();

    @Override
    protected void onStart() {
        super.onStart();
        SdkManager.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SdkManager.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown runs before super.onDestroy. The receiver must be unregistered or the framework
        // reports it as leaked, and the Drive client and dialog are released while the window
        // still exists.
        SdkManager.onDestroy();
        unregisterReceiver(closeDialogReceiver);
        disconnectDrive();
        dismissProgress();
        super.onDestroy();
    }

    /**
     * The return type is inferred from the caller's variable, so ImageView v = findView(id) needs
     * no cast, and a mismatched type fails with ClassCastException at that assignment.
     */
    protected <T extends View> T findView(int id) {
        return findViewById(id);
    }

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the newest dialog is kept in progressDialog, and that is the one dismissProgress
     * closes.
     */
    protected void showProgress(String title, String content) {
        progressDialog = ProgressDialog.show(this, title, content);
    }

    protected void dismissProgress() {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
    }

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle bundle) {
            Log.d("BaseActivity", "onConnected bundle="+bundle);
            BaseActivity.this.onDriveConnected(bundle);
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d("BaseActivity", "onConnectionSuspended cause="+cause);
            BaseActivity.this.onDriveConnectionSuspended(cause);
        }
    };

    /**
     * These hooks are empty here. The progress dialog that connectDrive shows is not closed by
     * these defaults, so an override or onDestroy has to dismiss it.
     */
    protected void onDriveConnected(Bundle bundle) {

    }

    protected void onDriveConnectionFailed(ConnectionResult result) {

    }

    protected void onSyncStateChanged(boolean success) {

    }

    protected void onDriveConnectionSuspended(int cause) {

    }

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.d("BaseActivity", "onConnectionFailed");
            BaseActivity.this.onDriveConnectionFailed(connectionResult);
        }
    };

    protected Account account = null;
    /**
     * Any existing client is disconnected and dropped first. A new one is then built for
     * account.name with file scope and connected asynchronously. If account is still null,
     * account.name throws a NullPointerException that the outer catch swallows, leaving no client
     * and no progress dialog.
     */
    protected void connectDrive() {
        try {
            if (driveClient != null) {
                try {
                    driveClient.disconnect();
                    driveClient = null;
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            driveClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .setAccountName(account.name)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
            driveClient.connect();
            showProgress("", getString(R.string.connecting));
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps accounts whose lowercased type is com.google. Choosing one stores it and starts
     * connectDrive; with no Google accounts, the dialog gets an empty list.
     */
    protected void pickAccount() {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccounts();

        ArrayList<Account> googleAccountList = new ArrayList<>();
        for (Account account : accounts) {
            if (TextUtils.equals(account.type.toLowerCase(), "com.google")) {
                googleAccountList.add(account);
            }
        }

        AccountSelectDialog dialog = new AccountSelectDialog(this);
        dialog.setAccounts(googleAccountList)
                .setLayout(R.layout.layout_account_select)
                .setListener(new AccountSelectDialog.AccountSelectListener() {
                    @Override
                    public void onAccountSelected(Account account) {

                        BaseActivity.this.account = account;
                        BaseActivity.this.connectDrive();

                    }
                }).show();
    }

    /**
     * Reconnects only the current client. After disconnectDrive has nulled it, this does nothing
     * and connectDrive is needed instead.
     */
    public void reconnectDrive() {
        try {
            if (driveClient != null)
                driveClient.connect();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Nulling the field turns later reconnectDrive and disconnectDrive calls into no-ops until
     * connectDrive builds a new client.
     */
    public void disconnectDrive() {
        try {
            if (driveClient != null) {
                driveClient.disconnect();
                driveClient = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }
}
