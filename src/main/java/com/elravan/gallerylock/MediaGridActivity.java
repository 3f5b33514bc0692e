/*
 * Shows one album's media as a three-column grid and, after a tap, as a full-screen pager over the
 * same list, so the user can pick items in either view. The list comes from the MediaCache
 * singleton, which the previous screen fills before starting this one. The selection lives in
 * selectedList, and a separate selectedCount counter is changed by hand on every toggle path. The
 * grid adapter reports taps and toggles through the listener callbacks, and the pager reports page
 * changes to onPageSelected. Pressing lock sends the album key, the full list and the selection
 * back with result code 3001 and closes the screen.
 */
package com.elravan.gallerylock;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.client.SdkManager;
import com.elravan.gallerylock.adapter.MediaDetailPagerAdapter;
import com.elravan.gallerylock.adapter.MediaGridAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.util.DisplayUtils;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.MediaCache;
import com.elravan.gallerylock.tool.task.MediaSelectionCache;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentGridLayoutManager;
import com.elravan.gallerylock.view.decoration.GridSpacingDecoration;

import java.io.File;
import java.util.ArrayList;

public class MediaGridActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        MediaGridAdapter.OnMediaGridListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ViewPager viewPager;
    private ImageView backButton;
    private TextView albumTitle;
    private ImageView selectStateButton;
    private LinearLayout infoLayout;
    private TextView sizeView;
    private TextView spaceView;
    private FrameLayout selectHeadLayout;
    private TextView selectCountView;
    private ImageView headCancelButton;
    private TextView lockButton;
    private RelativeLayout lockingLayout;
    private LottieAnimationView lockingAnimation;

    private MediaDetailPagerAdapter pagerAdapter;
    private MediaGridAdapter gridAdapter;
    /**
     * The same instance backs both the grid adapter and each pager adapter, so a grid position and
     * a pager index refer to the same FileItem.
     */
    private ArrayList<FileItem> mediaList;
    /**
     * Null until the first toggle. After onSelectToggle it is the adapter's own list, so changes
     * made here are also seen by the grid adapter.
     */
    private ArrayList<FileItem> selectedList;
    /**
     * This counter is kept apart from selectedList.size() and is moved up or down in step with
     * each add or remove. The header cancel button resets it to zero.
     */
    private int selectedCount = 0;
    /**
     * Taken from the "key" extra, or "main" when that extra is absent. It is returned with the
     * lock result and used to clear this album from MediaSelectionCache.
     */
    private String pagerKey;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_grid);
        // Paired with unregisterActivity in onDestroy.
        App.getInstance().registerActivity(this);
        SdkManager.trackEvent("相册详情页", "页面展示", "", 1);
        initContent();
        setTranslucentStatus();
    }

    private void setTranslucentStatus() {
        // FLAG_TRANSLUCENT_STATUS exists only from API 19 (KitKat), so older devices keep their
        // normal status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkManager.onResume(this);
    }

    @Override
    protected void onDestroy() {
        App.getInstance().unregisterActivity(this);
        // Stops a locking animation that is still playing, so it does not keep running after the
        // screen is destroyed.
        if (lockingAnimation != null && lockingAnimation.isAnimating()) {
            lockingAnimation.cancelAnimation();
        }
        super.onDestroy();
    }

    /**
     * Has the public (View) signature that a layout's android:onClick needs. The body is empty, so
     * any view bound to it takes the click and nothing happens.
     */
    public void onNothingDone(View view) {

    }

    private void readIntentKey() {
        Intent it = getIntent();
        // A null intent or a missing extra both fall back to "main".
        if (it != null && it.hasExtra("key")) {
            pagerKey = it.getStringExtra("key");
        } else {
            pagerKey = "main";
        }
    }

    @Override
    protected void initContent() {
        // Runs first so pagerKey is set before any listener can read it.
        readIntentKey();
        toolbar = findView(R.id.toolbar);
        recyclerView = findView(R.id.recycleView);
        viewPager = findView(R.id.viewPager);
        backButton = findView(R.id.back);
        albumTitle = findView(R.id.albumName);
        selectStateButton = findView(R.id.selectState);
        infoLayout = findView(R.id.LayoutMsg);
        sizeView = findView(R.id.size);
        spaceView = findView(R.id.space);
        selectHeadLayout = findView(R.id.layoutSelectHead);
        selectCountView = findView(R.id.textHeadSpace);
        headCancelButton = findView(R.id.headCancel);
        lockButton = findView(R.id.lockBtn);
        lockingLayout = findView(R.id.layoutLocking);
        lockingAnimation = findView(R.id.lottieLocking);

        // Three columns. The decoration gets the same span count and a 4dp gap, converted to
        // pixels for this screen's density.
        WrapContentGridLayoutManager layoutManager = new WrapContentGridLayoutManager(this, 3);
        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(3,
                DisplayUtils.dpToPx(this, 4f), true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(itemDecoration);

        MediaCache mediaCache = MediaCache.getInstance();
        mediaList = mediaCache.getMediaList();
        // The title is the name of the first item's parent folder; for example,
        // /sdcard/DCIM/Camera/a.jpg gives "Camera". An empty list throws IndexOutOfBounds, which
        // is caught, and the title is left unchanged.
        if (mediaList != null) {
            try {
                FileItem file = mediaList.get(0);
                albumTitle.setText(new File(file.path).getParentFile().getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        gridAdapter = new MediaGridAdapter(this, mediaList);
        recyclerView.setAdapter(gridAdapter);
        gridAdapter.setOnMediaGridListener(this);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        selectStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is visible only in pager mode, so the current pager item is a valid
                // index into mediaList.
                int index = viewPager.getCurrentItem();
                FileItem file = mediaList.get(index);
                // The list is created here if nothing has been selected yet.
                if (selectedList == null) {
                    selectedList = new ArrayList<>();
                }
                // Flips the current item's membership and its icon. contains and remove rely on
                // FileItem.equals.
                if (selectedList.contains(file)) {
                    selectedList.remove(file);
                    selectStateButton.setImageResource(R.mipmap.head_unselect);
                    selectedCount--;
                } else {
                    selectedCount++;
                    selectedList.add(file);
                    selectStateButton.setImageResource(R.mipmap.head_select);
                }
                // Updates the pager's info line; for example, a count of 2 shows the "select"
                // string followed by "2".
                spaceView.setText(getString(R.string.select) + selectedCount);
            }
        });
        headCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the selection and the counter, rebinds the grid with no selected items,
                // and hides the lock button and the header.
                selectedList.clear();
                selectedCount = 0;
                if (gridAdapter != null) {
                    gridAdapter.setItemsAndSelection(mediaList, selectedList);
                }
                lockButton.setVisibility(View.GONE);
                selectHeadLayout.setVisibility(View.GONE);
            }
        });
        lockButton.setOnClickListener(lockClickListener);
    }

    @Override
    public void onBackPressed() {
        // While the locking overlay is showing, back is ignored so the lock in progress is not
        // interrupted.
        if (lockingLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        // In pager mode, back returns to the grid instead of leaving. The selection made in the
        // pager is pushed into the grid adapter, and the header and lock button appear only if
        // something is selected.
        if (viewPager.getVisibility() == View.VISIBLE) {
            infoLayout.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            if (gridAdapter != null) {
                gridAdapter.setSelectedItems(selectedList);
            }
            selectStateButton.setVisibility(View.GONE);
            if (selectedList != null && selectedList.size() > 0) {
                selectHeadLayout.setVisibility(View.VISIBLE);
                selectCountView.setText(getString(R.string.select) + selectedCount);
                lockButton.setVisibility(View.VISIBLE);
            } else {
                lockButton.setVisibility(View.GONE);
            }
        } else {
            // In grid mode, leaving goes through onSyncStateChanged(false), which finishes without
            // setting a result here.
            onSyncStateChanged(false);
        }
    }

    @Override
    public void onItemClick(FileItem file, int index) {
        SdkManager.trackEvent("相册详情页", "展示大图", "", 1);
        // The lock button is hidden while the pager is up. It comes back through onBackPressed.
        lockButton.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        // A new pager adapter is built on each tap over the same mediaList, so the grid position
        // passed in selects the matching page.
        pagerAdapter = new MediaDetailPagerAdapter(this, mediaList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(index);
        viewPager.addOnPageChangeListener(this);

        albumTitle.setText(new File(file.path).getName());
        selectStateButton.setVisibility(View.VISIBLE);
        // Sets the header icon from whether this item is already in selectedList.
        refreshSelectState(file);
        infoLayout.setVisibility(View.VISIBLE);
        spaceView.setText(getString(R.string.select) + selectedCount);
        // Shows the dimensions as width*height, for example "1080*1920".
        sizeView.setText(file.width + "*" + file.height);
        selectHeadLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSelectToggle(FileItem file, int index, ArrayList<FileItem> selectedItems, boolean selectionMode, ImageView selectState) {
        // Adopts the adapter's selection list, so this activity and the grid share one list from
        // here on.
        selectedList = selectedItems;
        selectHeadLayout.setVisibility(View.VISIBLE);
        // In selection mode, a tap toggles the item. The pre-increment or pre-decrement means the
        // text already shows the new count; for example, a count of 3 shows 2 after a selected
        // item is tapped.
        if (selectionMode) {
            if (selectedList.contains(file)) {
                selectState.setVisibility(View.GONE);
                selectedList.remove(file);
                selectCountView.setText(getString(R.string.select) + --selectedCount);
            } else {
                selectState.setVisibility(View.VISIBLE);
                selectedList.add(file);
                selectCountView.setText(getString(R.string.select) + ++selectedCount);
            }
        } else {
            // Outside selection mode, this path only removes the item and lowers the count.
            selectCountView.setText(getString(R.string.select) + --selectedCount);
            selectedList.remove(file);
            selectState.setVisibility(View.GONE);
        }
        // The lock button is visible exactly while the shared list is non-empty.
        if (selectedList.size() == 0) {
            lockButton.setVisibility(View.GONE);
        } else {
            lockButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * 页面切换的时候展示相关信息
     */
    @Override
    public void onPageSelected(int index) {
        // A bad index or bad file data is only logged, and the info line keeps its previous
        // values.
        try {
            FileItem file = mediaList.get(index);
            albumTitle.setText(new File(file.path).getName());
            refreshSelectState(mediaList.get(index));
            spaceView.setText(getString(R.string.select) + selectedCount);
            sizeView.setText(file.width + "*" + file.height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int value) {

    }

    /**
     * 是否展示已选状态图标
     */
    private void refreshSelectState(FileItem file) {
        // A null list means nothing has been chosen yet, so the unselected icon is shown.
        if (selectedList != null) {
            if (selectedList.contains(file)) {
                selectStateButton.setImageResource(R.mipmap.head_select);
            } else {
                selectStateButton.setImageResource(R.mipmap.head_unselect);
            }
        } else {
            selectStateButton.setImageResource(R.mipmap.head_unselect);
        }
    }

    @Override
    protected void onSyncStateChanged(boolean success) {
        super.onSyncStateChanged(success);
        // On success, result 1002 carries isShouldFinishPrePage=true. MediaListActivity turns this
        // into 1200 and finishes too. On failure, no result is set here before finish.
        if (success) {
            Intent it = new Intent();
            it.putExtra("isShouldFinishPrePage", success);
            setResult(1002, it);
        }
        finish();
    }

    /**
     * Created on the main thread with no explicit Looper, so messages are handled on the UI
     * thread. On message 1002 it ends the locking overlay, restores the toolbar, and clears both
     * the local selection and this album's entry in MediaSelectionCache. When syncEnabled is
     * false, it then finishes with a success result.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1002) {
                toolbar.setVisibility(View.VISIBLE);
                lockingAnimation.cancelAnimation();
                lockingLayout.setVisibility(View.GONE);

                selectedList.clear();
                MediaSelectionCache.getInstance().clearAlbum(pagerKey);

                if (gridAdapter != null) {
                    gridAdapter.setItemsAndSelection(mediaList, selectedList);
                }
                lockButton.setVisibility(View.GONE);
                if (!syncEnabled) {
                    onSyncStateChanged(true);
                }
            }
        }
    };
    /**
     * finish() inside returnSelection only requests the close, so both ImageUtils flags are set
     * before the caller handles result 3001.
     */
    private View.OnClickListener lockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            returnSelection();
            ImageUtils.setPendingLock(true);
            ImageUtils.setShowLockDialog(true);
        }
    };

    /**
     * 返回选取列表
     */
    void returnSelection() {
        Log.e("back progress", "media grid dialog");
        // The lists go in through putExtra's ArrayList (Serializable) overload, so FileItem must
        // serialize for them to arrive. If nothing was ever selected, the selection extra is null.
        Intent it = new Intent();
        it.putExtra("imPagerKey", pagerKey);
        it.putExtra("imList", mediaList);
        it.putExtra("imSelectList", selectedList);
        setResult(3001, it);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to SdkManager before the base class handles it.
        SdkManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
