/*
 * Runs the vault's home screen: a drawer of settings and links, a pager of albums, floating
 * buttons for adding media, and a sliding top bar that shows the progress of import and export
 * work. Album keys are rebuilt on a worker thread from the vault table and AlbumStorage, then
 * handed to the album fragment through messageHandler on the main thread. An import starts when
 * the media picker returns its selection. importTask then copies the files off the main thread,
 * while ProgressDialog2 and the top bar follow progress reported through listener callbacks. The
 * resumed and importFinished flags and the ImageUtils finish flag decide whether a completion
 * animates at once or is replayed in onResume. Counters kept as ImageUtils parameters gate
 * one-time work: the recovery import, the rating prompt and the launcher shortcut offers.
 */
package com.elravan.gallerylock;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.airbnb.lottie.LottieAnimationView;
import com.android.client.PaymentCallback;
import com.android.client.SdkManager;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.camera.CameraActivity;
import com.elravan.gallerylock.db.DatabaseHelper;
import com.elravan.gallerylock.dialog.CreateAlbumDialog;
import com.elravan.gallerylock.dialog.ItemDeleter;
import com.elravan.gallerylock.dialog.PraiseDialog;
import com.elravan.gallerylock.dialog.ProgressDialog2;
import com.elravan.gallerylock.dialog.ProgressDialog3;
import com.elravan.gallerylock.dialog.RedemptionDialog;
import com.elravan.gallerylock.dialog.Toaster;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.fragment.AlbumListFragment;
import com.elravan.gallerylock.googleDrive.DriveHelper;
import com.elravan.gallerylock.googleDrive.GoogleDriveDataListActivity;
import com.elravan.gallerylock.server.HttpServerActivity;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.GuideCardHelper;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.config.ConfigHelper;
import com.elravan.gallerylock.tool.google.GoogleGuideDialog;
import com.elravan.gallerylock.tool.google.GoogleLoginManager;
import com.elravan.gallerylock.tool.task.MediaSelectionCache;
import com.elravan.gallerylock.tool.task.OperationListener;
import com.elravan.gallerylock.tool.task.OperationManager;
import com.elravan.gallerylock.tool.observer.OperationNotifier;
import com.elravan.gallerylock.tool.redeem.RedeemCodeHelper;
import com.elravan.gallerylock.tool.vault.VaultService;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.view.OperateView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * It registers itself with OperationNotifier and MediaSelectionCache in onCreate and with
 * OperationManager through registerUpdateListener, and it removes all three in onDestroy.
 * Callbacks that may arrive off the main thread post their view work with runOnUiThread.
 */
public class MainActivity extends BaseActivity implements OperationListener, OperationNotifier.NotifierListener,
        MediaSelectionCache.TaskListener, OperateView.OperateListener {
    //顶部动画
    private LottieAnimationView topLottie;
    private DrawerLayout drawerLayout;
    private LinearLayout topBar;
    /**
     * filenameView, statusView and progressBar form the progress row of the top bar;
     * onProgressUpdate writes the file name, the percent text and the bar value into them.
     */
    private TextView filenameView;
    private TextView statusView;
    private ProgressBar progressBar;
    /**
     * destroyView is the top bar's stop control. onStatusChanged shows it while work runs (status
     * 1), and it is swapped for topLottie when work finishes.
     */
    private TextView destroyView;
    /**
     * True between onResume and onPause or onStop. Completion callbacks use it to choose between
     * the full finish sequence and only leaving the bar at 100%. It starts true, so a completion
     * that arrives before the first onResume takes the full path.
     */
    private boolean resumed = true;
    /**
     * Set true by onImportComplete and false by onExportComplete. The import dialog's close action
     * (3) offers to delete originals only while this is true.
     */
    private boolean importFinished = true;
    private LinearLayout tipLayout;
    private ImageView pictureTagView;
    private ImageView photoTagView;
    private RelativeLayout loadingLayout;
    private LottieAnimationView loadingLottie;
    /**
     * Replaced by every startImportProgress call, so the dialog listener and the completion
     * callbacks act on the most recent dialog.
     */
    private ProgressDialog2 importDialog;
    /**
     * Holds the thread that runs importTask. It is started from onActivityResult and is not joined
     * anywhere.
     */
    private Thread workerThread;
    private OperateView operateView = null;
    /**
     * Number of files in the current import selection. importTask and the dialog's action 1 use it
     * as the 100% mark.
     */
    private int totalCount = 0;
    /**
     * Counts finished files during the recovery import; it is set to the reported index plus one.
     */
    private int processedCount = 0;
    /**
     * Files picked for the current import. They are later replaced by the items onImportComplete
     * reports, and deleteInBackground and the delete-originals prompt act on this list.
     */
    private ArrayList<FileItem> selectedImages = new ArrayList<>();
    /**
     * Arrives from the picker alongside the selection, and is replaced with the list that
     * VaultService.hideFilesCopy returns.
     */
    private ArrayList<FileItem> imageList = new ArrayList<>();
    private NavigationView navigationView;
    private ImageView tagOneView;
    private ImageView tagTwoView;
    private FrameLayout floatBtnContainer;
    private LinearLayout guideCardContainer;
    private ImageView muteSwitch;
    private ImageView deleteSwitch;
    /**
     * muteVideo and deleteOrigin mirror the "video_mute" and "delete_origin" parameters.
     * restoreMuteState and restoreDeleteState reload both from storage on every onResume, so the
     * stored values are the source of truth.
     */
    private boolean muteVideo = true;
    private boolean deleteOrigin = false;
    /**
     * Album key returned by the picker for the current import. It goes to hideFilesCopy and to the
     * status reported when the dialog is sent to the background.
     */
    private String pagerKey;
    private String launcherUri;
    private ItemDeleter deleter;

    /**
     * Posted through messageHandler by scheduleRefresh, so the folder check and album load run
     * from the main thread's queue once the current message, such as onCreate, has finished.
     * onDestroy removes any copy still waiting.
     */
    private Runnable ensureDirTask = new Runnable() {
        @Override
        public void run() {
            ensureSafeBoxDir();
        }
    };

    /**
     * Ordered album keys; a key's position is its page index in albumListFragment, so page lookups
     * by key go through indexOf. loadAlbumsAsync replaces the list on a worker thread, and
     * messageHandler then hands it to the fragment.
     */
    private ArrayList<String> albumKeys = new ArrayList<>();
    /**
     * Makes loadAlbumsAsync return at once while a load is marked running. The worker sets it;
     * message 1000, message 1001 and the missing-database branch clear it.
     */
    private boolean loading = false;
    /**
     * Built on the main thread with no looper argument, so it binds to that thread's looper and
     * handleMessage runs there. Message 1000 ends an album load: it stops and hides the loading
     * animation and passes albumKeys to the fragment. Message 1001 passes the keys without
     * touching the overlay. Message 4001, sent after a delete, closes the progress dialog. Message
     * 2001 is accepted and does nothing.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1000) {
                loading = false;
                if (loadingLottie != null && loadingLottie.isAnimating()) {
                    loadingLottie.cancelAnimation();
                }
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                //加载相册成功
                if (albumListFragment != null && albumListFragment.isAdded()) {
                    albumListFragment.setAlbumKeys(albumKeys);
                }
            } else if (msg.what == 1001) {
                loading = false;
                if (albumListFragment != null && albumListFragment.isAdded()) {
                    albumListFragment.setAlbumKeys(albumKeys);
                }
            } else if (msg.what == 2001) {
            } else if (msg.what == 4001) {
                dismissProgress();
            }
        }
    };

    private FrameLayout sideIconView;
    private ImageView headView;
    private TextView accountView;
    private LinearLayout gdprLayout;
    /**
     * Handed to SdkManager.init in onCreate; its onPaymentValid callback does nothing here.
     */
    private PaymentCallback analyticsListener = new PaymentCallback() {
        @Override
        public void onPaymentValid() {
        }
    };
    /**
     * Runs on workerThread, which onActivityResult starts. It passes copies of imageList and
     * selectedImages so VaultService works on snapshots, and it stores the list VaultService
     * returns back in imageList.
     */
    private Runnable importTask = new Runnable() {
        @Override
        public void run() {
            imageList = VaultService.hideFilesCopy(getApplicationContext(),
                    new ArrayList<FileItem>(imageList),
                    new ArrayList<FileItem>(selectedImages),
                    pagerKey,
                    new VaultService.ProgressCallback() {
                        @Override
                        public void onProgress(final double progress) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Example: progress 3.0 with totalCount 4 gives 75. A value
                                    // past totalCount, such as 5.0 of 4, gives 125 and is clamped
                                    // to 100 before it reaches the dialog.
                                    int percent = (int) (progress / totalCount * 100.0);
                                    if (percent > 100) percent = 100;
                                    importDialog.setProgress(percent);
                                    importDialog.setProgressText(percent + "%");
                                }
                            });
                        }
                    },
                    totalCount
            );
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Forces the text to 100% once hideFilesCopy returns, whatever the last progress
                    // value was.
                    importDialog.setProgressText("100%");
                }
            });
        }
    };
    /**
     * Shown only during the one-time recovery import, and dismissed when its last file is done.
     */
    private ProgressDialog3 progressDialog3 = null;

    /**
     * Back never finishes this activity: super is not called, and ExitActivity is opened on top
     * instead.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, ExitActivity.class));
    }

    /**
     * Adds this activity to OperationManager's listeners. It is called last in onCreate and undone
     * in onDestroy.
     */
    private void registerUpdateListener() {
        OperationManager.getInstance().addListener(this);
    }

    @Override
    public void onProgressUpdate(int total, double done, final String fileName) {
        if (filenameView == null || statusView == null || progressBar == null) {
            Log.e("Main_observerUpData", "组件为空，return");
            return;
        }
        double safeDone = done > total ? total : done;
        final int percent = (int) (safeDone / total * 100.0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Long names keep only their last 35 characters, so the end of the name, including
                // an extension, stays visible; a 50-character name shows characters 15 to 49. An
                // empty or null name leaves the previous name on screen, as with the empty name
                // sent by the dialog's action 1.
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.length() < 35) {
                        filenameView.setText(fileName);
                    } else {
                        filenameView.setText(fileName.substring(fileName.length() - 35));
                    }
                }
                statusView.setText(percent + "%");
                progressBar.setProgress(percent);
            }
        });
    }

    @Override
    public void onStatusChanged(final int status, String key) {
        if (topBar == null || topLottie == null || destroyView == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == 0) {
                    hideTopBar();
                } else if (status == 1) {
                    showTopBar(false);
                    // These visibility calls repeat what showTopBar sets when it animates, because
                    // showTopBar does nothing when the bar is already visible.
                    destroyView.setVisibility(View.VISIBLE);
                    topLottie.setVisibility(View.GONE);
                } else if (status == 2) {
                    showTopBar(true);
                    destroyView.setVisibility(View.GONE);
                    topLottie.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Asks through ItemDeleter whether to remove the originals of the imported files, passing the
     * first selected item. Only a positive answer starts the delete, which ends with message 4001.
     */
    private void askDeleteOriginals(FileItem fileItem) {
        deleter = new ItemDeleter(this);
        deleter.ask(fileItem, new ItemDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean deleted) {
                if (deleted) {
                    deleteInBackground(4001);
                }
            }
        });
    }

    /**
     * Deletes every file in selectedImages on a new thread behind a progress dialog, then sends
     * what to messageHandler two seconds later; with 4001 that closes the dialog. An empty or null
     * selection returns before any dialog is shown.
     */
    private void deleteInBackground(final int what) {
        if (selectedImages == null || selectedImages.size() == 0) return;
        showProgress("", getString(R.string.beingDelete));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A copy of the list is passed, so later changes to selectedImages do not
                    // reach the running delete. An IndexOutOfBoundsException from the delete is
                    // caught so that the closing message is still sent.
                    VaultService.deleteFiles(MainActivity.this, new ArrayList<>(selectedImages), null);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessageDelayed(what, 2000);
                }
            }
        }).start();
    }

    @Override
    public void onImportComplete(ArrayList<FileItem> items) {
        Log.e("MainActivity_observe11", "observerUpFinishInput");
        importFinished = true;
        if (items != null && items.size() > 0) {
            selectedImages.clear();
            selectedImages.addAll(items);
        }
        // importFinished and the selection are updated even when the views are missing; only the
        // UI work below is skipped.
        if (topBar == null || filenameView == null || statusView == null || progressBar == null || destroyView == null || topLottie == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resumed) {
                    Log.e("MainActivity_Input", "在在当前Activity");
                    if (importDialog != null) {
                        Log.e("MainActivity_Input", "importimages != null");
                        importDialog.markDone();
                        importDialog.setMessage(getString(R.string.shareImported));
                        importDialog.setShowProgressBar(false);
                        importDialog.setCloseVisible(false);
                        importDialog.reset();
                        importDialog.setShowShare(false);
                        importDialog.setShowOpen(false);
                        importDialog.setShowHome(false);
                        importDialog.setShowOk(true);
                    } else {
                        Log.e("MainActivity_Input", "importimages == null new impi=ort");
                        // startImportProgress assigns importDialog, so the next line can set its
                        // message.
                        startImportProgress(false, true, "finish_native");
                        importDialog.setMessage(getString(R.string.shareImported));
                    }
                    showTopBar(true);
                    progressBar.setProgress(100);
                    statusView.setText("100%");
                    destroyView.setVisibility(View.GONE);
                    topLottie.setVisibility(View.VISIBLE);
                    // The animation plays once, because initContent turned looping off. When it
                    // ends, the bar slides away and the ImageUtils finish flag is cleared, so
                    // onResume does not replay it.
                    topLottie.setSpeed(0.4f);
                    topLottie.playAnimation();
                    topLottie.addAnimatorListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hideTopBar();
                            ImageUtils.setShowFinish(false);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    // The fragment is handed albumKeys again, as message 1000 does after a load,
                    // so it can refresh its pages after the import.
                    if (albumListFragment != null && albumListFragment.isAdded()) {
                        albumListFragment.setAlbumKeys(albumKeys);
                    }
                    //未在当前Activity
                } else {
                    Log.e("MainActivity_observe11", "不不不在当前Activity");
                    progressBar.setProgress(100);
                    showTopBar(true);
                    destroyView.setVisibility(View.GONE);
                    topLottie.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onExportComplete() {
        importFinished = false;
        if (topBar == null || filenameView == null || statusView == null || progressBar == null || destroyView == null || topLottie == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resumed) {
                    // An existing dialog is only marked done and given a message here; unlike the
                    // import path, its buttons are left as they were.
                    if (importDialog != null) {
                        importDialog.markDone();
                        importDialog.setMessage(getString(R.string.ExportSuccess));
                        showTopBar(true);
                        progressBar.setProgress(100);
                        statusView.setText("100%");
                        destroyView.setVisibility(View.GONE);
                    } else {
                        //在当前Activity
                        startImportProgress(false, true, "finish_native");
                        importDialog.setMessage(getString(R.string.ExportSuccess));
                    }
                    progressBar.setProgress(100);
                    statusView.setText("100%");
                    destroyView.setVisibility(View.GONE);
                    topLottie.setVisibility(View.VISIBLE);
                    topLottie.setSpeed(0.4f);
                    topLottie.playAnimation();
                    topLottie.addAnimatorListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hideTopBar();
                            ImageUtils.setShowFinish(false);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    if (albumListFragment != null && albumListFragment.isAdded()) {
                        albumListFragment.setAlbumKeys(albumKeys);
                    }
                    //未在当前Activity
                } else {
                    progressBar.setProgress(100);
                    showTopBar(true);
                    destroyView.setVisibility(View.GONE);
                    topLottie.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onTaskCancelled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideTopBar();
                ImageUtils.setShowFinish(false);
                showToast(getString(R.string.AlreadCancelOperation));
            }
        });
    }

    @Override
    public void onTaskFailed() {
    }

    /**
     * Steps the "evaluation" parameter on each onCreate. At 1, which is also the default, it moves
     * to 2 and calls SdkManager.showAd for users without a purchase. At 2 it moves to 3 and shows
     * the rating dialog. From 3 on nothing happens, so the first creation gets the ad call and the
     * second gets the rating prompt.
     */
    private void checkEvaluation() {
        int value = (int) ImageUtils.getParam(this, "evaluation", 1);
        if (value == 1) {
            ImageUtils.setParam(this, "evaluation", 2);
            if (!AppState.isPurchased(this)) {
                SdkManager.showAd("custom");
            }
        } else if (value == 2) {
            ImageUtils.setParam(this, "evaluation", 3);
            showPraiseDialog(false);
        }
    }

    /**
     * Rating calls SdkManager.rateApp. The dialog's praise choice is stored as "praise", which
     * onPraise later reads to go straight to the store. A cancel is recorded as "cancel" only when
     * showPraiseTip is true, and both callers here pass false.
     */
    private void showPraiseDialog(final boolean showPraiseTip) {
        new PraiseDialog(this).prepare().setPraiseListener(new PraiseDialog.PraiseListener() {
            @Override
            public void onPraise() {
                SdkManager.rateApp();
            }

            @Override
            public void onPraiseChanged(boolean isPraise) {
                ImageUtils.setParam(MainActivity.this, "praise", isPraise);
            }

            @Override
            public void onCancel() {
                if (showPraiseTip) {
                    ImageUtils.setParam(MainActivity.this, "cancel", true);
                }
            }

            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Reports whether the launcher already has an item with the title addQuickShortcut gives its
     * shortcut. It finds the launcher settings provider by its permission, builds a URI to its
     * favorites table and counts matching rows; a null cursor counts as absent. Because it runs a
     * provider query, QuickShortcutTask calls it from its own thread.
     */
    public boolean hasLauncherShortcut(Context context) {
        launcherUri = findProviderAuthority(this, "com.android.launcher.permission.READ_SETTINGS");
        launcherUri = "content://" + launcherUri + "/favorites?notify=true";
        Uri favoritesUri = Uri.parse(launcherUri);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(favoritesUri, null, "title=?", new String[]{"Camera+"}, null);
        boolean found = cursor != null && (cursor.getCount() > 0);
        if (cursor != null) cursor.close();
        return found;
    }

    /**
     * Scans installed packages for a content provider guarded by the given permission, and returns
     * the authority of the first provider whose read or write permission equals it. A null
     * permission, no match, or a SecurityException while listing packages gives null.
     */
    public String findProviderAuthority(Context context, String permission) {
        if (permission == null) {
            return null;
        }
        try {
            // Without GET_PROVIDERS, PackageInfo.providers is left null and nothing would match.
            List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packInfos != null) {
                for (PackageInfo info : packInfos) {
                    ProviderInfo[] providers = info.providers;
                    if (providers != null) {
                        for (ProviderInfo provider : providers) {
                            if (permission.equals(provider.readPermission)) {
                                return provider.authority;
                            }
                            if (permission.equals(provider.writePermission)) {
                                return provider.authority;
                            }
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the launcher, through the INSTALL_SHORTCUT broadcast, for a home-screen shortcut that
     * opens CameraActivity with "from" set to "outSide". The "duplicate" extra set to false asks
     * the launcher not to add a second copy with the same name.
     */
    private void addQuickShortcut() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra("duplicate", false);
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.mipmap.quick_camera);
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("from", "outSide");
        shortcut.putExtra("android.intent.extra.shortcut.NAME", "Camera+");
        shortcut.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", icon);
        shortcut.putExtra("android.intent.extra.shortcut.INTENT", intent);
        sendBroadcast(shortcut);
    }

    /**
     * Offers to add the shortcut again. The custom view is set on the window after show(), which
     * keeps the AlertDialog's own layout, installed when the dialog is first shown, from replacing
     * it.
     */
    private void showQuickKeyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.doyouaddquickkey, null);
        final TextView noTxt = view.findViewById(R.id.quickkey_no);
        final TextView yesTxt = view.findViewById(R.id.quickkey_yes);
        final Dialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setGravity(Gravity.CENTER);
        noTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        yesTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addQuickShortcut();
                dialog.dismiss();
            }
        });
    }

    /**
     * Order matters here. initContent must run before setupSideMenu, which uses drawerLayout and
     * navigationView, and setupSideMenu must run before refreshPremiumUi, which hides the side
     * menu's tag icons. checkRecovery starts either the recovery import or the posted album load.
     * The shortcut check runs on a new thread because it may query a content provider.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_content);
        // Each registration here is undone in onDestroy.
        App.getInstance().registerActivity(this);
        OperationNotifier.getInstance().addListener(this);
        MediaSelectionCache.getInstance().addListener(this);
        initContent();
        setStatusBarTransparent();
        SdkManager.init(this, new SdkManager.SdkConfig().setPaymentListener(analyticsListener));
        SdkManager.trackEvent("主界面", "页面展示", "", 1);
        checkEvaluation();
        checkRecovery();
        setupSideMenu();
        refreshPremiumUi();
        new Thread(new QuickShortcutTask()).start();
        registerUpdateListener();
    }

    /**
     * The translucent status flag exists from KitKat on; older versions keep the default status
     * bar.
     */
    private void setStatusBarTransparent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Opened from the underlined subtitle in the side menu.
     */
    private void showGoogleGuide() {
        Dialog dialog = new GoogleGuideDialog(this);
        dialog.setContentView(R.layout.layout_google_guide);
        dialog.show();
    }

    /**
     * Without a purchase, it calls SdkManager.loadAdById. With a purchase, it writes the purchased
     * state again, sets the static premium flag and hides the side menu's tag icons. It is also
     * called after a redemption code succeeds.
     */
    private void refreshPremiumUi() {
        if (!AppState.isPurchased(this)) {
            SdkManager.loadAdById(2);
        } else {
            AppState.setPurchased(this, true);
            AppState.premium = true;
            hideQuickIcons();
            if (tipLayout != null) {
                tipLayout.removeAllViews();
            }
        }
    }

    /**
     * Fills the navigation drawer with the side layout and wires it up. The account header is
     * restored from the "accountEmail" and "accountPhotoUrl" parameters stored by an earlier
     * sign-in. Tapping the head starts Google sign-in, and the gdpr row calls
     * SdkManager.resetGdpr.
     */
    private void setupSideMenu() {
        // The toggle has no toolbar and only listens to drawer events; the side icon's click in
        // initContent opens and closes the drawer.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.empty, R.string.empty);
        drawerLayout.setDrawerListener(drawerToggle);
        View childView = LayoutInflater.from(this).inflate(R.layout.layout_side, null);

        // findViewWithTag compares with equals, so these match views whose tag is the Integer
        // value of that id.
        tagOneView = childView.findViewWithTag(R.id.tag_one);
        tagTwoView = childView.findViewWithTag(R.id.tag_two);
        muteSwitch = childView.findViewById(R.id.setting_mute);
        deleteSwitch = childView.findViewById(R.id.setting_delete);
        photoTagView = childView.findViewById(R.id.photoTag);

        TextView googleTipTxt = childView.findViewById(R.id.subTitle);
        headView = childView.findViewById(R.id.head);
        gdprLayout = childView.findViewById(R.id.gdpr);
        accountView = childView.findViewById(R.id.account);
        googleTipTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //下滑线
        navigationView.addView(childView);

        googleTipTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGoogleGuide();
            }
        });
        String accountEmail = (String) ImageUtils.getParam(this, "accountEmail", null);
        String accountPhotoUrl = (String) ImageUtils.getParam(this, "accountPhotoUrl", null);
        if (!TextUtils.isEmpty(accountEmail)) {
            if (accountView != null && accountEmail != null) {
                accountView.setText(accountEmail);
            }
            if (headView != null && accountPhotoUrl != null) {
                // Picasso shows the default head image until the stored photo URL loads.
                Picasso.with(this).load(accountPhotoUrl).placeholder(R.mipmap.head_default).into(headView);
            }
        }
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleLoginManager.getInstance().signIn(MainActivity.this);
            }
        });
        gdprLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SdkManager.resetGdpr();
            }
        });
    }

    /**
     * Tries a mailto intent first. If starting it throws, for example when no app handles it, the
     * method falls back to a send chooser with the same recipient and an empty subject and body.
     */
    public void onContactUs(View view) {
        try {
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:support@mail.example"));
            startActivity(data);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, ""));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * An empty code is rejected before RedeemCodeHelper runs, and without tracking. A valid code
     * sets the premium flag and refreshes the premium UI; an invalid one shows the same error
     * toast.
     */
    public void onExchange(View view) {
        SdkManager.trackEvent("主界面", "兑换码", "弹窗展示", 1);
        RedemptionDialog dialog = new RedemptionDialog(this, new RedemptionDialog.RedemptionListener() {
            @Override
            public void onExchange(String code) {
                if (TextUtils.isEmpty(code)) {
                    showToast(getString(R.string.errorRedemptionCode));
                    return;
                }
                boolean success = RedeemCodeHelper.redeem(MainActivity.this, code);
                if (success) {
                    SdkManager.trackEvent("主界面", "兑换码", "兑换成功", 1);
                    AppState.premium = true;
                    refreshPremiumUi();
                } else {
                    SdkManager.trackEvent("主界面", "兑换码", "兑换失败", 1);
                    showToast(getString(R.string.errorRedemptionCode));
                }
            }
        });
        // The layout is set after show(), as with the other dialogs here.
        dialog.show();
        dialog.setContentView(R.layout.layout_redemption_dialog);
    }

    public void onPremium(View view) {
        startActivity(new Intent(this, AdvancedActivity.class));
    }

    public void onGoogleDrive(View view) {
        startActivity(new Intent(this, GoogleDriveDataListActivity.class));
    }

    public void onTransfer(View view) {
        startActivity(new Intent(this, HttpServerActivity.class));
    }

    /**
     * Clearing showTags before the screen opens makes the next onResume hide the picture and photo
     * tag icons.
     */
    public void onInvaders(View view) {
        AppState.showTags = false;
        startActivity(new Intent(this, InvaderActivity.class));
    }

    public void onSimpler(View view) {
        SdkManager.trackEvent("主界面", "侧边栏-相似图片", "", 1);
        startActivity(new Intent(this, SimilarActivity.class));
    }

    public void onSetting(View view) {
        SdkManager.trackEvent("主界面", "侧边栏-重置密码", "", 1);
        openResetPassword();
    }

    /**
     * Users who have not confirmed a rating get the rating dialog; those who have go straight to
     * the store page.
     */
    public void onPraise(View view) {
        SdkManager.trackEvent("主界面", "侧边栏-好评", "", 1);
        boolean hasPraised = (boolean) ImageUtils.getParam(this, "praise", false);
        if (!hasPraised) {
            showPraiseDialog(false);
        } else {
            ImageUtils.openStore(this, getPackageName());
        }
    }

    public void onShare(View view) {
        SdkManager.trackEvent("主界面", "侧边栏-分享", "", 1);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareTip) + ImageUtils.getMarketUrl(getPackageName()));
        share.setType("*/*");
        startActivity(Intent.createChooser(share, "share"));
    }

    /**
     * Flips the mute setting, stores it and swaps the switch icon; the open icon means videos are
     * muted.
     */
    public void onMute(View view) {
        SdkManager.trackEvent("设置界面", "视频是否静音", "点击", 1);
        if (muteVideo) {
            ImageUtils.setParam(this, "video_mute", false);
            muteSwitch.setImageResource(R.mipmap.switch_close);
            muteVideo = false;
        } else {
            ImageUtils.setParam(this, "video_mute", true);
            muteSwitch.setImageResource(R.mipmap.switch_open);
            muteVideo = true;
        }
    }

    /**
     * Flips whether originals are deleted after an import. The stored "delete_origin" value is
     * what the import dialog's close action reads.
     */
    public void onDelete(View view) {
        SdkManager.trackEvent("设置界面", "导入时删除原图", "点击", 1);
        if (deleteOrigin) {
            ImageUtils.setParam(this, "delete_origin", false);
            deleteSwitch.setImageResource(R.mipmap.switch_close);
            deleteOrigin = false;
        } else {
            ImageUtils.setParam(this, "delete_origin", true);
            deleteSwitch.setImageResource(R.mipmap.switch_open);
            deleteOrigin = true;
        }
    }

    /**
     * Opens Calculator with the "reset" extra set; the side menu's reset password entry uses it.
     */
    public void openResetPassword() {
        Intent intent = new Intent(this, Calculator.class);
        intent.putExtra("reset", true);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkManager.onResume(this);
        // needsRefresh is cleared before showFullAdIfEnabled runs, so the check happens once each
        // time the flag is set.
        if (AppState.needsRefresh) {
            AppState.needsRefresh = false;
            showFullAdIfEnabled();
        }
        if (AppState.showTags) {
            setViewVisible(pictureTagView, true);
            setViewVisible(photoTagView, true);
        } else {
            setViewVisible(pictureTagView, false);
            setViewVisible(photoTagView, false);
        }
        try {
            // Errors from refreshing the floating buttons are logged and ignored, so the rest of
            // onResume still runs.
            if (operateView != null) {
                operateView.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        resumed = true;
        restoreMuteState();
        restoreDeleteState();
        // When the ImageUtils finish flag is set and no cancel is recorded, the bar is shown at
        // 100% and replays the finish animation; its end clears the flag again.
        if (!ImageUtils.isCancelled() && ImageUtils.isShowFinish()) {
            if (topBar != null || destroyView != null || topLottie != null || progressBar != null) {
                showTopBar(true);
                statusView.setText("100%");
                progressBar.setProgress(100);
                destroyView.setVisibility(View.GONE);
                topLottie.setVisibility(View.VISIBLE);
                topLottie.playAnimation();
                topLottie.setSpeed(0.4f);
                topLottie.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideTopBar();
                        ImageUtils.setShowFinish(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
    }

    /**
     * Defaults to muted when nothing is stored.
     */
    private void restoreMuteState() {
        boolean value = (boolean) ImageUtils.getParam(this, "video_mute", true);
        if (value) {
            muteVideo = true;
            muteSwitch.setImageResource(R.mipmap.switch_open);
        } else {
            muteVideo = false;
            muteSwitch.setImageResource(R.mipmap.switch_close);
        }
    }

    /**
     * Defaults to deleting originals when nothing is stored, the same default the import dialog's
     * close action uses.
     */
    private void restoreDeleteState() {
        boolean value = (boolean) ImageUtils.getParam(this, "delete_origin", true);
        if (value) {
            deleteOrigin = true;
            deleteSwitch.setImageResource(R.mipmap.switch_open);
        } else {
            deleteOrigin = false;
            deleteSwitch.setImageResource(R.mipmap.switch_close);
        }
    }

    /**
     * Null views are ignored; hiding uses GONE, so the icon takes no space.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            if (visible) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        App.getInstance().unregisterActivity(this);
        MediaSelectionCache.getInstance().removeListener(this);
        OperationNotifier.getInstance().removeListener(this);
        OperationManager.getInstance().removeListener(this);
        if (loadingLottie != null && loadingLottie.isAnimating()) {
            loadingLottie.cancelAnimation();
        }
        messageHandler.removeCallbacks(ensureDirTask);
        super.onDestroy();
        resumed = false;
    }

    /**
     * Runs a one-time import of loose files left in the .safeBox folder on external storage. The
     * "recovery" flag moves to 2 before the scan, so the scan happens at most once even when it
     * finds nothing. Only plain files other than index.html are collected. With none, or with the
     * folder or storage path missing, it falls back to scheduleRefresh.
     */
    private void checkRecovery() {
        int recovery = (int) ImageUtils.getParam(this, "recovery", 1);
        if (recovery != 1) {
            scheduleRefresh();
            return;
        }
        ImageUtils.setParam(this, "recovery", 2);
        final ArrayList<String> paths = new ArrayList<>();
        String userDirectory = ImageUtils.getSdCardPath();
        if (TextUtils.isEmpty(userDirectory)) {
            scheduleRefresh();
            return;
        }
        String safePath = userDirectory + "picture/.safeBox/";
        File safeFile = new File(safePath);
        if (!safeFile.exists()) {
            scheduleRefresh();
            return;
        }
        File[] files = safeFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    if (!TextUtils.equals(file.getName(), "index.html")) {
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
        } else {
            scheduleRefresh();
            return;
        }
        if (paths.size() > 0) {
            importRecoveredFiles(paths);
        } else {
            scheduleRefresh();
        }
    }

    /**
     * Removing first keeps at most one ensureDirTask waiting in the queue.
     */
    private void scheduleRefresh() {
        messageHandler.removeCallbacks(ensureDirTask);
        messageHandler.post(ensureDirTask);
    }

    /**
     * Shows a counting dialog and posts VaultService.importHistory to the main thread's queue.
     * Each finished file reports its index, so index 4 of 10 paths shows 5/10. When the count
     * reaches the path count, the dialog closes, the albums load and a done toast appears. This
     * path loads albums itself, because checkRecovery skips scheduleRefresh when files are found.
     */
    private void importRecoveredFiles(final ArrayList<String> paths) {
        progressDialog3 = new ProgressDialog3(this);
        progressDialog3.show();
        progressDialog3.setContentView(R.layout.progress_dialog);
        progressDialog3.setMax(paths.size());
        progressDialog3.setProgress(0);
        progressDialog3.setText("0/" + paths.size());
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                VaultService.importHistory(getApplicationContext(), paths, new VaultService.IndexCallback() {
                    @Override
                    public void onItemDone(int index) {
                        processedCount = index + 1;
                        if (progressDialog3 != null) {
                            if (processedCount >= paths.size()) {
                                progressDialog3.dismiss();
                                loadAlbumsAsync();
                                Toaster.showImportDone(MainActivity.this, null);
                            } else {
                                progressDialog3.setProgress(processedCount);
                                progressDialog3.setText(processedCount + "/" + paths.size());
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void initContent() {
        topBar = findView(R.id.main_top_lin);
        filenameView = findView(R.id.main_top_filename);
        statusView = findView(R.id.main_top_statue);
        progressBar = findView(R.id.main_top_pro);
        destroyView = findView(R.id.main_top_destory);
        //关闭进度条
        destroyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stop control clears the processing and paused flags in ImageUtils and slides
                // the bar away.
                ImageUtils.setProcessing(false);
                if (topBar != null) {
                    hideTopBar();
                }
                ImageUtils.setPaused(false);
            }
        });
        topLottie = findView(R.id.main_top_lottie);//lottie动画
        // Looping is off, so each finish plays once and its end listener can hide the bar.
        topLottie.loop(false);
        topLottie.setSpeed(0.4f);
        topLottie.setImageAssetsFolder("images/animation-w80-h80");//图片路径
        topLottie.setAnimation("animation-w80-h80.json");//动画名字
        pictureTagView = findView(R.id.PictureTag);
        //侧边栏
        drawerLayout = findView(R.id.drawerLayout);
        navigationView = findView(R.id.navigationViewContainer);
        sideIconView = findView(R.id.mSideIcon);
        floatBtnContainer = findView(R.id.floatBtnContainer);
        guideCardContainer = findView(R.id.guideCardContainer);
        GuideCardHelper.show(this, guideCardContainer);
        sideIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
        albumListFragment = new AlbumListFragment();
        // The fragment is added once for each onCreate; the handlers check isAdded before handing
        // it keys.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frameLayout, albumListFragment)
                .commit();
        loadingLayout = findView(R.id.layoutLoading);
        loadingLottie = findView(R.id.lottieLoading);
        loadingLottie.loop(true);
        loadingLottie.setImageAssetsFolder("images/loading");
        loadingLottie.setAnimation("loading.json");
        loadingLottie.playAnimation();
        //悬浮按钮
        operateView = (OperateView) LayoutInflater.from(this).inflate(R.layout.layout_operate, null);
        // The floating buttons show the add-album button here, and their clicks come back through
        // the OperateListener methods below.
        operateView.setIsShouldShowAddAlbum(true);
        operateView.setOnButtonClickEventListener(this);
        floatBtnContainer.addView(operateView);
    }


    /**
     * Runs on the main thread from ensureDirTask. Without an external storage path it only shows a
     * toast, and no album load starts. Otherwise it creates the .safeBox folder if needed and
     * starts loadAlbumsAsync.
     */
    private void ensureSafeBoxDir() {
        try {
            String userDirectory = ImageUtils.getSdCardPath();
            if (TextUtils.isEmpty(userDirectory)) {
                showToast(getString(R.string.noSDCard));
                return;
            }
            String safePath = userDirectory + "picture/.safeBox/";
            File safeDir = new File(safePath);
            if (!safeDir.exists()) {
                safeDir.mkdirs();
            }
            loadAlbumsAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the album list on a new thread. Rows of table_vault, which is created if absent,
     * are grouped by albumKey, and each group is saved to AlbumStorage under its key. Stored keys
     * keep their order, and unseen keys are appended in the order first met. Then "main" and
     * "recycleBin" are ensured, and on the first load also "video" and "important". The keys are
     * saved before message 1000 is sent.
     */
    private void loadAlbumsAsync() {
        if (loading) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                loading = true;
                DatabaseHelper dbHelper = App.getDbHelper(MainActivity.this);
                SQLiteDatabase db = App.getDatabase(MainActivity.this);
                // Without a database the load ends early: loading is cleared and the loading
                // animation stopped on the UI thread, and no message is sent.
                if (dbHelper == null || db == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            if (loadingLottie != null && loadingLottie.isAnimating()) {
                                loadingLottie.cancelAnimation();
                            }
                        }
                    });
                    return;
                }
                if (!dbHelper.tableExists(db, "table_vault")) {
                    dbHelper.createTable(db, "table_vault");
                }
                ArrayList<MediaItem> list = dbHelper.queryAll(db, "table_vault");
                Map<String, ArrayList<MediaItem>> albumMap = new HashMap<>();
                AlbumStorage storage = AlbumStorage.getInstance(MainActivity.this);
                albumKeys = (ArrayList<String>) storage.load("keys");
                if (albumKeys == null) albumKeys = new ArrayList<>();
                for (MediaItem item : list) {
                    if (albumMap.containsKey(item.albumKey)) {
                        ArrayList<MediaItem> existing = albumMap.get(item.albumKey);
                        existing.add(item);
                        // The group is saved again after each added item, so once the loop
                        // finishes, storage holds the whole group.
                        storage.save(item.albumKey, existing);
                    } else {
                        ArrayList<MediaItem> newList = new ArrayList<>();
                        newList.add(item);
                        albumMap.put(item.albumKey, newList);
                        storage.save(item.albumKey, newList);
                        if (!albumKeys.contains(item.albumKey)) {
                            albumKeys.add(item.albumKey);
                        }
                    }
                }
                if (!albumKeys.contains("main")) albumKeys.add("main");
                // "bill" moves from 1 to 2 on the first load, so these two keys are only added
                // that time. Example: no stored keys and rows in "main" and "Trip" give [main,
                // Trip, video, important, recycleBin].
                int billValue = (int) ImageUtils.getParam(MainActivity.this, "bill", 1);
                if (billValue == 1) {
                    ImageUtils.setParam(MainActivity.this, "bill", 2);
                    if (!albumKeys.contains("video")) albumKeys.add("video");
                    if (!albumKeys.contains("important")) albumKeys.add("important");
                }
                // recycleBin is appended only when missing, so on a first load it ends up last,
                // the position onAddAlbumClick inserts in front of.
                if (!albumKeys.contains("recycleBin")) albumKeys.add("recycleBin");
                AlbumStorage.getInstance(MainActivity.this).save("keys", albumKeys);
                if (messageHandler != null) {
                    // The loading overlay stays up for one more second before message 1000 hides
                    // it and passes the keys on.
                    messageHandler.sendEmptyMessageDelayed(1000, 1000);
                }
            }
        }).start();
    }

    @Override
    public void onAlbumChanged(final String albumKey) {
        if (TextUtils.isEmpty(albumKey)) return;
        if (albumKeys.contains(albumKey)) {
            // The index is taken before posting, against albumKeys as it is when the callback
            // arrives.
            final int index = albumKeys.indexOf(albumKey);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (albumListFragment != null && index >= 0) {
                        albumListFragment.showPage(index);
                    }
                }
            });
        }
    }

    @Override
    public void onAlbumRefreshed(final String albumKey) {
        Log.e("MianActivity_outputC", "导出每次刷新");
        Log.e("MianActivity_outputC", "pagerKey:" + albumKey);
        if (TextUtils.isEmpty(albumKey)) return;
        if (albumKeys.contains(albumKey)) {
            final int index = albumKeys.indexOf(albumKey);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (albumListFragment != null && index >= 0) {
                        albumListFragment.showPage(index);
                    }
                }
            });
        }
    }

    @Override
    public void scrollToRecycleBin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (albumListFragment != null) {
                    int index = albumKeys.indexOf("recycleBin");
                    if (index <= -1) {
                        return;
                    }
                    albumListFragment.showPage(index);
                }
            }
        });
    }

    /**
     * INVISIBLE keeps the icons' space in the side menu layout.
     */
    private void hideQuickIcons() {
        if (tagOneView != null) {
            tagOneView.setVisibility(View.INVISIBLE);
        }
        if (tagTwoView != null) {
            tagTwoView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAddAlbumClick() {
        Dialog d = new CreateAlbumDialog(this, new CreateAlbumDialog.AlbumCreateListener() {
            @Override
            public void onAlbumNamed(String key) {
                if (TextUtils.isEmpty(key)) return;
                if (albumKeys == null) {
                    albumKeys = new ArrayList<>();
                }
                if (albumKeys.contains(key)) {
                    showToast(getString(R.string.alumExist));
                    return;
                }
                // new albums go in front of the last page (the recycle bin)
                int index = albumKeys.size() - 1;
                // With an empty list the index would be -1; it becomes 0, so the first album goes
                // at the start.
                if (index < 0) {
                    index = 0;
                }
                albumKeys.add(index, key);
                AlbumStorage.getInstance(MainActivity.this).save("keys", albumKeys);
                if (albumListFragment != null) {
                    albumListFragment.addPage(index);
                }
            }
        });
        d.setContentView(R.layout.layout_create_album);
        d.show();
    }

    @Override
    public void onGalleryClick() {
        Intent intent = new Intent(this, MediaListActivity.class);
        intent.putExtra("key", "main");
        startActivityForResult(intent, 1001);
    }

    @Override
    public void onCameraClick() {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("key", "main");
        startActivity(intent);
    }

    @Override
    protected void onDriveConnected(Bundle bundle) {
        super.onDriveConnected(bundle);
        DriveHelper.openFilePicker(this, driveClient);
        dismissProgress();
    }

    @Override
    protected void onDriveConnectionSuspended(int cause) {
        super.onDriveConnectionSuspended(cause);
        dismissProgress();
    }

    @Override
    protected void onDriveConnectionFailed(ConnectionResult result) {
        super.onDriveConnectionFailed(result);
        if (result.hasResolution()) {
            try {
                // Play services resolves the failure with request code 0. The progress stays up
                // until onDriveConnected or onDriveConnectionSuspended closes it.
                result.startResolutionForResult(this, 0);
            } catch (IntentSender.SendIntentException e) {
                dismissProgress();
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            dismissProgress();
        }
    }

    /**
     * The Drive client was connected only for the one download; it is released afterwards.
     */
    private void afterDriveTask() {
        disconnectDrive();
    }

    /**
     * For users without a purchase, it calls SdkManager.showAd only when the remote config's
     * "main_full" value is 1.
     */
    private void showFullAdIfEnabled() {
        if (AppState.isPurchased(this)) {
            return;
        }
        if (ConfigHelper.getInt(SdkManager.getRemoteData(), "main_full") == 1) {
            SdkManager.showAd("custom");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // On a Google sign-in result, the email and photo URL are stored for the drawer header on
        // later launches.
        if (requestCode == GoogleLoginManager.RC_SIGN_IN) {
            GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            GoogleLoginManager.getInstance().handleSignInResult(signInResult, new GoogleLoginManager.LoginCallback() {
                @Override
                public void onSuccess(String email, Uri photoUri) {
                    showToast(getString(R.string.loginSuccess));
                    if (accountView != null && email != null) {
                        ImageUtils.setParam(MainActivity.this, "accountEmail", email);
                        accountView.setText(email);
                    }
                    if (headView != null && photoUri != null) {
                        ImageUtils.setParam(MainActivity.this, "accountPhotoUrl", photoUri.toString());
                        Picasso.with(MainActivity.this).load(photoUri).placeholder(R.mipmap.head_default).into(headView);
                    }
                    GoogleLoginManager.getInstance().afterSignIn(MainActivity.this);
                }

                @Override
                public void onFailed() {
                    showToast(getString(R.string.loginFailed));
                }
            });
        } else if (requestCode == 1500 && data != null) {
            // Each Drive outcome closes the progress, disconnects the Drive client and shows a
            // toast; success also calls MediaSelectionCache.markAdded for the main album. A throw
            // before the download starts, such as from a bad extra, only closes the progress and
            // shows the failure toast.
            try {
                showProgress("", getString(R.string.downloading));
                DriveId driveId = (DriveId) data.getParcelableExtra("response_drive_id");
                DriveHelper.fetchAndDownload(this, driveClient, driveId, "main", new DriveHelper.DownloadListener() {
                    @Override
                    public void onSuccess() {
                        MediaSelectionCache.getInstance().markAdded("main");
                        dismissProgress();
                        afterDriveTask();
                        Toaster.show(MainActivity.this, getString(R.string.loadSuccess));
                    }

                    @Override
                    public void onFailure() {
                        dismissProgress();
                        afterDriveTask();
                        Toaster.show(MainActivity.this, getString(R.string.loadFailed));
                    }

                    @Override
                    public void onSkipped() {
                        dismissProgress();
                        afterDriveTask();
                        Toaster.show(MainActivity.this, getString(R.string.loadExist));
                    }
                });
            } catch (Exception e) {
                dismissProgress();
                Toaster.show(this, getString(R.string.loadFailed));
                e.printStackTrace();
            }
        }
        if (requestCode == 1001 && resultCode == 3003) {
            if (!AppState.isPurchased(this)) {
                SdkManager.showAd("custom");
            }
            // The picker's extras give the target album key, that album's list and the selected
            // files. totalCount becomes the selection size, which is importTask's 100% mark.
            pagerKey = (String) data.getExtras().get("imPagerKey");
            imageList = (ArrayList<FileItem>) data.getExtras().get("imList");
            selectedImages = (ArrayList<FileItem>) data.getExtras().get("imSelectList");
            totalCount = selectedImages.size();
            startImportProgress(true, true, "finish_native");
            // The dialog is created before the worker starts, so progress callbacks find
            // importDialog set.
            workerThread = new Thread(importTask);
            workerThread.start();
        }
    }

    /**
     * Creates a new dialog and stores it in importDialog. The flags choose whether it shows
     * progress and a result, and adKey is passed on. Action 1 sends the work to the background:
     * the dialog closes and zero progress and status 1 go to OperationManager. Action 2 cancels:
     * the processing and paused flags are cleared and status 0 is reported. Action 3 closes the
     * result, reports status 0 and calls showAd; after an import it also offers to delete
     * originals.
     */
    private void startImportProgress(boolean showProgress, boolean showResult, String adKey) {
        importDialog = new ProgressDialog2(this, getWindowManager());
        importDialog.setup(showProgress, showResult, adKey, new ProgressDialog2.ProgressListener() {
            @Override
            public void onButtonClick(int action) {
                if (action == 1) {
                    importDialog.dismiss();
                    OperationManager.getInstance().updateProgress(totalCount, 0.0, "");
                    OperationManager.getInstance().setStatus(1, pagerKey);
                } else if (action == 2) {
                    importDialog.dismiss();
                    ImageUtils.setProcessing(false);
                    showToast(getString(R.string.AlreadCancelOperation));
                    OperationManager.getInstance().setStatus(0, "main");
                    ImageUtils.setPaused(false);
                } else if (action == 3) {
                    importDialog.dismiss();
                    OperationManager.getInstance().setStatus(0, "main");
                    if (importFinished) {
                        SdkManager.showAd("custom");
                        // The stored default here is true, matching restoreDeleteState; only the
                        // first selected item is passed to the prompt.
                        if ((boolean) ImageUtils.getParam(MainActivity.this, "delete_origin", true)
                                && selectedImages != null && selectedImages.size() > 0) {
                            askDeleteOriginals(selectedImages.get(0));
                        }
                    } else {
                        SdkManager.showAd("custom");
                    }
                }
            }
        });
        importDialog.setProgressText("0%");
        importDialog.setShowProgressBar(true);
    }

    /**
     * Slides the bar up by its own height over 300 ms and sets it GONE at the end. A bar that is
     * already GONE is left alone, so repeated calls do not restart the slide. Example: a 120-pixel
     * bar moves from 0 to -120.
     */
    private void hideTopBar() {
        if (topBar != null && topBar.getVisibility() != View.GONE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(topBar, "translationY", 0.0f, -topBar.getHeight());
            AnimatorSet set = new AnimatorSet();
            set.play(animator);
            set.setDuration(300);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (topBar != null) {
                        topBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            set.start();
        }
    }

    /**
     * Slides the bar down from above its top edge into place over 300 ms. It makes the bar visible
     * when the slide starts and shows either the finish animation or the stop control. A bar that
     * is already visible is not touched, so its contents keep their state; callers set them
     * directly where needed.
     */
    private void showTopBar(final boolean showLottie) {
        if (topBar != null && topBar.getVisibility() != View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(topBar, "translationY", -topBar.getHeight(), 0.0f);
            AnimatorSet set = new AnimatorSet();
            set.play(animator);
            set.setDuration(300);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (topBar != null) {
                        topBar.setVisibility(View.VISIBLE);
                    }
                    if (destroyView != null && topLottie != null) {
                        if (showLottie) {
                            destroyView.setVisibility(View.GONE);
                            topLottie.setVisibility(View.VISIBLE);
                        } else {
                            destroyView.setVisibility(View.VISIBLE);
                            topLottie.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            set.start();
        }
    }

    /**
     * Runs on its own thread for each onCreate and walks a launch sequence. The first run adds the
     * shortcut and sets "firstopenapp". The next run moves "firstqueryquick" from 0 to 1. After
     * that, while the counter is 1 and the launcher shows no item with the shortcut's title, it
     * moves to 2 and asks whether to add the shortcut again. If the item is still present, the
     * counter stays 1 and the check repeats on the next launch.
     */
    public class QuickShortcutTask implements Runnable {
        @Override
        public void run() {
            if (!(boolean) ImageUtils.getParam(MainActivity.this, "firstopenapp", false)) {
                addQuickShortcut();
                ImageUtils.setParam(MainActivity.this, "firstopenapp", true);
            } else if ((int) ImageUtils.getParam(MainActivity.this, "firstqueryquick", 0) == 0) {
                ImageUtils.setParam(MainActivity.this, "firstqueryquick", 1);
            } else if ((int) ImageUtils.getParam(MainActivity.this, "firstqueryquick", 0) == 1
                    && !hasLauncherShortcut(MainActivity.this)) {
                ImageUtils.setParam(MainActivity.this, "firstqueryquick", 2);
                // The dialog has to be built on the UI thread, so it is posted from this worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showQuickKeyDialog();
                    }
                });
            }
        }
    }
}
