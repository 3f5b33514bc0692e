/*
 * Shows one vault album, chosen by the "key" intent extra, in a RecyclerView that switches between
 * a three-column grid and a divided list, and runs the album's edit actions: select, move, share,
 * recycle, restore, import and Google Drive download. Slow work runs on plain threads that replace
 * the items field and then post a what-code to the handler. The handler, on the main thread,
 * leaves select mode, saves the list back through AlbumStorage and shows a result dialog. The
 * selection lives in selectedItems, which the adapter, the edit bar and the workers share, and the
 * workers pass copies of it onward. Overlay views such as the operate bar, edit bar and detail
 * pager are attached straight to the window's decor view and removed by hand. Listeners on
 * OperationManager and MediaSelectionCache are registered in onCreate and removed in onDestroy,
 * and their callbacks go through runOnUiThread before touching views.
 */
package com.elravan.gallerylock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.client.SdkManager;
import com.elravan.gallerylock.util.DisplayUtils;
import com.elravan.gallerylock.adapter.FolderAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.camera.CameraActivity;
import com.elravan.gallerylock.db.DatabaseHelper;
import com.elravan.gallerylock.dialog.AlbumSelectDialog;
import com.elravan.gallerylock.dialog.ItemDeleter;
import com.elravan.gallerylock.dialog.ProgressDialog2;
import com.elravan.gallerylock.dialog.Toaster;
import com.elravan.gallerylock.googleDrive.DriveHelper;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentGridLayoutManager;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentLinearLayoutManager;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.task.MediaSelectionCache;
import com.elravan.gallerylock.tool.task.OperationListener;
import com.elravan.gallerylock.tool.task.OperationManager;
import com.elravan.gallerylock.tool.vault.ImageLoader;
import com.elravan.gallerylock.tool.vault.VaultService;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.view.EditView;
import com.elravan.gallerylock.view.EncryptDetail;
import com.elravan.gallerylock.view.OperateView;
import com.elravan.gallerylock.view.TransformView;
import com.elravan.gallerylock.view.decoration.DividerItemDecoration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.drive.DriveId;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the select-mode buttons, the adapter's item listener, the
 * operation and cache listener, and the detail pager's back callback, so every user and task event
 * ends up in this one object.
 */
public class FolderActivity extends BaseActivity implements View.OnClickListener, FolderAdapter.ItemListener, OperationListener, MediaSelectionCache.TaskListener, EncryptDetail.DetailListener
{
    /**
     * Inflated once in addEditView and reused; it is attached to the decor view on each entry into
     * select mode and detached by exitSelectMode.
     */
    private EditView editView = null;
    /**
     * True while the detail pager is attached; onBackPressed checks it before selectMode, so Back
     * closes the pager first.
     */
    private boolean detailShown = false;
    private RelativeLayout loadingLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private Toolbar toolbar;
    private RelativeLayout noVaultLayout;
    /**
     * Keys "main", "video", "important" and "recycleBin" get localized titles in updateAlbumTitle
     * and showResultDialog; any other key is shown as the title text itself.
     */
    private String albumKey;


    /**
     * Current album contents, or null when AlbumStorage has nothing for the key. Worker threads
     * and loads replace the whole list rather than editing it, and the adapter and detail pager
     * are handed the same reference.
     */
    private ArrayList<MediaItem> items = null;
    /**
     * Holds the select-mode picks, or a one-element list built by onMove, onDelete and onUnlock.
     * The adapter receives this same list through setSelectedItems.
     */
    private ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();

    /**
     * Files picked for import, taken from the 3003 result or from onImportComplete;
     * deleteImportedMedia removes exactly these originals.
     */
    private ArrayList<FileItem> selectedMedia = new ArrayList<FileItem>();
    /**
     * The import source list from the 3003 result; copyRunnable replaces it with the list returned
     * by hideFilesCopy.
     */
    private  ArrayList<FileItem> mediaList = new ArrayList<FileItem>();

    private RecyclerView recyclerView;
    /**
     * Records which layout manager is installed; item clicks use it to pick the grid or list
     * checkmark drawables.
     */
    private LayoutMode layoutMode;

    private boolean importing = false;
    private ProgressDialog2 progressDialog2;
    private TransformView transformView;
    private LinearLayout operatingLayout;
    /**
     * Passed to OperationManager.setStatus by the progress dialog buttons; this class never
     * assigns it.
     */
    private String progressTag;
    private boolean initialized = true;

    /**
     * Gates the completion dialogs in onImportComplete and onExportComplete. onResume sets it
     * true; onPause, onStop and onDestroy set it false.
     */
    private boolean resumed = true;
    private ItemDeleter deleter;

    private ImageView bigPreviewImage;
    private LinearLayout whiteShadow;
    private LinearLayout blackShadow;
    private FolderAdapter adapter = null;
    private OperateView operateView = null;
    private boolean selectMode = false;
    /**
     * Run on a new thread by onActivityResult for result 3003, after selectedCount and
     * selectedMedia are set. It copies both lists before handing them over, so the main thread can
     * reassign the fields during the copy.
     */
    private Runnable copyRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mediaList = VaultService.hideFilesCopy(getApplicationContext(), new ArrayList<FileItem>(mediaList),new ArrayList<FileItem>(selectedMedia), albumKey, new VaultService.ProgressCallback()
            {
                @Override
                public void onProgress(final double progress)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Turns the callback's done count into a percentage of selectedCount.
                            // Example: progress 3.0 with selectedCount 4 gives 3.0 / 4 * 100 = 75;
                            // progress 5.0 gives 125, clamped to 100. With selectedCount 0 the
                            // double division gives Infinity, cast to Integer.MAX_VALUE and
                            // clamped to 100, or NaN at progress 0, cast to 0.
                            int i = (int) ((progress / selectedCount) * 100);

                            if (i > 100)
                            {
                                i = 100;
                            }
                            progressDialog2.setProgress(i);
                            progressDialog2.setProgressText(i + "%");
                        }
                    });
                }
            },selectedCount);
        }
    };

    /**
     * Number of import files at the start of a copy; also the total passed to
     * OperationManager.updateProgress when the dialog's button 1 is pressed.
     */
    private int selectedCount = 0;
    /**
     * Attached only in list mode; configureGridManager removes it and configureLinearManager
     * re-adds it.
     */
    private DividerItemDecoration dividerDecoration = null;
    private EncryptDetail detailView = null;

    /**
     * Destination of the latest move; handler codes 1003 and 1006 drop its cached selection so
     * that album reloads.
     */
    private String targetAlbum = null;
    /**
     * Built in a field initializer, so it binds to the looper of the thread that constructs the
     * activity, the main thread, and every branch may touch views. Codes come from the workers:
     * 1001 restore done, 1002 batch delete, 1003 single move, 1005 single delete, 1006 batch move,
     * 4001 imported originals deleted.
     */
    private Handler handler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 1001)
            {
                // Leaving select mode first clears selectedItems and hides the edit bar, so the
                // adapter redraw in refreshAfterEdit shows plain items.
                exitSelectMode();
                // Saves the items list that exportRunnable produced under albumKey and redraws the
                // grid, cover and detail pager from it.
                refreshAfterEdit();
                try
                {
                    ((ViewGroup) getWindow().getDecorView()).removeView(transformView);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // A screen left in the meantime shows no dialog.
                if (isFinishing() || isDestroyed())
                    return;
                // The title is blanked while the dialog is up. The showResultDialog button
                // listener restores it, but this branch reuses the existing dialog and its
                // listener.
                collapsingToolbar.setTitle(" ");
                progressDialog2.setMessage(getString(R.string.ExportSuccess));
                progressDialog2.setCancelable(true);
                progressDialog2.setShowProgressBar(false);
                progressDialog2.setShowPercent(false);
                progressDialog2.setShowAction(false);
                progressDialog2.setShowOk(true);
                progressDialog2.setCloseVisible(false);
                progressDialog2.show();
                progressDialog2.setShowHeader(false);
                // The tag is changed on the dialog left over from startUnlock, whose OK button
                // runs the showProgressDialog listener.
                progressDialog2.setTag("output_native");
            }
            else if (msg.what == 1002)
            {

                // Batch delete finished. showResultDialog replaces progressDialog2, so its
                // button restores the title and may show an ad under "delete_full".
                exitSelectMode();
                refreshAfterEdit();
                // Closes the "being deleted" indicator opened by showProgress in
                // deleteSelectedItems.
                dismissProgress();
                // Drops cached selections for every album, not just this one, before the result
                // dialog appears.
                MediaSelectionCache.getInstance().clear();
                // A screen left in the meantime shows no dialog.
                if (isFinishing() || isDestroyed())
                    return;
                // Builds a fresh full-size dialog with the "output_native" tag; "delete_full" is
                // the ad position its button may show.
                showResultDialog(false, true, "output_native", "delete_full");
                collapsingToolbar.setTitle(" ");
                progressDialog2.setMessage(getString(R.string.SuccessfullyDeleted));
                progressDialog2.show();
            }
            else if (msg.what == 1003)
            {
                // Single-item move from onMove: refresh and close the moving indicator without
                // leaving select mode or showing a result dialog.
                refreshAfterEdit();
                dismissProgress();
                // refreshAfterEdit already cleared this album's cache; clearing targetAlbum too
                // makes both the source and the destination reload.
                MediaSelectionCache.getInstance().clearAlbum(targetAlbum);
            }
            else if(msg.what == 1004)
            {
                // Only refreshes the list and detaches the transform view; select mode, progress
                // and dialogs are left as they are.
                refreshAfterEdit();
                try
                {
                    ((ViewGroup) getWindow().getDecorView()).removeView(transformView);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if(msg.what == 1005)
            {
                // Single-item delete from onDelete ends quietly: refresh, close the indicator and
                // clear every cached selection.
                refreshAfterEdit();
                dismissProgress();
                MediaSelectionCache.getInstance().clear();
            }
            else if(msg.what == 1006)
            {
                // Batch move from the Move button: same cleanup as 1003 plus leaving select mode
                // and a result dialog with ad position "move_full".
                exitSelectMode();
                refreshAfterEdit();
                dismissProgress();
                MediaSelectionCache.getInstance().clearAlbum(targetAlbum);
                // A screen left in the meantime shows no dialog.
                if (isFinishing() || isDestroyed())
                    return;
                showResultDialog(false, true, "output_native", "move_full");

                progressDialog2.show();
                collapsingToolbar.setTitle(" ");
                progressDialog2.setMessage(getString(R.string.Movesuccess));
            }
            else if (msg.what == 4001)
            {
                // Imported originals are gone; this album's items did not change, so only the
                // indicator is closed.
                dismissProgress();
             }

        }
    };

    /**
     * Started on a new thread by startUnlock. It restores the selected items out of the vault and
     * keeps the list VaultService returns as the new album contents, then posts 1001 so the
     * handler saves it.
     */
    private Runnable exportRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            // startUnlock already checks this; on this path nothing is posted and the progress
            // dialog stays up.
            if (selectedItems == null || selectedItems.size() == 0)
            {
                return;
            }
            // Captured once, so the percentage always divides by the size at start. Example: two
            // items restored, progress 1.0 gives 1.0 / 2 * 100 = 50.
            final int count = selectedItems.size();
            items = VaultService.restoreVaultItems(FolderActivity.this, new ArrayList<MediaItem>(items), new ArrayList<MediaItem>(selectedItems), new VaultService.ProgressCallback() {
                @Override
                public void onProgress(final double progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("MainActivity_runnable", "导出dialog回调_完成进度_progress:" + progress);
                            Log.e("MainActivity_runnable", "导出dialog回调_总数目:" + count);
                            int i = (int) ((progress / count) * 100);
                            if (i > 100) {
                                i = 100;
                            }
                            progressDialog2.setProgress(i);
                            progressDialog2.setProgressText(i + "%");
                        }
                    });
                }
            }, albumKey);

            handler.sendEmptyMessageDelayed(1001, 0);
        }
    };

    /**
     * moveWhat is the handler code the move thread posts when done: 1003 from the per-item action,
     * 1006 from the select-mode Move button.
     */
    public void showMoveDialog(final int moveWhat)
    {
        AlbumSelectDialog dialog = new AlbumSelectDialog(this, new AlbumSelectDialog.SelectListener()
        {
            @Override
            public void onAlbumSelected(String album)
            {
                moveSelectedToAlbum(album, moveWhat);
            }
        });
        // The album list layout is set on the dialog before it is shown.
        dialog.setContentView(R.layout.layout_album_select);
        dialog.show();
    }

    /**
     * Per-item actions from the adapter replace any current selection with the single item at
     * position, then reuse the batch paths. position must be a valid index into items, or get
     * throws IndexOutOfBoundsException.
     */
    @Override
    public void onMove(int position)
    {
        if (selectedItems == null)
        {
            selectedItems = new ArrayList<MediaItem>();
        }
        selectedItems.clear();
        selectedItems.add(items.get(position));
        showMoveDialog(1003);
    }

    @Override
    public void onDelete(int position)
    {
        if (selectedItems == null)
        {
            selectedItems = new ArrayList<MediaItem>();
        }
        selectedItems.clear();
        selectedItems.add(items.get(position));
        // Goes straight to deletion with code 1005; unlike the select-mode Delete button there is
        // no confirmation dialog.
        deleteSelectedItems(1005);
    }

    @Override
    public void onUnlock(int position)
    {
        if (selectedItems == null)
        {
            selectedItems = new ArrayList<MediaItem>();
        }
        selectedItems.clear();
        selectedItems.add(items.get(position));
        // Uses the same restore path as the Recover button, with code 1004.
        startUnlock(1004);
    }

    @Override
    public void onShare(int position)
    {
        // A stale position after the list has shrunk only logs the IndexOutOfBoundsException
        // instead of crashing.
        try
        {
            ImageUtils.shareFile(this, items.get(position).encryptPath);
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Once the Drive client connects, the file picker opens and the connecting indicator is
     * closed; each of the three connection callbacks dismisses it.
     */
    @Override
    protected void onDriveConnected(Bundle bundle)
    {
        super.onDriveConnected(bundle);
        DriveHelper.openFilePicker(this, driveClient);
        dismissProgress();
    }

    @Override
    protected void onDriveConnectionSuspended(int cause)
    {
        super.onDriveConnectionSuspended(cause);
        dismissProgress();
    }

    @Override
    protected void onDriveConnectionFailed(ConnectionResult connectionResult)
    {
        super.onDriveConnectionFailed(connectionResult);
        // A resolvable failure starts the Play services resolution with request code 0; on
        // SendIntentException nothing happens and the indicator stays up.
        if (connectionResult.hasResolution())
        {
            try
            {
                connectionResult.startResolutionForResult(this, 0);
            }
            catch (IntentSender.SendIntentException e)
            {
            }
        }
        else
        {
            // Without a resolution the Play services error dialog for the error code is shown and
            // the indicator closed.
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 0).show();
            dismissProgress();
        }
    }

    /**
     * Paired with the removeListener calls in onDestroy, so the singletons stop calling into a
     * destroyed screen.
     */
    private void registerListeners()
    {
        OperationManager.getInstance().addListener(this);
        MediaSelectionCache.getInstance().addListener(this);
    }

    /**
     * setContentView must come before initContent, which looks up every view; listeners are
     * registered last, once the views they update exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floder);
        App.getInstance().registerActivity(this);
        setTranslucentStatus();
        initContent();
        // 进入统计
        SdkManager.trackEvent("加密图片文件夹列表页", "展示", "", 1);
        // Marks the app as ready for other screens.
        AppState.ready = true;
        registerListeners();
    }

    /**
     * Asks whether to delete the imported originals.
     */
    private void askDeleteOriginals(FileItem item)
    {
        deleter = new ItemDeleter(this);
        deleter.ask(item, new ItemDeleter.DeleteCallback()
        {
            @Override
            public void onResult(boolean deleted)
            {
                if (deleted)
                {
                    deleteImportedMedia(4001);
                }
            }
        });
    }

    /**
     * A null or empty list leaves the previous selectedMedia untouched. The dialog is shown only
     * if the screen is resumed, otherwise the completion is not shown at all.
     */
    @Override
    public void onImportComplete(ArrayList<FileItem> imList)
    {
        if (imList != null && imList.size() > 0)
        {
            selectedMedia.clear();
            selectedMedia.addAll(imList);
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (resumed)
                {
                    if (progressDialog2 != null)
                    {
                        // Reuses the running progress dialog, turning it into an OK-only message
                        // with no bar or percent.
                        progressDialog2.reset();
                        progressDialog2.setMessage(getString(R.string.shareImported));
                        progressDialog2.setCancelable(true);
                        progressDialog2.setShowProgressBar(false);
                        progressDialog2.setShowPercent(false);
                        progressDialog2.setShowAction(false);
                        progressDialog2.setShowOk(true);
                        progressDialog2.setIndeterminate(false);
                        progressDialog2.setCloseVisible(false);
                        progressDialog2.show();
                        progressDialog2.setShowHeader(false);
                    }
                    else
                    {
                        // No dialog exists yet, so an import-flavoured one is built; a null
                        // message keeps its OK button from calling AppState.isPurchased.
                        showProgressDialog(false, null, true);

                        progressDialog2.setMessage(getString(R.string.ImportSuccessfully));
                    }
                }
            }
        });
    }

    /**
     * Same reuse-or-build logic as onImportComplete, but a new dialog is built as a non-import one
     * whose non-null message makes OK call AppState.isPurchased.
     */
    @Override
    public void onExportComplete()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (resumed)
                {
                    if (progressDialog2 != null)
                    {
                        progressDialog2.reset();
                        progressDialog2.setMessage(getString(R.string.ExportSuccess));
                        progressDialog2.setCancelable(true);
                        progressDialog2.setShowProgressBar(false);
                        progressDialog2.setShowPercent(false);
                        progressDialog2.setShowAction(false);
                        progressDialog2.setShowOk(true);
                        progressDialog2.setCloseVisible(false);
                        progressDialog2.show();
                        progressDialog2.setShowHeader(false);
                    }
                    else
                    {
                        showProgressDialog(false, "finish_native", false);
                        progressDialog2.setMessage(getString(R.string.ExportSuccess));
                    }

                }
            }
        });
    }

    /**
     * The parameter shadows the field, but loadAlbumItems reads the field, so any album change
     * reloads this screen's own album; select mode is kept.
     */
    @Override
    public void onAlbumChanged(String albumKey)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadAlbumItems();
            }
        });
    }

    /**
     * A refresh leaves select mode before reloading, so old selections cannot point at items that
     * were reloaded.
     */
    @Override
    public void onAlbumRefreshed(String albumKey)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                exitSelectMode();
                reloadFromStorage();
            }
        });
    }

    /**
     * Per-file progress, status changes, failure and cancellation need no handling on this screen.
     */
    @Override
    public void onProgressUpdate(int total, double done, String fileName)
    {
    }

    @Override
    public void onStatusChanged(int status, String key)
    {
       
    }

    @Override
    public void onTaskFailed()
    {
    
    }

    @Override
    public void onTaskCancelled()
    {
     
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.folder, menu);
        return true;
    }

    /**
     * The edit and layout items do nothing on an empty or missing album. super is still called
     * after any case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.edit:
            {
                if (items != null && items.size() != 0)
                {
                    // A visible operating bar means select mode, so the edit item toggles it off.
                    // While ImageUtils reports processing, a wait dialog is shown instead of
                    // entering select mode.
                    if (operatingLayout.getVisibility() == View.VISIBLE)
                    {
                        exitSelectMode();
                    }
                    else if(ImageUtils.isProcessing())
                    {
                        showWaitDialog();
                    }
                    else
                    {
                        enterSelectMode();
                    }
                }
                break;
            }
            case android.R.id.home:
            {
                finish();
                break;
            }
            case R.id.layoutManager:
            {
                if (items != null && items.size() != 0)
                {
                    // The icon is set to the mode just switched to: list mode shows layout_linear,
                    // grid mode shows layout_grid.
                    if (layoutMode == LayoutMode.GRID)
                    {
                        showLinearLayout();
                        item.setIcon(R.mipmap.layout_linear);
                    }
                    else if (layoutMode == LayoutMode.LINEAR)
                    {
                        showGridLayout();
                        item.setIcon(R.mipmap.layout_grid);
                    }
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Null-safe, because no dialog exists until the first showProgressDialog or showResultDialog.
     */
    private void hideProgressDialog()
    {
        if (progressDialog2 != null)
        {
            progressDialog2.dismiss();
        }
    }

    /**
     * Shows a "please wait" box whose single button just closes it.
     */
    private void showWaitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);

        View view = inflater.inflate(R.layout.pleasewait, null);

        // 点击事件
        TextView sure = view.findViewById(R.id.newimages_sure);


        // 显示对话框
        final Dialog dialog = builder.create();
        // The dialog is shown before its window content is replaced, because AlertDialog installs
        // its own content when first shown; setting it earlier would be overwritten.
        dialog.show();
        dialog.getWindow().setContentView(view);
        // 设置窗口的位置
        dialog.getWindow().setGravity(Gravity.CENTER);

        sure.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

            }
        });
    }

    /**
     * Removes the listeners first, then releases the adapter, detail pager and dialog so none
     * keeps the destroyed activity or its window alive.
     */
    @Override
    protected void onDestroy()
    {
        App.getInstance().unregisterActivity(this);
        OperationManager.getInstance().removeListener(this);
        MediaSelectionCache.getInstance().removeListener(this);
        if(adapter!=null) {
            adapter.release();
        }
        if (detailView != null)
        {
            detailView.release();
        }
        if(progressDialog2!=null){
            progressDialog2.dismiss();
        }
        super.onDestroy();

        resumed = false;
    }

    @Override
    protected void onResume()
    {
        SdkManager.onResume(this);
        super.onResume();
        // Set after super, so dialog callbacks that run later in this pass see a resumed screen.
        resumed = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        resumed = false;
    }

    /**
     * On KitKat and later the status bar is made translucent so the collapsing header can sit
     * under it.
     */
    private void setTranslucentStatus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Clears detailShown even when no pager exists. The pager is nulled so the next showDetailView
     * inflates a fresh one, and the ImageUtils.stop here pairs with the start in showDetailView.
     */
    private void closeDetailView()
    {
        detailShown = false;
        if (detailView != null)
        {
            ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
            decorView.removeView(detailView);
            detailView.close();
            detailView = null;
            // Brings the add bar back; showOperateBar does nothing while select mode is on.
            showOperateBar();

            if (ImageUtils.isActive())
            {
                ImageUtils.stop(this);
            }
        }

    }

    @Override
    public void onBack()
    {
        closeDetailView();
    }

    /**
     * Back closes the detail pager first, then leaves select mode, and only then finishes the
     * screen.
     */
    @Override
    public void onBackPressed()
    {

        if (detailShown)
        {
            closeDetailView();
        }
        else if (selectMode)
        {
            exitSelectMode();

        }
        else
        {

            super.onBackPressed();

        }
    }

    /**
     * Blanks the toolbar title, shows the operating bar that the edit menu uses as its select-mode
     * flag, hides the add bar and attaches the edit bar. The selection is cleared, so every entry
     * starts with nothing picked.
     */
    private void enterSelectMode()
    {
        toolbar.setTitle("");
        operatingLayout.setVisibility(View.VISIBLE);
        selectMode = true;

        hideOperateBar();
        selectedItems.clear();
        if (adapter != null)
        {
            adapter.setSelecting(selectMode);
        }
        // The same editView is added to the decor view on each entry; exitSelectMode detaches it,
        // so entries and exits must alternate, which the edit menu and long-click guards keep.
        addEditView();

        whiteShadow.setVisibility(View.VISIBLE);
        blackShadow.setVisibility(View.GONE);
        collapsingToolbar.setCollapsedTitleTextColor(0xFF323D58);
        collapsingToolbar.setExpandedTitleColor(Color.WHITE);
    }

    /**
     * Reverses enterSelectMode: restores the toolbar title, hides the operating and edit bars and
     * tells the adapter selection is off. A NullPointerException from any step is printed and the
     * remaining steps are skipped.
     */
    private  void exitSelectMode() {
        try {
            toolbar.setTitle(albumKey);
            selectMode = false;
            selectedItems.clear();
            if (operatingLayout != null) {
                operatingLayout.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.setSelecting(selectMode);
            }
            if (editView != null) {
                ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
                decorView.removeView(editView);
            }
            whiteShadow.setVisibility(View.GONE);
            blackShadow.setVisibility(View.VISIBLE);
            collapsingToolbar.setCollapsedTitleTextColor(0xFF323D58);
            collapsingToolbar.setExpandedTitleColor(Color.WHITE);

            // Called after selectMode is false, otherwise showOperateBar's guard would keep the
            // add bar hidden.
            showOperateBar();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }



    /**
     * The edit bar is inflated and wired once; its back arrow leaves select mode and its
     * select-all button runs toggleSelectAll.
     */
    private void addEditView()
    {
        if (editView == null)
        {
            editView = (EditView) LayoutInflater.from(this).inflate(R.layout.layout_edit_view, null);
            editView.setOnMenuEventListener(new EditView.EditViewListener()
            {
                @Override
                public void onBack()
                {
                    exitSelectMode();
                }

                @Override
                public void onSelectAll()
                {
                    toggleSelectAll();
                }
            });
        }
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        // The bar is laid out 82 dp tall across the full width, converted to pixels for the
        // current display.
        decorView.addView(editView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(this, 82.0F)));
    }

    /**
     * setSupportActionBar must run before readIntentKey, because updateAlbumTitle calls
     * getSupportActionBar; the divider is created before readIntentKey installs the first layout.
     */
    @Override
    protected void initContent()
    {

        collapsingToolbar =findView(R.id.collapsingToolbarLayout);
        recyclerView = findView(R.id.recycleView);
        noVaultLayout = findView(R.id.layoutNoVault);
        operatingLayout = findView(R.id.layoutOperating);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.recover).setOnClickListener(this);
        loadingLayout = findView(R.id.layoutLoading);
        toolbar = findView(R.id.toolbar);
        bigPreviewImage = findView(R.id.bigPreImage);
        whiteShadow = findView(R.id.whiteShadow);
        blackShadow = findView(R.id.blackShadow);
        findViewById(R.id.Move).setOnClickListener(this);
        findViewById(R.id.Share).setOnClickListener(this);
        findViewById(R.id.folder_back).setOnClickListener(this);
        dividerDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST, R.drawable.divider);
        setSupportActionBar(toolbar);
        initOperateView();
        readIntentKey();


        // Dragging the list hides the add bar and settling brings it back, except in select mode
        // where showOperateBar returns early.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                {
                    hideOperateBar();
                }
                else if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    showOperateBar();
                }
            }
        });

    }
    /**
     * Animates over 200 ms and only when the bar is fully gone, so repeated idle events do not
     * restart the animation.
     */
    private void showOperateBar()
    {
        if (selectMode)
        {
            return;
        }
        if (operateView != null && operateView.getVisibility() == View.GONE)
        {
            operateView.show(200);
        }
    }
    /**
     * Mirrors showOperateBar: it only animates a bar that is currently visible.
     */
    private void hideOperateBar()
    {
        if (operateView != null && operateView.getVisibility() == View.VISIBLE)
        {
            operateView.hide(200);
        }
    }

    /**
     * The add bar is inflated once and kept on the decor view for the activity's lifetime, 100 px
     * above the bottom, with the add-album button hidden.
     */
    private void initOperateView()
    {
        operateView = (OperateView) LayoutInflater.from(this).inflate(R.layout.layout_operate, null);
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.addView(operateView);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.BOTTOM;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = 100;
        operateView.setLayoutParams(lp);
        operateView.setIsShouldShowAddAlbum(false);

        operateView.setOnButtonClickEventListener(new OperateView.OperateListener()
        {
            @Override
            public void onGalleryClick()
            {
                // Gallery and camera both start with request 1000 and this album's key;
                // onActivityResult reloads the album for every 1000 result.
                Intent intent = new Intent(FolderActivity.this, MediaListActivity.class);
                intent.putExtra("key", albumKey);
                startActivityForResult(intent, 1000);
            }

            @Override
            public void onCameraClick()
            {
                Intent intent = new Intent(FolderActivity.this, CameraActivity.class);
                intent.putExtra("key", albumKey);
                startActivityForResult(intent, 1000);
            }

            @Override
            public void onAddAlbumClick()
            {
            }
        });
    }
    /**
     * Reloads the album from AlbumStorage and toggles the empty placeholder. Unlike readIntentKey
     * it keeps the current layout mode and only swaps the adapter's data.
     */
    private void loadAlbumItems()
    {
        AlbumStorage albumStorage = AlbumStorage.getInstance(this);
        items = (ArrayList<MediaItem>) albumStorage.load(albumKey);
        if (items == null || items.size() == 0)
        {
            noVaultLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            noVaultLayout.setVisibility(View.GONE);
        }
        updateAlbumTitle(albumKey);
        loadingLayout.setVisibility(View.GONE);
        if (adapter != null)
        {
            adapter.setItems(items);
        }
    }

    /**
     * Request 1000 always reloads the album; a 3003 result from it also starts the import copy.
     * Request 1500 with data starts a Drive download into this album.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000)
        {
            items = (ArrayList<MediaItem>) AlbumStorage.getInstance(this).load(albumKey);
            if (items == null || items.size() == 0)
            {
                if (noVaultLayout != null)
                    noVaultLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                if (noVaultLayout != null)
                    noVaultLayout.setVisibility(View.GONE);
            }
            // Refreshes the cover image from the reloaded list's first item.
            updatePlaceholder();
            if (adapter != null)
            {
                adapter.setItems(items);
            }
        } else if(requestCode == 1500 && data != null){
            try
            {
                // Opens the indicator that each of the three download callbacks closes again.
                showProgress("", getString(R.string.downloading));

                DriveId driveId = data.getParcelableExtra("response_drive_id");
                DriveHelper.fetchAndDownload(FolderActivity.this, driveClient, driveId,albumKey,new DriveHelper.DownloadListener()
                {
                    @Override
                    public void onSuccess()
                    {
                        // A successful download clears this album's cached selection; only the
                        // reload is posted to the main thread.
                        MediaSelectionCache.getInstance().clearAlbum(albumKey);
                        dismissProgress();
                        hideProgressDialog();
                        Toaster.show(FolderActivity.this, getString(R.string.loadSuccess));

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadAlbumItems();
                            }
                        });
                    }

                    @Override
                    public void onFailure()
                    {
                        dismissProgress();
                        hideProgressDialog();
                        Toaster.show(FolderActivity.this, getString(R.string.loadFailed));
                    }

                    @Override
                    public void onSkipped()
                    {
                        dismissProgress();
                        hideProgressDialog();
                        Toaster.show(FolderActivity.this, getString(R.string.loadExist));
                    }
                });

            }catch(Exception e){
                // A failure while starting the download, such as a missing drive id, closes the
                // indicator and shows the failure toast.
                dismissProgress();
                Toaster.show(this, getString(R.string.loadFailed));
                e.printStackTrace();
            }
        }

        // The import result must carry extras "imList" and "imSelectList"; data is not checked for
        // null on this path.
        if (requestCode == 1000
                && resultCode == 3003)
        {
            if (!AppState.isPurchased(this))
            {
                SdkManager.showAd("custom");
            }
            mediaList = (ArrayList<FileItem>) data.getExtras().get("imList");
            selectedMedia = (ArrayList<FileItem>) data.getExtras().get("imSelectList");
            // Fixed before the thread starts, because copyRunnable divides by it for each progress
            // update.
            selectedCount = selectedMedia.size();
            // A cancelable import dialog with null message is opened before the copy thread
            // starts, so early progress updates have a dialog to write into.
            showProgressDialog(true, null, true);
            new Thread(copyRunnable).start();
        }
    }

    /**
     * Always builds a new dialog and replaces progressDialog2. importFlag decides whether the OK
     * path may delete the originals. message only controls whether AppState.isPurchased runs on
     * that path.
     */
    private void showProgressDialog(boolean cancel, final String message, final boolean importFlag)
    {

         progressDialog2 = new ProgressDialog2(this, getWindowManager());
        progressDialog2.setup(cancel, true, "process_native", new ProgressDialog2.ProgressListener()
        {
            @Override
            public void onButtonClick(int btnCode)
            {
                if (btnCode == 1)
                {
                    if (importFlag)
                    {
                        progressDialog2.dismiss();
                        OperationManager.getInstance().updateProgress(selectedCount, 0.0, "");
                        OperationManager.getInstance().setStatus(1, progressTag);
                    }
                    else
                    {
                        progressDialog2.dismiss();
                        OperationManager.getInstance().updateProgress(selectedCount, 0.0, "");
                        OperationManager.getInstance().setStatus(1, progressTag);
                    }
                }
                else if (btnCode == 2)
                {
                    if (importFlag)
                    {
                        progressDialog2.dismiss();
                        ImageUtils.setActive(false);
                        showToast(getString(R.string.AlreadCancelOperation));
                        OperationManager.getInstance().setStatus(0,progressTag);
                        ImageUtils.setPaused(false);
                    }
                    else
                    {
                        progressDialog2.dismiss();
                        ImageUtils.setActive(false);
                        showToast(getString(R.string.AlreadCancelOperation));
                        OperationManager.getInstance().setStatus(0,progressTag);
                        ImageUtils.setPaused(false);
                    }
                }
                else if(btnCode ==3){
                    progressDialog2.dismiss();
                    // OK always reports status 0 under the "main" key, whichever album this screen
                    // shows.
                    OperationManager.getInstance().setStatus(0,"main");
                    if (importFlag)
                    {
                        // 导入时删除原文件
                        SdkManager.showAd("custom");
                        // The originals are offered for deletion only when the delete_origin
                        // setting reads true and at least one import file is known.
                        boolean delete = (Boolean) ImageUtils.getParam(FolderActivity.this, "delete_origin", true);
                        if (delete)
                        {
                            if (selectedMedia != null && selectedMedia.size() > 0)
                            {
                                askDeleteOriginals(selectedMedia.get(0));
                            }
                        }
                    }
                    else
                    {
                        SdkManager.showAd("custom");
                    }

                    if (message != null)
                    {
                        AppState.isPurchased(FolderActivity.this);
                    }
                }
            }
        });
        // The dialog starts at 0% and indeterminate until the first progress callback sets a real
        // value.
        progressDialog2.setProgressText("0%");
        progressDialog2.setIndeterminate(true);
    }

    /**
     * The listener restores the title that the handlers blanked. An ad with key pos is shown only
     * when AppState.isPurchased returns false.
     */
    private void showResultDialog(boolean mark, boolean isFull, String tag, final String pos)
    {
        progressDialog2 = new ProgressDialog2(this, getWindowManager());
        progressDialog2.setup(mark, isFull, tag, new ProgressDialog2.ProgressListener()
        {
            @Override
            public void onButtonClick(int btnCode)
            {
                // Same key-to-title mapping as updateAlbumTitle, restoring the title the handler
                // blanked before showing this dialog.
                if (TextUtils.equals(albumKey, "main"))
                {
                    collapsingToolbar.setTitle(getString(R.string.nameMainAlbum));
                }
                else if (TextUtils.equals(albumKey, "video"))
                {
                    collapsingToolbar.setTitle(getString(R.string.nameVideoAlbum));
                }
                else if (TextUtils.equals(albumKey, "important"))
                {
                    collapsingToolbar.setTitle(getString(R.string.nameImportantAlbum));
                }
                else if (TextUtils.equals(albumKey, "recycleBin"))
                {
                    collapsingToolbar.setTitle(getString(R.string.recycleBin));
                }
                else
                {
                    collapsingToolbar.setTitle(albumKey);
                }
                progressDialog2.dismiss();
                if (!AppState.isPurchased(FolderActivity.this))
                {
                    SdkManager.showAd(pos);
                }
            }
        });
    }

    /**
     * With no intent, albumKey stays null and no adapter or layout manager is installed. The first
     * view mode is always the grid.
     */
    private void readIntentKey()
    {
        Intent intent = getIntent();
        if (intent == null)
        {
            return;
        }
        albumKey = intent.getStringExtra("key");
        AlbumStorage albumStorage = AlbumStorage.getInstance(this);
        items = (ArrayList<MediaItem>) albumStorage.load(albumKey);
        // Only shows the placeholder; the album starts with it in the state set by the layout
        // file.
        if (items == null || items.size() == 0)
        {
            noVaultLayout.setVisibility(View.VISIBLE);
        }
        updateAlbumTitle(albumKey);
        showGridLayout();
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Installs the three-column grid, creating the adapter on first use. Detaching the adapter
     * before re-attaching it makes the RecyclerView drop view holders built for the other mode
     * before rebinding.
     */
    private void showGridLayout()
    {
        configureGridManager();
        if (adapter == null)
        {
            adapter = new FolderAdapter(this);
            adapter.setClickListener(this);
        }
        // The adapter's view mode must be set before it is re-attached, so the new holders are
        // built for the grid.
        adapter.setViewMode(LayoutMode.GRID);
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
        adapter.setItems(items);
    }

    /**
     * List counterpart of showGridLayout; both share one adapter and only change its view mode and
     * the layout manager.
     */
    private void showLinearLayout()
    {
        configureLinearManager();
        if (adapter == null)
        {
            adapter = new FolderAdapter(this);
            adapter.setClickListener(this);

        }
        adapter.setViewMode(LayoutMode.LINEAR);
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
        adapter.setItems(items);

    }

    /**
     * The action bar's own title and up arrow are hidden, so only the collapsing toolbar shows the
     * album name.
     */
    private void updateAlbumTitle(String albumKey)
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (TextUtils.equals(albumKey, "main"))
        {
            collapsingToolbar.setTitle(getString(R.string.nameMainAlbum));
        }
        else if (TextUtils.equals(albumKey, "video"))
        {
            collapsingToolbar.setTitle(getString(R.string.nameVideoAlbum));
        }
        else if (TextUtils.equals(albumKey, "important"))
        {
            collapsingToolbar.setTitle(getString(R.string.nameImportantAlbum));
        }
        else  if (TextUtils.equals(albumKey, "recycleBin"))
        {
            collapsingToolbar.setTitle(getString(R.string.recycleBin));
        }
        else
        {
            collapsingToolbar.setTitle(albumKey);
        }

        collapsingToolbar.setCollapsedTitleTextColor(0xFF323D58);
        collapsingToolbar.setExpandedTitleColor(Color.WHITE);

        updatePlaceholder();
    }

    /**
     * Picks the fallback cover for the album type; "recycleBin" and unknown keys use the picture
     * placeholder.
     */
    private void updatePlaceholder()
    {
        if (TextUtils.equals(albumKey, "main"))
        {
            loadCoverImage(R.mipmap.place_picture);
        }
        else if (TextUtils.equals(albumKey, "video"))
        {
            loadCoverImage(R.mipmap.place_video);

        }
        else if (TextUtils.equals(albumKey, "important"))
        {
            loadCoverImage(R.mipmap.place_emphasis);
        }
        else
        {
            loadCoverImage(R.mipmap.place_picture);
        }
    }

    /**
     * The cover is the first item's decrypted view: a video thumbnail for type "video", otherwise
     * the image with defaultResId as fallback. An empty or missing list shows defaultResId
     * directly.
     */
    private void loadCoverImage(int defaultResId)
    {
        if(items!=null && items.size()>0){
            MediaItem item = items.get(0);
            if (TextUtils.equals(item.type, "video"))
            {
                ImageLoader.loadVideoThumbnail(this, item.encryptPath, bigPreviewImage);
            }
            else
            {
                ImageLoader.loadImage(this, item.encryptPath, bigPreviewImage,defaultResId);
            }
        }
        else if(bigPreviewImage!=null){
            bigPreviewImage.setImageResource(defaultResId);
        }


    }

    /**
     * The old manager is removed before the new one is set, and the list divider is taken off
     * because the grid draws none.
     */
    private void configureGridManager()
    {

        recyclerView.setLayoutManager(null);
        layoutMode = LayoutMode.GRID;
        // Three columns, vertical scrolling, not reversed.
        WrapContentGridLayoutManager layoutManager = new WrapContentGridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);


        // Items of view type 1000 span the whole row. Example: a type-1000 header at position 0
        // takes all 3 spans, then the next three items share one row at 1 span each. The lookup
        // reads the adapter field, which showGridLayout creates before the first layout pass.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int i)
            {
                // 视图类型为 1000 的条目占满一整行
                return adapter.getItemViewType(i) == 1000 ? 3 : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        if (dividerDecoration != null)
        {
            recyclerView.removeItemDecoration(dividerDecoration);
        }
    }

    /**
     * The divider is removed before it is added, so switching to list mode repeatedly never stacks
     * duplicate decorations.
     */
    private void configureLinearManager()
    {
        recyclerView.setLayoutManager(null);
        layoutMode = LayoutMode.LINEAR;
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (dividerDecoration == null)
        {
            dividerDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST, R.drawable.divider);
        }
        if (dividerDecoration != null)
        {
            recyclerView.removeItemDecoration(dividerDecoration);
            recyclerView.addItemDecoration(dividerDecoration);
        }
    }

    /**
     * In select mode a tap toggles the item in selectedItems and updates its checkmark view;
     * outside it the tap opens the detail pager at that position. A negative position or null item
     * is ignored.
     */
    @Override
    public void onItemClick(int position, MediaItem item, ImageView image)
    {
        if (position < 0)
        {
            return;
        }
        if (item == null)
        {
            return;
        }
        if (selectMode)
        {
            if (image == null)
            {
                return;
            }
            if (selectedItems.contains(item))
            {
                selectedItems.remove(item);
                // Grid mode hides the checkmark when deselected, while list mode keeps it visible
                // and swaps to the empty select_off icon.
                if (layoutMode == LayoutMode.GRID)
                {
                    image.setVisibility(View.GONE);
                }
                if (layoutMode == LayoutMode.LINEAR)
                {
                    image.setVisibility(View.VISIBLE);
                    image.setImageResource(R.mipmap.select_off);
                }
            }
            else
            {
                selectedItems.add(item);
                if (layoutMode == LayoutMode.GRID)
                {
                    image.setImageResource(R.mipmap.select);
                    image.setVisibility(View.VISIBLE);
                }
                if (layoutMode == LayoutMode.LINEAR)
                {
                    image.setImageResource(R.mipmap.select_on);
                    image.setVisibility(View.VISIBLE);
                }
            }
            if (adapter != null)
            {
                // The adapter gets the same list, so its redraws show the current picks, and the
                // edit bar gets the new count.
                adapter.setSelectedItems(selectedItems);
            }
            if (editView != null)
            {
                editView.setSelectNum(selectedItems.size());
            }
        }
        else
        {
            showDetailView(position);
        }
    }

    /**
     * A long press only acts outside select mode. enterSelectMode empties the selection, so the
     * pressed item is then always added and checked, leaving a selection of one.
     */
    @Override
    public void onItemLongClick(int position, MediaItem item, ImageView image)
    {

        if (!selectMode)
        {
            enterSelectMode();
            if (selectMode)
            {
                if (image == null)
                {
                    return;
                }
                if (selectedItems.contains(item))
                {
                    selectedItems.remove(item);
                    if (layoutMode == LayoutMode.GRID)
                    {
                        image.setVisibility(View.GONE);
                    }
                    if (layoutMode == LayoutMode.LINEAR)
                    {
                        image.setVisibility(View.VISIBLE);
                        image.setImageResource(R.mipmap.select_off);
                    }
                }
                else
                {
                    selectedItems.add(item);
                    if (layoutMode == LayoutMode.GRID)
                    {
                        image.setImageResource(R.mipmap.select);
                        image.setVisibility(View.VISIBLE);
                    }
                    if (layoutMode == LayoutMode.LINEAR)
                    {
                        image.setImageResource(R.mipmap.select_on);
                        image.setVisibility(View.VISIBLE);
                    }
                }
                if (adapter != null)
                {
                    adapter.setSelectedItems(selectedItems);
                }
                if (editView != null)
                {
                    editView.setSelectNum(selectedItems.size());
                }
            }
        }

    }

    /**
     * A new pager is inflated on each call and attached over the whole window; it shows the items
     * list starting at position and reports back through onBack.
     */
    private void showDetailView(int position)
    {
        detailView = (EncryptDetail) LayoutInflater.from(this).inflate(R.layout.layout_viewpager, null);
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.removeView(detailView);
        decorView.addView(detailView);
        detailShown = true;
        detailView.setAdapterData(items);
        detailView.setCurrentItem(position);
        detailView.setOnDetailOperateEventCallBack(this);
        hideOperateBar();

        // Paired with ImageUtils.stop in closeDetailView.
        if (ImageUtils.isActive())
        {
            ImageUtils.start(this);
        }
    }

    /**
     * Every batch button needs at least one selected item and returns silently otherwise.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.folder_back:
                finish();
                break;
            case R.id.Move:
                if (selectedItems == null || selectedItems.size() == 0)
                {
                    return;
                }
                showMoveDialog(1006);
                break;
            case R.id.Share:
                if (selectedItems == null || selectedItems.size() == 0)
                {
                    return;
                }
                shareSelected();
                break;
            case R.id.delete:
                if (selectedItems == null || selectedItems.size() == 0)
                {
                    return;
                }
                confirmDelete(1002);
                break;
            case R.id.recover:
                if (selectedItems == null || selectedItems.size() == 0)
                {
                    return;
                }
                // Restore uses code 1001, which leaves select mode and shows the export result;
                // keep-alive is switched on right after the worker starts.
                startUnlock(1001);
                ImageUtils.setKeepAlive(true);
                break;

        }
    }

    /**
     * Moving to the album already shown does nothing, without opening an indicator. The worker
     * reassigns each item's album row in the database, saves the grown destination list and keeps
     * the remainder as items; the handler saves that remainder as this album.
     */
    private void moveSelectedToAlbum(final String bucket, final int moveWhat)
    {
        if (TextUtils.equals(bucket, albumKey))
        {
            return;
        }
        if (selectedItems == null || selectedItems.size() == 0)
        {
            return;
        }
        showProgress("", getString(R.string.isMoving));
        targetAlbum = bucket;
        // The worker moves a copy of the selection and builds the new list apart; the handler's
        // refresh shows it.
        final ArrayList<MediaItem> moving = new ArrayList<MediaItem>(selectedItems);
        final ArrayList<MediaItem> remaining = new ArrayList<MediaItem>(items);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    DatabaseHelper db = App.getDbHelper(FolderActivity.this);
                    SQLiteDatabase database = App.getDatabase(FolderActivity.this);
                    AlbumStorage albumStorage = AlbumStorage.getInstance(FolderActivity.this);
                    ArrayList<MediaItem> dest = (ArrayList<MediaItem>) albumStorage.load(bucket);
                    // An album with no stored list starts from an empty one.
                    if(dest == null) {
                        dest = new ArrayList<MediaItem>();
                    }
                    for(MediaItem item : moving){
                        db.updateAlbum(database,"table_vault",item.path,bucket);
                        remaining.remove(item);
                        dest.add(item);
                    }
                    albumStorage.save(bucket,dest);
                    items = remaining;
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
                if (handler != null)
                {
                    // The 3 s delay holds the moving indicator before the handler refreshes.
                    handler.sendEmptyMessageDelayed(moveWhat, 3000);
                }
            }
        }).start();
    }
    /**
     * One item is shared alone by its encrypted path, several through a multi-file share of all
     * their paths; an ad follows when the app is not purchased.
     */
    private void shareSelected()
    {
        Log.e("FolderActivity", "handlerShare");
        if (selectedItems == null || selectedItems.size() == 0)
        {
            return;
        }
        if (selectedItems.size() == 1)
        {
            try
            {
                ImageUtils.shareFile(this, selectedItems.get(0).encryptPath);
            }
            catch (IndexOutOfBoundsException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            ArrayList<String> shared = new ArrayList<String>();
            for (MediaItem mi : selectedItems)
            {
                shared.add(mi.encryptPath);
            }
            ImageUtils.shareFiles(this, shared);
        }
        if (!AppState.isPurchased(FolderActivity.this))
        {
            SdkManager.showAd("custom");
        }
    }

    /**
     * Compares sizes only: if every item counts as picked the selection is cleared, otherwise it
     * becomes the whole album. Example: 5 items with 5 picked clears to 0; with 3 picked selects
     * all 5.
     */
    private void toggleSelectAll()
    {
        if (selectedItems == null)
        {
            selectedItems = new ArrayList<MediaItem>();
        }
        if (selectedItems.size() == items.size())
        {
            selectedItems.clear();
        }
        else
        {
            selectedItems.clear();
            for (MediaItem si : items)
            {
                selectedItems.add(si);
            }
        }
        if (editView != null)
        {
            editView.setSelectNum(selectedItems.size());
        }
        if (adapter != null)
        {
            adapter.setSelectedItems(selectedItems);
            adapter.setSelecting(true);
        }
    }

    /**
     * Pushes items to the adapter with selection off, updates the cover and saves items under
     * albumKey, which is how a worker's new list becomes permanent. The placeholder is only ever
     * shown here, never hidden.
     */
    private void refreshAfterEdit()
    {
        if (adapter != null)
        {
            adapter.setItemsWithSelecting(items,false);
        }
        updatePlaceholder();
        AlbumStorage albumStorage = AlbumStorage.getInstance(this);
        albumStorage.save(albumKey, items);

        if (items == null || items.size() == 0)
        {
            if (noVaultLayout != null)
                noVaultLayout.setVisibility(View.VISIBLE);
        }
        MediaSelectionCache.getInstance().clearAlbum(albumKey);
        // An open pager is closed when the album is now empty, otherwise it rebinds to the new
        // list.
        if (detailShown && detailView != null)
        {
            if (items == null || items.size() == 0)
            {
                closeDetailView();
            }
            else
            {
                detailView.refresh(items);
                if (ImageUtils.isActive())
                {
                    ImageUtils.start(this);
                }
            }
        }
    }

    /**
     * Same refresh as refreshAfterEdit, but reads the list from storage instead of writing it.
     */
    private void reloadFromStorage()
    {
        items = (ArrayList<MediaItem>) AlbumStorage.getInstance(this).load(albumKey);
        if(adapter!=null){
            adapter.setItemsWithSelecting(items,false);
        }
        updatePlaceholder();
        if (items == null || items.size() == 0)
        {
            if (noVaultLayout != null)
                noVaultLayout.setVisibility(View.VISIBLE);
        }
        MediaSelectionCache.getInstance().clearAlbum(albumKey);
        if (detailShown && detailView != null)
        {
            if (items == null || items.size() == 0)
            {
                closeDetailView();
            }
            else
            {
                detailView.refresh(items);
                if (ImageUtils.isActive())
                {
                    ImageUtils.start(this);
                }
            }
        }
    }

    /**
     * With no selection it returns before any dialog appears.
     */
    private void startUnlock(final int msg)
    {
        if (selectedItems == null || selectedItems.size() == 0)
        {
            return;
        }
        // The unlock always posts 1001 when done, and the non-null message makes the OK button
        // call AppState.isPurchased.
        showProgressDialog(true, "output_full", false);
        if (progressDialog2 != null)
        {
            progressDialog2.setMessage(getString(R.string.unLocking));
            // Switches the new dialog to show the percentage and action buttons and hide OK while
            // the restore runs.
            progressDialog2.setShowPercent(true);
            progressDialog2.setShowAction(true);
            progressDialog2.setShowOk(false);
        }
        new Thread(exportRunnable).start();

    }

    /**
     * The confirmation text is formatted with the number of selected items, and only the positive
     * button starts the deletion with code msg.
     */
    private void confirmDelete(final int msg)
    {
        if (selectedItems == null || selectedItems.size() == 0)
        {
            return;
        }
        String message = getString(R.string.deleteMsg, selectedItems.size());
        new AlertDialog.Builder(this)
                .setTitle(R.string.deleteTitle)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        deleteSelectedItems(msg);
                    }
                })
                .create().show();
    }

    /**
     * Deletes the original files kept in selectedMedia off the main thread, passing a copy, then
     * posts msg after 2 s.
     */
    private void deleteImportedMedia(final int msg)
    {
        if (selectedMedia == null || selectedMedia.size() == 0)
        {
            return;
        }
        showProgress("", getString(R.string.beingDelete));
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    VaultService.deleteFiles(FolderActivity.this,
                            new ArrayList<FileItem>(selectedMedia), null);
                }
                catch (IndexOutOfBoundsException e)
                {
                    e.printStackTrace();
                }
                if (handler != null)
                {
                    handler.sendEmptyMessageDelayed(msg, 2000);
                }
            }
        }).start();
    }

    /**
     * The worker moves the selected items out with recycleVaultItems and keeps the list it returns
     * as items; the handler then saves and redraws it after a 3 s delay.
     */
    private void deleteSelectedItems(final int msg)
    {
        if (selectedItems == null || selectedItems.size() == 0)
        {
            return;
        }
        showProgress("", getString(R.string.beingDelete));
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // If an IndexOutOfBoundsException is thrown, items keeps its previous value
                    // and the message is still posted.
                    items = VaultService.recycleVaultItems(FolderActivity.this, new ArrayList<MediaItem>(items),
                            new ArrayList<MediaItem>(selectedItems));
                }
                catch (IndexOutOfBoundsException e)
                {
                    e.printStackTrace();
                }
                if (handler != null)
                {
                    handler.sendEmptyMessageDelayed(msg, 3000);
                }
            }
        }).start();
    }

    /**
     * The view modes handed to the adapter; this class only ever switches between GRID and LINEAR.
     */
    public enum LayoutMode
    {
        GRID, LINEAR, STAGGERED
    }
}
