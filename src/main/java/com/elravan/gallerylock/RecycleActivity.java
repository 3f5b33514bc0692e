/*
 * Sets up the recycle-bin screen and switches an edit mode in which the adapter reports taps into
 * a shared selection list. Edit mode is entered with the edit button or a long press, and only
 * when the bin holds records. Recover and delete both run on a worker thread behind a progress
 * dialog. Each removes the selected records from recycleList, calls the manager for each one, and
 * clears the selection. Back on the UI thread, each then rebinds the adapter out of selection mode
 * and clears MediaSelectionCache.
 */
package com.elravan.gallerylock;

import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.photo.similar.PhotoRecord;
import com.android.photo.similar.RecycleBinManager;
import com.android.client.SdkManager;
import com.elravan.gallerylock.adapter.RecycleBinAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.task.MediaSelectionCache;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentGridLayoutManager;

import java.util.ArrayList;

/**
 * Recycle bin screen: a grid of records from RecycleBinManager. In edit mode items can be
 * selected, then recovered into Recover/ under ImageUtils.getSdCardPath() or deleted through the
 * manager.
 */
public class RecycleActivity extends BaseActivity implements View.OnClickListener,
        RecycleBinAdapter.OnRecycleBinActionListener {

    private RecyclerView recycleView;
    private LinearLayout dealLayout;
    private TextView pathView;

    private RecycleBinAdapter recycleAdapter;
    private RecycleBinManager recycleManager;
    /**
     * Comes from the manager in initContent. The worker threads remove records from it, and then
     * it is rebound to the adapter.
     */
    private ArrayList<PhotoRecord> recycleList;
    /**
     * Null until the first tap in edit mode, then the adapter's own selection list.
     */
    private ArrayList<PhotoRecord> selectedList;
    /**
     * Decides whether item taps select anything and whether the action bar is shown.
     */
    private boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ashbin);
        App.getInstance().registerActivity(this);
        initContent();
        setTranslucentStatus();
        SdkManager.trackEvent("回收站", "页面展示", "", 1);
        // Set on every opening of this screen; nothing in this class resets it.
        AppState.recycleBinOpened = true;
    }

    private void setTranslucentStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onDestroy() {
        App.getInstance().unregisterActivity(this);
        super.onDestroy();
    }

    @Override
    protected void initContent() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.edit).setOnClickListener(this);
        findViewById(R.id.recover).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        pathView = findView(R.id.recyclePath);
        // setFlags replaces the paint's whole flag set with only the underline flag.
        pathView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // The path shown is the same folder that a tap on this text opens in onClick.
        pathView.setText(getString(R.string.recoverPath) + ImageUtils.getSdCardPath() + "Recover/");
        pathView.setOnClickListener(this);
        recycleView = findView(R.id.recycleView);
        dealLayout = findView(R.id.layoutDeal);

        WrapContentGridLayoutManager layoutManager = new WrapContentGridLayoutManager(this, 3);
        recycleView.setLayoutManager(layoutManager);

        // recycleList is still null at this point; the real list arrives through setItems below.
        recycleAdapter = new RecycleBinAdapter(this, recycleList);
        recycleView.setAdapter(recycleAdapter);
        recycleAdapter.setOnRecycleBinActionListener(this);

        recycleManager = RecycleBinManager.getInstance(getApplicationContext());
        recycleList = recycleManager.getRecycledItems();
        recycleAdapter.setItems(recycleList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.edit:
                SdkManager.trackEvent("回收站", "编辑按钮", "", 1);
                toggleEditMode();
                break;
            case R.id.recover:
                SdkManager.trackEvent("回收站", "恢复已删除图片", "", 1);
                recoverSelected();
                break;
            case R.id.delete:
                SdkManager.trackEvent("回收站", "彻底删除图片", "", 1);
                deleteSelected();
                break;
            case R.id.recyclePath:
                SdkManager.trackEvent("回收站", "跳转垃圾箱的文件夹", "", 1);
                //打开恢复后的图片所在文件夹
                ImageUtils.openFolder(this, ImageUtils.getSdCardPath() + "Recover/");
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(int index, PhotoRecord item, ImageView selectState, ArrayList<PhotoRecord> selection) {
        // Taps do nothing outside edit mode.
        if (!editMode) {
            return;
        }
        // Keeps a reference to the adapter's selection, which recover and delete then work
        // through.
        selectedList = selection;
        // Flips membership and swaps the icon on the tapped cell.
        if (selection.contains(item)) {
            selection.remove(item);
            selectState.setImageResource(R.mipmap.select_off);
        } else {
            selection.add(item);
            selectState.setImageResource(R.mipmap.select_on);
        }
    }

    @Override
    public void onItemLongClick(int index, PhotoRecord item, ImageView selectState, ArrayList<PhotoRecord> selection) {
        // A long press can only enter edit mode; it never leaves it.
        if (!editMode) {
            toggleEditMode();
        }
    }

    /**
     * 修改编辑模式
     */
    private void toggleEditMode() {
        // With an empty or null bin, the toggle does nothing, so edit mode cannot start.
        if (recycleList == null || recycleList.size() == 0) {
            return;
        }
        if (editMode) {
            editMode = false;
            dealLayout.setVisibility(View.GONE);
        } else {
            editMode = true;
            dealLayout.setVisibility(View.VISIBLE);
        }
        if (recycleAdapter != null) {
            // Keeps the adapter's selection mode in step with editMode.
            recycleAdapter.setSelectionMode(editMode);
        }
    }

    /**
     * 从回收站中恢复选中的文件
     */
    private void recoverSelected() {
        // Edit mode and the action bar are dropped at once. The adapter leaves selection mode only
        // when the worker finishes.
        editMode = false;
        dealLayout.setVisibility(View.GONE);
        // The manager is fetched again if it was never set.
        if (recycleManager == null) {
            recycleManager = RecycleBinManager.getInstance(getApplicationContext());
        }
        // Shown on the UI thread before the worker starts; every path of the worker dismisses it
        // through runOnUiThread.
        showProgress("", getString(R.string.recovering));
        new Thread(new Runnable() {
            @Override
            public void run() {
                //恢复回收站图片，如果选择项为空则不做处理
                if (selectedList == null) {
                    // The dialog is a view, so it is dismissed on the UI thread even when there is
                    // nothing to recover.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                        }
                    });
                    return;
                }
                // Each record leaves the local list first, then is handed to the manager to
                // recover.
                for (PhotoRecord item : selectedList) {
                    recycleList.remove(item);
                    recycleManager.recover(item);
                }
                if (selectedList != null) {
                    // Emptied so the next edit session starts with nothing selected.
                    selectedList.clear();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recycleAdapter != null) {
                            // Passes false so the grid leaves selection mode with the shortened
                            // list.
                            recycleAdapter.setItemsAndSelectionMode(false, recycleList);
                        }
                        //清理相片选择缓存
                        MediaSelectionCache.getInstance().clear();
                        // Closes the dialog opened before the worker started.
                        dismissProgress();
                    }
                });
            }
        }).start();
    }

    /**
     * 从回收站中删除选中的文件
     */
    private void deleteSelected() {
        // Works like recoverSelected, except that a null selection still goes on to the UI refresh
        // below.
        editMode = false;
        dealLayout.setVisibility(View.GONE);
        if (recycleManager == null) {
            recycleManager = RecycleBinManager.getInstance(getApplicationContext());
        }
        showProgress("", getString(R.string.beingDelete));
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (selectedList != null) {
                    // Each record leaves the local list and is then removed for good through the
                    // manager.
                    for (PhotoRecord item : selectedList) {
                        recycleList.remove(item);
                        recycleManager.delete(item);
                    }
                    if (selectedList != null) {
                        selectedList.clear();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (recycleAdapter != null) {
                            // Rebinds the shortened list and turns off selection mode, matching
                            // editMode, which was set to false before the worker started.
                            recycleAdapter.setItemsAndSelectionMode(false, recycleList);
                        }
                        //清理相片选择缓存
                        MediaSelectionCache.getInstance().clear();
                        dismissProgress();
                    }
                });
            }
        }).start();
    }
}
