/*
 * Lists the folders that MediaScanner finds and opens the one the user taps in MediaGridActivity.
 * The scan runs on a background thread while a looping Lottie loading animation plays. When the
 * scan ends, the thread posts message 1001 to loadHandler, which on the main thread shows either
 * the folders or the no-media layout. Tapping a folder stores its items in MediaCache and starts
 * the grid for request 1001, passing on the key. onActivityResult relays the grid's outcomes
 * upward: 1002 with the finish flag becomes 1200, and a 3001 selection is copied into 3003.
 */
package com.elravan.gallerylock;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.client.SdkManager;
import com.elravan.gallerylock.adapter.MediaFolderAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.tool.MediaCache;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentLinearLayoutManager;
import com.elravan.gallerylock.tool.vault.MediaScanner;

import java.util.ArrayList;
import java.util.Map;

public class MediaListActivity extends BaseActivity implements MediaFolderAdapter.OnFolderClickListener {

    private RecyclerView listView;
    private ImageView backButton;

    private RelativeLayout loadingLayout;
    private LottieAnimationView loadingAnimation;

    private LinearLayout noMediaLayout;

    private MediaFolderAdapter folderAdapter;
    /**
     * Written by the scan thread and read on the main thread only after message 1001 is posted,
     * which happens after the assignment.
     */
    private Map<String, ArrayList<FileItem>> folderMap;
    /**
     * Read from the "key" extra, defaulting to "main", and passed on unchanged to
     * MediaGridActivity.
     */
    private String pagerKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_list);

        App.getInstance().registerActivity(this);
        SdkManager.trackEvent("相册列表", "页面展示", "", 1);
        initContent();
        setTranslucentStatus();

        // Called after initContent, because it needs the loading views found there.
        loadFolders();
    }

    private void setTranslucentStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void initContent() {
        readIntentKey();
        listView = findView(R.id.recycleView);
        backButton = findView(R.id.back);
        loadingLayout = findView(R.id.layoutLoading);
        loadingAnimation = findView(R.id.lottieLoading);
        noMediaLayout = findView(R.id.layoutNoMedia);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        folderAdapter = new MediaFolderAdapter(this);
        listView.setAdapter(folderAdapter);
        folderAdapter.setOnFolderClickListener(this);
    }

    private void readIntentKey() {
        Intent it = getIntent();
        if (it != null && it.hasExtra("key")) {
            pagerKey = it.getStringExtra("key");
        } else {
            pagerKey = "main";
        }
    }

    @Override
    protected void onDestroy() {
        App.getInstance().unregisterActivity(this);
        // loadingAnimation is always set by initContent during onCreate, so no null check is made.
        if (loadingAnimation.isAnimating()) {
            loadingAnimation.cancelAnimation();
        }
        super.onDestroy();
    }

    /**
     * 执行图片扫描
     */
    private void loadFolders() {
        loadingAnimation.setImageAssetsFolder("images/loading");
        loadingAnimation.setAnimation("loading.json");
        // The animation loops until loadHandler cancels it.
        loadingAnimation.loop(true);
        loadingAnimation.playAnimation();
        loadingLayout.setVisibility(View.VISIBLE);
        // The folder scan runs off the main thread so the loading animation keeps playing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                folderMap = MediaScanner.scanFolders(MediaListActivity.this);
                loadHandler.sendEmptyMessage(1001);
            }
        }).start();
    }

    /**
     * Bound to the main thread's Looper because it is created on the main thread, so the view
     * changes below run on the UI thread.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1001) {
                if (loadingAnimation.isAnimating()) {
                    loadingAnimation.cancelAnimation();
                }
                loadingLayout.setVisibility(View.GONE);
                // A null or empty scan result shows a toast and the no-media layout, and stops
                // there.
                if (folderMap == null || folderMap.size() == 0) {
                    showToast("media is null");
                    noMediaLayout.setVisibility(View.VISIBLE);
                    return;
                }
                showFolders();
            }
        }
    };

    private void showFolders() {
        if (folderMap == null && folderMap.size() <= 0)
            return;

        // Passes the whole folder map to the adapter, which reports taps back through
        // onFolderClick.
        folderAdapter.setFolders(folderMap);
    }

    @Override
    public void onFolderClick(FileItem item, String folderPath, ArrayList<FileItem> items) {
        // A folder with a null item list is ignored.
        if (items == null) {
            return;
        }
        SdkManager.trackEvent("相册列表", "进入相册详情页", "", 1);
        //单例模式把文件列表传到下一页
        MediaCache.getInstance().setMediaList(items);
        Intent it = new Intent(this, MediaGridActivity.class);
        it.putExtra("key", pagerKey);
        // Request code 1001 matches the check in onActivityResult.
        startActivityForResult(it, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The grid ends with 1002 only after a successful lock. With the flag true, the same
        // intent goes up as 1200 and this screen closes as well.
        if (requestCode == 1001 && resultCode == 1002) {
            if (data == null) return;
            boolean shouldFinish = data.getBooleanExtra("isShouldFinishPrePage", false);
            if (shouldFinish) {
                setResult(1200, data);
                finish();
            }
        }
        // Matched on result code alone. The three extras are copied into a new intent returned as
        // 3003, so the selection reaches this screen's own caller.
        if (resultCode == 3001) {
            Log.e("back progress", "media list dialog");
            Intent it = new Intent();
            String imKey = (String) data.getExtras().get("imPagerKey");
            ArrayList<FileItem> imList = (ArrayList<FileItem>) data.getExtras().get("imList");
            ArrayList<FileItem> selectedList = (ArrayList<FileItem>) data.getExtras().get("imSelectList");
            it.putExtra("imPagerKey", imKey);
            it.putExtra("imList", imList);
            it.putExtra("imSelectList", selectedList);
            setResult(3003, it);
            finish();
        }
    }
}
