/*
 * Shows the upgrade screen: it marks the app as bought or shows the remote price and a pay button,
 * and it opens the invader, similar-photo, transfer and Google Drive pages. When the purchase flag
 * is unset and a "Vcalculator" entry exists under the sd card path, it also offers a recover
 * option that sets the purchase flag. The screen is built once in onCreate through initContent and
 * refreshPurchaseState. The "TAG" extra sets fromTag, which makes each feature button close this
 * screen after starting its page.
 */
package com.elravan.gallerylock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.client.PaymentCallback;
import com.android.client.SdkManager;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.googleDrive.GoogleDriveDataListActivity;
import com.elravan.gallerylock.server.HttpServerActivity;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.config.ConfigHelper;
import com.elravan.gallerylock.util.ImageUtils;

import java.io.File;

public class AdvancedActivity extends BaseActivity {

    private TextView titleView;

    private TextView payButton;

    private TextView recoverVipView;

    private TextView priceView;

    /**
     * Set in onCreate when the launching intent carries a "TAG" extra, as InvaderActivity.onTip
     * sends; while true, each feature button also finishes this activity.
     */
    private boolean fromTag = false;

    /**
     * Overwritten by hasVcalculatorFile with the sd card path plus "Vcalculator" before the
     * existence check, so the starting value is only used if that method is never called.
     */
    private String vcalculatorPath = "Vcalculator";

    /**
     * Registered with SdkManager as the payment listener in onCreate.
     */
    private PaymentCallback clientCallback = new PaymentCallback() {

        @Override
        public void onPaymentValid() {
            super.onPaymentValid();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);
        App.getInstance().registerActivity(this);
        // The SDK is set up before initContent, because refreshPurchaseState reads
        // SdkManager.getRemoteData() to fill in the price.
        SdkManager.init(this,
                new SdkManager.SdkConfig().setPaymentListener(clientCallback));
        initContent();

        Intent intent = getIntent();
        // Only the presence of the extra counts; its value is ignored, and a missing intent is
        // treated as not tagged.
        if (intent != null && intent.hasExtra("TAG")) {
            fromTag = true;
        } else {
            fromTag = false;
        }
        requestStoragePermission();
    }

    @Override
    protected void onDestroy() {
        App.getInstance().unregisterActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        SdkManager.onResume(this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onBack(View view) {
        this.finish();
    }

    public void onNoAdTip(View view) {
    }

    public void onPrivacy(View view) {
        Intent intent = new Intent(this, InvaderActivity.class);
        startActivity(intent);

        // For a tagged launch, finishing here takes this screen off the back stack, so back from
        // the new page skips it; the same pattern follows in onSimilar, onTransfer and
        // onGoogleDrive.
        if (fromTag) finish();
    }

    public void onSimilar(View view) {
        Intent intent = new Intent(this, SimilarActivity.class);
        startActivity(intent);

        if (fromTag) finish();
    }

    public void onTransfer(View view) {
        Intent intent = new Intent(this, HttpServerActivity.class);
        startActivity(intent);

        if (fromTag) finish();
    }

    public void onGoogleDrive(View view) {
        Intent intent = new Intent(this, GoogleDriveDataListActivity.class);
        startActivity(intent);

        if (fromTag) finish();
    }

    /**
     * 构建sd卡读写权限检查（Android6.0 运行时权限），该任务不会被执行
     */
    void requestStoragePermission(){

        Runnable permissionCheck = new Runnable()  {

            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(AdvancedActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(AdvancedActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Log.e("=========","no permission");
                        ActivityCompat.requestPermissions(AdvancedActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},1000);
                    }
                }
            }
        };

    }

    @Override
    protected void initContent() {
        titleView = findView(R.id.title);
        payButton = findView(R.id.payBtn);
        priceView = findView(R.id.price);
        recoverVipView = findView(R.id.recoverVip);
        // The purchase state is read only here, so it is not checked again when the activity
        // resumes.
        refreshPurchaseState();
    }

    /**
     * Switches the layout between the two states: when bought, it hides price and pay button and
     * shows the bought title; otherwise it sets up the recover option, the price text and the
     * click handlers.
     */
    private void refreshPurchaseState() {

            if (AppState.isPurchased(this)) {
                payButton.setVisibility(View.INVISIBLE);
                priceView.setVisibility(View.INVISIBLE);
                titleView.setText(R.string.boughtTitle);

            } else {

                // The recover option starts in the state set by the layout and is made visible
                // only when the marker entry exists.
                if (hasVcalculatorFile()) {
                    recoverVipView.setVisibility(View.VISIBLE);
                }

                // Any failure while reading or formatting "price_forever" is caught and printed,
                // so the price text keeps its layout value. For example, a remote value of 2.99 is
                // passed as the only argument to the payForever format string.
                try {
                    double price = ConfigHelper.getDouble(SdkManager.getRemoteData(),
                            "price_forever");
                    if (priceView != null) {
                        String formatPrice= String.format(getString(R.string.payForever), price);
                        priceView.setText(formatPrice);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SdkManager.showAdById(10);
                    }
                });

                recoverVipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets both the in-memory static flag and the persisted flag, then applies
                        // the same view changes as the bought branch above and removes the recover
                        // option.
                        AppState.purchased=true;
                        AppState.setPurchased(AdvancedActivity.this, true);
                        payButton.setVisibility(View.INVISIBLE);
                        priceView.setVisibility(View.INVISIBLE);
                        titleView.setText(R.string.boughtTitle);
                        recoverVipView.setVisibility(View.GONE);
                        showToast(getString(R.string.success));
                    }
                });
            }
    }


    /**
     * Returns true only when the sd card path is non-empty and the "Vcalculator" entry under it
     * exists. An empty path, a missing entry or an exception during the check all give false.
     */
    boolean hasVcalculatorFile() {
        String path = ImageUtils.getSdCardPath();

        if (!TextUtils.isEmpty(path)) {
            // The sd card path is joined with no separator, so any trailing separator must come
            // from ImageUtils.getSdCardPath.
            vcalculatorPath = path + "Vcalculator";
        } else {
            return false;
        }

        try {
            if (!new File(vcalculatorPath).exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
