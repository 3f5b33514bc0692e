/*
 * Shows the photos saved in the "invaders" folder under the sd card path as a list, with a
 * full-screen pager for viewing and deleting them one at a time or all at once. A switch saved
 * under the "invader" parameter turns the feature on or off. Unless the app is bought, the feature
 * works only during a seven-day trial that starts from the "invaderTryTime" timestamp. The
 * in-memory list invaders is shared by the list adapter and the pager adapter, so every deletion
 * updates that list, the file on disk, both adapters and the count text.
 */
package com.elravan.gallerylock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.client.SdkManager;
import com.elravan.gallerylock.adapter.ImagePagerAdapter;
import com.elravan.gallerylock.adapter.InvaderAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.dialog.TipDialog;
import com.elravan.gallerylock.model.GalleryItem;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentLinearLayoutManager;
import com.elravan.gallerylock.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class InvaderActivity extends BaseActivity implements View.OnClickListener,
        InvaderAdapter.OnInvaderActionListener {

    private TextView noInvaderText;
    private LinearLayout deleteAllLayout;
    private TextView switchStateText;
    private ImageView switchKeyImage;
    private LinearLayout tryTipLayout;
    private TextView tryTipText;
    private RecyclerView recyclerView;
    private ViewPager viewPager;
    private TextView numText;
    private ImageView deleteItemButton;
    private InvaderAdapter listAdapter;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Stays null until the switch is on and loadInvaderFiles has run; the pager adapter and the
     * delete handlers index into this same list.
     */
    private ArrayList<GalleryItem> invaders = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invader);
        App.getInstance().registerActivity(this);
        SdkManager.trackEvent("入侵者页", "页面展示", "", 1);
        initContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so the tip follows the day count while the screen stays open.
        // Any value outside 0..7 is shown as 0; for example, a result of -2 shows 0 days.
        if (AppState.isPurchased(this)) {
            if (tryTipLayout != null) {
                tryTipLayout.setVisibility(View.GONE);
            }
        } else {
            int remainDays = getRemainingTryDays(this);
            if (isTryExpired(remainDays)) {
                remainDays = 0;
            }

            if (tryTipText != null) {
                tryTipText.setText(getString(R.string.tryTip, remainDays));
            }
        }
    }

    /**
     * Gives 7 minus the days passed since the stored trial start. For example, a start 3 days ago
     * gives 4, and a start 9 days ago gives -2.
     */
    public int getRemainingTryDays(Context context) {
        long tryTime = (long)ImageUtils.getParam(context, "invaderTryTime",
                (long) -1);
        if (tryTime == -1) {
            ImageUtils.setParam(context, "invaderTryTime", System.currentTimeMillis());
        }

        // 试用期内剩余天数
        int remainDays = (int) (7 -
                ImageUtils.daysSince(tryTime));
        return remainDays;
    }

    @Override
    protected void onDestroy() {
        App.getInstance().unregisterActivity(this);
        super.onDestroy();
    }

    public void onBack(View view) {
        onBackPressed();
    }

    public void onTip(View view) {
        // The "TAG" extra makes AdvancedActivity close itself once the user opens a feature page
        // from it.
        startActivity(new Intent(this, AdvancedActivity.class)
                .putExtra("TAG", "tag"));
    }

    @Override
    protected void initContent() {
        noInvaderText = findView(R.id.noInvader);
        deleteAllLayout = findView(R.id.layoutDeleteAll);
        switchStateText = findView(R.id.invaderSwitchState);
        switchKeyImage = findView(R.id.invaderSwitchKey);
        recyclerView = findView(R.id.recycleView);
        viewPager = findView(R.id.viewPager);
        numText = findView(R.id.numOfInvader);
        tryTipLayout = findView(R.id.layoutTryTip);
        tryTipText = findView(R.id.tryTipText);
        deleteItemButton = findView(R.id.deleteItem);

        WrapContentLinearLayoutManager linearLayoutManager =
                new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        listAdapter = new InvaderAdapter(this);
        listAdapter.setOnInvaderActionListener(this);
        recyclerView.setAdapter(listAdapter);

        bindListeners();
        // The state is read once here; toggling the switch later reloads it through
        // refreshInvaderState.
        refreshInvaderState();
    }

    private void bindListeners() {
        deleteAllLayout.setOnClickListener(this);
        switchKeyImage.setOnClickListener(this);
        deleteItemButton.setOnClickListener(this);

        noInvaderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * An unbought app with an expired trial shows the switch as off and returns without reading
     * the saved flag or the folder. Otherwise the saved "invader" flag decides whether the files
     * are loaded into the list and the count.
     */
    private void refreshInvaderState() {

        if (!AppState.isPurchased(this)) {
            int remainDays = getRemainingTryDays(this);
            if (isTryExpired(remainDays)) {
                updateSwitchState(false);
                return;
            }
        }

        boolean isOpen = (boolean) ImageUtils.getParam(this,
                "invader", false);
        if (isOpen) {
            updateSwitchState(true);

            invaders = loadInvaderFiles();
            numText.setText(String.format(getString(R.string.numInvaders), invaders.size()));

            if (listAdapter != null) {
                listAdapter.setItems(invaders);
            } else {
                listAdapter = new InvaderAdapter(this, invaders);
                recyclerView.setAdapter(listAdapter);
            }
        } else {
            updateSwitchState(false);
        }
    }

    /**
     * The "no invader" text shows only while the switch is off.
     */
    private void updateSwitchState(boolean isOpen) {
        if (isOpen) {
            switchStateText.setText(R.string.opened);
            switchKeyImage.setImageResource(R.mipmap.slide_on);
            noInvaderText.setVisibility(View.GONE);
        } else {
            switchStateText.setText(R.string.closed);
            switchKeyImage.setImageResource(R.mipmap.slide_off);
            noInvaderText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // While the pager is open, the first back press closes it and the delete button. A second
        // press leaves the screen and sets AppState.backFromInvader.
        if (viewPager.getVisibility() == View.VISIBLE) {
            viewPager.setVisibility(View.GONE);
            deleteItemButton.setVisibility(View.GONE);
        } else {
            AppState.backFromInvader = true;
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutDeleteAll:
                confirmDeleteAll();
                break;
            case R.id.invaderSwitchKey:

                // 超过试用期，开启时提示购买会员
                if (!AppState.isPurchased(this)) {
                    int remainDays = getRemainingTryDays(this);
                    if (isTryExpired(remainDays)) {
                        new TipDialog(this)
                                .show()
                                .setOnConfirmListener(new TipDialog.OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        onTip(null);
                                    }
                                });
                        return;
                    }
                }

                boolean isOpen = (boolean) ImageUtils.getParam(this,
                        "invader", false);
                // Turning the switch off clears only the in-memory list and leaves the files on
                // disk. Turning it on saves the flag and calls refreshInvaderState, which reads
                // the folder again.
                if (isOpen) {
                    ImageUtils.setParam(this, "invader", false);
                    updateSwitchState(false);
                    if (listAdapter != null) {
                        if (invaders != null) {
                            invaders.clear();
                        }
                        listAdapter.setItems(invaders);
                    }
                } else {
                    ImageUtils.setParam(this, "invader", true);
                    updateSwitchState(true);
                    refreshInvaderState();
                }
                break;
            case R.id.deleteItem:
                confirmDeleteCurrent();
                break;
        }
    }

    @Override
    public void onInvaderClick(int position, GalleryItem item) {
        // A new pager adapter is built on each tap, so it always shows the current list. The pager
        // opens at the tapped item's index in invaders.
        pagerAdapter = new ImagePagerAdapter(this, invaders);
        viewPager.setAdapter(pagerAdapter);
        int index = invaders.indexOf(item);
        index = position < 0 ? 0 : index;
        viewPager.setCurrentItem(index);
        viewPager.setVisibility(View.VISIBLE);
        deleteItemButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeleteClick(int position, GalleryItem item) {
        try {
            // Removes the item from the shared list and deletes its file, then lets the list
            // adapter animate the removal at the position it reported.
            invaders.remove(item);
            new File(item.path).delete();

            if (listAdapter != null) {
                listAdapter.notifyItemRemoved(position);
            }

            if (invaders != null) {
                numText.setText(String.format(getString(R.string.numInvaders), invaders.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null: a missing or empty folder gives an empty list. Only plain files directly
     * inside the folder are added, with their modification time, and the list is sorted by
     * GalleryItem's natural ordering.
     */
    private ArrayList<GalleryItem> loadInvaderFiles() {
        ArrayList<GalleryItem> invaders = new ArrayList<>();

        String dirPath = ImageUtils.getSdCardPath() + "invaders";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return invaders;
        }

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return invaders;
        }

        for (File f : files) {
            if (f.isFile()) {
                GalleryItem item = new GalleryItem(f.getAbsolutePath(),
                        f.lastModified());
                invaders.add(item);
            }
        }
        Collections.sort(invaders);
        return invaders;
    }

    private void confirmDeleteAll() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.deleteTitle)
                .setMessage(R.string.deleteSubtitle)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAllInvaders();
                    }
                })
                .create()
                .show();
    }

    private void confirmDeleteCurrent() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.deleteTitle)
                .setMessage(R.string.deleteSubtitle)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCurrentInvader();
                    }
                })
                .create()
                .show();
    }

    private void deleteCurrentInvader() {
        try {
            int position = viewPager.getCurrentItem();
            // The pager's current page doubles as the index into invaders, because the pager
            // adapter was built on the same list.
            GalleryItem item = invaders.get(position);
            if (item == null) {
                return;
            }

            invaders.remove(item);
            new File(item.path).delete();
            if (listAdapter != null) {
                listAdapter.setItems(invaders);
            }
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
            numText.setText(String.format(getString(R.string.numInvaders), invaders.size()));

            // When the last photo is deleted, the empty pager is hidden.
            if (invaders == null || invaders.size() == 0) {
                viewPager.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteAllInvaders() {
        try {
            if (invaders == null || invaders.size() == 0) {
                return;
            }

            showProgress("", getString(R.string.beingDelete));
            // The loop runs over a copy so that removing from invaders does not disturb the
            // iteration.
            ArrayList<GalleryItem> items = new ArrayList<GalleryItem>(invaders);

            for (GalleryItem item : items) {
                new File(item.path).delete();
                invaders.remove(item);
            }

            if (listAdapter != null) {
                listAdapter.setItems(invaders);
            }

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // Runs after the try block, so the progress dialog is dismissed and the count shows 0
        // whether the loop ended early or completed.
        dismissProgress();
        numText.setText(String.format(getString(R.string.numInvaders), 0));
    }

    /**
     * The trial counts as expired when the remaining days fall outside 0..7. A value of 0 still
     * allows use on the last day, and a value above 7 needs a negative day count from daysSince.
     */
    public boolean isTryExpired(int remainDays) {
        return remainDays > 7 ||
                remainDays < 0;
    }
}
