/*
 * Shows a dialog-style exit confirmation with quit and not-now buttons and an ad container that is
 * cleared for buyers. Quit calls App.exitApp, which finishes all registered activities, and
 * not-now only closes this screen. Each choice and the page view are reported through
 * SdkManager.trackEvent, and the SDK is kept in step with onResume and onPause.
 */
package com.elravan.gallerylock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.client.SdkManager;
import com.elravan.gallerylock.tool.AppState;

public class ExitActivity extends Activity {

    private TextView quitButton;
    private TextView notNowButton;
    private LinearLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exit);

        App.getInstance().registerActivity(this);
        SdkManager.init(this);
        initViews();

        SdkManager.trackEvent("退出页面", "页面展示", "", 1);
    }

    @Override
    protected void onDestroy() {
        App.getInstance().unregisterActivity(this);
        super.onDestroy();
    }

    /**
     * Back does nothing here, so the screen can only be left through one of its two buttons.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkManager.onResume(this);
    }

    protected void initViews() {
        quitButton = findViewById(R.id.quit);
        notNowButton = findViewById(R.id.notNow);
        adContainer = findViewById(R.id.adContainer);

        // For a bought app, the ad container is emptied and left in place.
        if (AppState.isPurchased(this)) {
            adContainer.removeAllViews();
        }

        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkManager.trackEvent("计算器页面", "暂不退出", "", 1);
                finish();
            }
        });

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkManager.trackEvent("计算器页面", "退出", "", 1);
                // Calls exitApp on the shared instance, which also finishes this activity because
                // it registered itself in onCreate.
                App.getInstance().exitApp();
            }
        });
    }
}
