/*
 * Screen for turning the device's local HTTP file server on and off and showing where to reach it.
 * Taps on the switch send start or stop requests to CoreService through notifyCoreService and hide
 * the switch. The public onServer callbacks later bring serverRunning, the connection animation,
 * the address text and the switch back in line with the reported state. Starting is refused, with
 * a dialog leading to AdvancedActivity, once trial uses are spent and the app is not purchased. An
 * HttpServer built with this activity is started in onCreate and destroyed in onDestroy, which
 * also sends CoreService a stop request.
 */
package com.elravan.gallerylock.server;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravan.gallerylock.AdvancedActivity;
import com.elravan.gallerylock.App;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.dialog.TipDialog;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.server.view.ConnectView;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.event.ActivityTracker;
import com.webserver.net.util.IpAddressUtils;

public class HttpServerActivity extends BaseActivity
        implements View.OnClickListener, ActivityTracker.Listener {


    /**
     * Set only by the onServer callbacks, never by startServer or stopServer, so it reflects the
     * last state that was reported.
     */
    private boolean serverRunning = false; //开启状态
    /**
     * True when trial uses are spent and the app is not purchased; a purchase always forces it
     * false.
     */
    private boolean showTryTip;
    private HttpServer server; //HttpServer
    /**
     * 网络链接View
     */
    private ConnectView connectView;

    private TextView wifiNameView;//设备名
    private TextView pathView;//地址
    private LinearLayout tryTipLayout;
    private TextView tryTipText;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;//进度条
    private TextView operateSwitch;//开启服务按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        App.getInstance().registerActivity(this);
        ActivityTracker.getInstance().registerListener(this);


        server = new HttpServer(this);

        server.start();

        initContent();


        bindSwitchListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the purchase check from initTryTip so that a purchase made while the screen was
        // paused hides the tip when it comes back.
        if (AppState.isPurchased(this)) {
            showTryTip = false;
            tryTipLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {

        // The flag is set before the default handling finishes the activity.
        AppState.ignoreLock = true;
        super.onBackPressed();
    }

    @Override
    protected void initContent() {
        connectView = findView(R.id.connectView);

        connectView.showStopped();


        /**
         * 设备名（SSID）
         */
        wifiNameView = findView(R.id.wifiName);
        /**
         * ip地址
         */
        pathView = findView(R.id.path);

        /**
         * prompt文字
         */
        tryTipText = findView(R.id.tryTipText);
        tryTipLayout = findView(R.id.layoutTryTip);

        progressLayout = findView(R.id.layoutProgress);
        progressBar = findView(R.id.my_progress);

        operateSwitch = findView(R.id.operateSwitch); //开启按钮

        initTryTip();
    }


    /**
     * Each call is a separate startService request carrying the flag in the isShouldStop extra;
     * stopServer and onDestroy send true.
     */
    private void notifyCoreService(boolean isShouldStop) {
        Intent operate = new Intent(this, CoreService.class);
        operate.putExtra("isShouldStop", isShouldStop);
        startService(operate);
    }


    private void initTryTip() {
        if (AppState.isPurchased(this)) {
            showTryTip = false;
            tryTipLayout.setVisibility(View.GONE);
            return;
        }
        int tryCount = ImageUtils.getTryCount(this);
        // When tries are used up the text shows 0 remaining; otherwise it shows tryCount as is, so
        // 3 tries left reads as 3.
        showTryTip = ImageUtils.isTryUsedUp(tryCount);
        //是否还能显示提示

        int remainTryCount = 0;
        if (!showTryTip) {
            remainTryCount = tryCount;
        }
        tryTipText.setText(getString(R.string.tryTip, remainTryCount));
    }

    /**
     * 返回按钮
     *
     * @param view
     */
    public void onBack(View view) {
        finish();
    }


    private void bindSwitchListener() {


        operateSwitch.setOnClickListener(this);


    }


    @Override
    protected void onDestroy() {

        App.getInstance().unregisterActivity(this);
        ActivityTracker.getInstance().unregisterListener(this);

        super.onDestroy();
        server.destroy();
        // Closing this screen sends a stop request whether or not the server was running.
        notifyCoreService(true);

        connectView.release();


    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.operateSwitch) {

            // The switch is hidden between a request and the next callback, so a second tap cannot
            // arrive while a request is still pending.
            if (serverRunning) {
                stopServer();
            } else {
                if (isWifiConnected()) {
                    startServer();
                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.noWifiConnected)
                            .setPositiveButton(R.string.sure, null)
                            .create()
                            .show();
                }

            }
        }
    }

    private boolean isWifiConnected() {
        try {
            ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Queries the wifi network type directly; a missing entry or any exception counts as
            // not connected.
            NetworkInfo info = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null) {
                return info.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void startServer() {//开启服务
        // CoreService spends a try on each start: read them again before deciding.
        initTryTip();
        if (showTryTip) {
            new TipDialog(this).show()
                    .setOnConfirmListener(new TipDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            onTip(null);
                        }
                    });
            return;
        }

        connectView.startAnimation();

        // The stop request is sent before the start request, in that order, so CoreService always
        // receives a stop ahead of each start.
        notifyCoreService(true);
        notifyCoreService(false);

        // The switch stays hidden until CoreService reports the new state.
        operateSwitch.setVisibility(View.GONE);


    }

    public void stopServer() {//关闭服务
        connectView.showStopped();
        notifyCoreService(true);

        operateSwitch.setVisibility(View.GONE);


    }

    public void onServerStarted() {
        Log.e("TEST", "serverStart");
        // Refreshes the remaining-tries text so it shows the count left after this start.
        initTryTip();
        connectView.showRunning();
        showServerInfo();
        serverRunning = true;

        operateSwitch.setVisibility(View.VISIBLE);


    }

    /**
     * Gives the same UI as onServerStarted but leaves the trial text untouched.
     */
    public void onServerAlreadyStarted() {
        Log.e("TEST", "serverHasStarted");
        connectView.showRunning();
        showServerInfo();
        serverRunning = true;

        operateSwitch.setVisibility(View.VISIBLE);


    }

    private void showServerInfo() {
        String ipAddress = IpAddressUtils.getIpAddress();
        String url = !TextUtils.isEmpty(ipAddress) ? "http://" + ipAddress + ":" + CoreService.PORT + "/" : "";
        pathView.setText(url);
        wifiNameView.setText(getWifiSsid());
        operateSwitch.setVisibility(View.VISIBLE);

    }

    public void onServerStopped() {
        Log.e("TEST", "serverStop");

        pathView.setText("");
        connectView.showStopped();
        serverRunning = false;

        operateSwitch.setVisibility(View.VISIBLE);
    }

    public void onServerStopReset() {
        Log.e("TEST", "serverStop");

        pathView.setText("");
        connectView.showStopped();
        serverRunning = false;

        operateSwitch.setVisibility(View.VISIBLE);
    }

    @SuppressLint("WifiManagerLeak")
    private String getWifiSsid() {
        try {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Shown exactly as getSSID returns it, which on Android is wrapped in quotes when the
            // name decodes as UTF-8; any exception gives an empty name.
            return wifiInfo.getSSID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * view may be null, as when the confirm button of the try-limit dialog calls this.
     */
    public void onTip(View view) {
        startActivity(new Intent(this, AdvancedActivity.class).putExtra("TAG", "tag"));
    }


}
