/*
 * Shows which local albums still need copying to Google Drive and uploads them on request. After
 * the Drive client connects, onDriveConnected finds or creates a root folder named after the app,
 * lists its subfolders, then lists each subfolder's files one at a time through chained callbacks.
 * buildUploadList matches local item paths against remote file descriptions and hands the missing
 * items per album to the DriveAdapter. An upload tap starts an UploadTask that resolves or creates
 * the album's folder and uploads its items in sequence. Access requires a purchase or a seven-day
 * trial.
 */
package com.elravan.gallerylock.googleDrive;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.gallerylock.AdvancedActivity;
import com.elravan.gallerylock.App;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.adapter.DriveAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.dialog.TipDialog;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.googleDrive.api.DriveOperations;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentLinearLayoutManager;
import com.elravan.gallerylock.view.CircleProgress;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GoogleDriveDataListActivity extends BaseActivity implements DriveAdapter.DriveUploadListener {
    private RecyclerView recyclerView;
    private DriveAdapter adapter = null;
    private Toolbar toolbar;
    private LinearLayout tryTipLayout;//试用提示
    private TextView tryTipText;
    private LinearLayout loginAccountLayout;
    private TextView googleAccountText;
    private TextView loginTipText;
    /**
     * Set by updateTryTip and read by onUploadClick; true when purchased or inside the trial
     * window.
     */
    private boolean trialActive = false;
    /**
     * Replaced in onDriveConnected with the id of the app folder found or created there;
     * loadRemoteFiles and UploadTask use whatever value it holds.
     */
    DriveId appFolderId = DriveId.decodeFromString("DriveId:CAESABiyASCs8o7YjFYoAQ==");
    /**
     * Position in the key array of remoteFolders while loadNextFolder walks it.
     */
    private int folderIndex = 0;
    /**
     * Subfolders of the app folder keyed by title, which is the album key; null until the first
     * listing finishes.
     */
    private Map<String, Metadata> remoteFolders = null;
    /**
     * Album key to the local items not found on Drive; this map is given to the adapter for
     * display.
     */
    private Map<String, ArrayList<MediaItem>> pendingUploads = new HashMap<>();
    /**
     * Album key to the remote files listed in that album's folder.
     */
    private Map<String, ArrayList<Metadata>> remoteFilesByKey = new HashMap<>();
    /**
     * Album keys shown in the list, taken from pendingUploads.
     */
    private ArrayList<String> keys = new ArrayList<>();
    /**
     * Albums whose UploadTask has started in this connection; further taps on them are ignored
     * until onDriveConnected clears it.
     */
    private ArrayList<String> startedKeys = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_drive_data_list_actvity);
        App.getInstance().registerActivity(this);
        initContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTryTip();

        try {
            // findItem returns null if the menu is not inflated yet; the catch absorbs the
            // resulting exception instead of failing the resume.
            if (AppState.isPurchased(this)) {
                toolbar.getMenu().findItem(R.id.pay).setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        App.getInstance().unregisterActivity(this);
        dismissProgress();
        disconnectDrive();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.drive, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.refresh) {
            if (adapter != null)
                adapter.filterNonEmptyAlbums();
        }
        else if (id == R.id.exit) {
            // The exit item re-runs the access check, which goes back to account picking when
            // access is allowed.
            checkAccessOrPrompt();
        } else if (id == R.id.pay) {
            onTip(null);
        } else if (id == R.id.allUpload) {
            if (adapter != null) {
                adapter.exitSelectMode();
                adapter.enterSelectMode();
            }
        }else if (id == R.id.googleDrive) {
            // Opens the Google Drive app by its package name.
            ImageUtils.openApp(this, "com.google.android.apps.docs");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initContent() {

        toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);

        tryTipLayout = findView(R.id.layoutTryTip);
        tryTipText = findView(R.id.tryTipText);

        loginAccountLayout = findView(R.id.layoutLoginAccount);
        googleAccountText = findView(R.id.googleAccount);

        loginTipText = findView(R.id.googleAccountLoginTip);

        recyclerView = findView(R.id.mRecycleView);
        WrapContentLinearLayoutManager manager = new WrapContentLinearLayoutManager(GoogleDriveDataListActivity.this);
        recyclerView.setLayoutManager(manager);
        adapter = new DriveAdapter(this);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        loginTipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAccessOrPrompt();
            }
        });

        checkAccessOrPrompt();
    }

    /**
     * Access needs a purchase or a trial value of 0 to 7 days; otherwise a TipDialog is shown
     * whose confirm button opens the purchase screen.
     */
    private void checkAccessOrPrompt() {
        //检查试用
        if (AppState.isPurchased(this) || isValidTrialDays(getRemainingTrialDays(GoogleDriveDataListActivity.this))) {
            pickAccount();
        } else {
            new TipDialog(GoogleDriveDataListActivity.this).show().setOnConfirmListener(new TipDialog.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    GoogleDriveDataListActivity.this.onTip(null);
                }
            });
        }
    }

    public void onBack(View target) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        AppState.exiting = true;
        super.onBackPressed();
    }

    public void onTip(View target) {
        startActivity(new Intent(GoogleDriveDataListActivity.this, AdvancedActivity.class).putExtra("TAG", "tag"));
    }

    private void updateTryTip() {
        // A purchase wins outright: trialActive becomes true and the tip is hidden without reading
        // the trial clock.
        if (AppState.isPurchased(this)) {
            trialActive = true;
            if (tryTipLayout != null)
                tryTipLayout.setVisibility(View.GONE);
        } else {
            int remainingDays = getRemainingTrialDays(GoogleDriveDataListActivity.this);
            if (isValidTrialDays(remainingDays)) {
                trialActive = true;
                if (tryTipText != null) {
                    // The tip shows the days left, e.g. 4 when the trial began three days ago.
                    tryTipText.setText(getString(R.string.tryTip, remainingDays < 0 ? 0 : remainingDays));
                }
            } else if (!isValidTrialDays(remainingDays)) {
                if (tryTipText != null) {
                    tryTipText.setText(getString(R.string.tryTip, 0));
                }
                trialActive = false;
            }
        }
    }

    /**
     * Inclusive range: 7 on the first day, 0 on the last, negative once seven days have passed.
     */
    public boolean isValidTrialDays(int remainingDays) {

        if (remainingDays <= 7 && remainingDays >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Saves the current time under "driveTryTime" when no start is stored, then returns 7 minus
     * ImageUtils.daysSince of the value read, e.g. a start 3 days ago gives 4 and one 9 days ago
     * gives -2.
     */
    public int getRemainingTrialDays(Context context) {
        long drive_start_time = (Long) ImageUtils.getParam(context, "driveTryTime", -1l);
        if (drive_start_time == -1) {
            ImageUtils.setParam(context, "driveTryTime", System.currentTimeMillis());
        }
        return (int) (7L - ImageUtils.daysSince(drive_start_time));
    }

    /**
     * account comes from the base class; null means nobody is signed in, so the login prompt
     * replaces the account name.
     */
    private void updateAccountView() {
        if (account == null) {
            loginTipText.setVisibility(View.VISIBLE);
            loginAccountLayout.setVisibility(View.GONE);
        } else {
            loginTipText.setVisibility(View.GONE);
            loginAccountLayout.setVisibility(View.VISIBLE);
            googleAccountText.setText(account.name);
        }
    }

    @Override
    public void onDriveConnected(Bundle connectionHint) {
        updateAccountView();

        // A reconnect rebuilds everything, so the started-upload marks and all cached listings are
        // cleared first.
        startedKeys.clear();
        if (remoteFolders != null)
            remoteFolders.clear();
        if (pendingUploads != null)
            pendingUploads.clear();
        if (remoteFilesByKey != null)
            remoteFilesByKey.clear();

        //start to open the folder
        DriveOperations.listFolder(driveClient, Drive.DriveApi.getRootFolder(driveClient).getDriveId(), new DriveOperations.FolderListCallback() {
            @Override
            public void onFolderListed(Map<String, Metadata> foldersByTitle) {


                // The app folder is looked up by title among the root's children; if it is absent
                // it is created, and loading continues only once the new id arrives in the
                // callback.
                if (!foldersByTitle.containsKey(getString(R.string.app_name))) {
                    DriveOperations.createFolder(driveClient, getString(R.string.app_name), new DriveOperations.IdCallback() {
                        @Override
                        public void onId(DriveId driveId) {
                            appFolderId = driveId;
                            //read the new folder's files once its id is known
                            loadRemoteFiles();
                        }
                    });
                } else {
                    Metadata metadata = foldersByTitle.get(getString(R.string.app_name));
                    appFolderId = metadata.getDriveId();
                    //read the folder's files
                    loadRemoteFiles();
                }
            }
        });
    }

    @Override
    public void onDriveConnectionSuspended(int cause) {
        loginTipText.setVisibility(View.VISIBLE);
        loginAccountLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDriveConnectionFailed(ConnectionResult result) {
        // A resolvable failure opens its resolution screen with request code 0, which
        // onActivityResult handles.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, 0);
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            // Without a resolution the login prompt returns and Play Services shows its own error
            // dialog.
            loginTipText.setVisibility(View.VISIBLE);
            loginAccountLayout.setVisibility(View.GONE);
            //error tips
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(),
                    this, 0).show();
            dismissProgress();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Code 0 is the connection-resolution request; on success the Drive client is asked to
            // connect again.
            case 0: {
                if (resultCode == RESULT_OK) {
                    reconnectDrive();
                }

                break;
            }
        }
    }

    /**
     * Children of the app folder are treated as album folders keyed by title, and the walk over
     * them restarts at index 0.
     */
    private void loadRemoteFiles() {
        DriveOperations.listFolder(driveClient, appFolderId, new DriveOperations.FolderListCallback() {

            @Override
            public void onFolderListed(Map<String, Metadata> foldersByTitle) {
                remoteFolders = foldersByTitle;
                folderIndex = 0;
                loadNextFolder();
            }
        });

    }

    /**
     * Lists one folder per call and calls itself from the listing callback, so folders are read
     * one after another: with three folders, indexes 0, 1 and 2 are listed and the call at index 3
     * goes on to buildUploadList. An empty app folder goes there directly.
     */
    private void loadNextFolder() {
        Object[] objects = remoteFolders.keySet().toArray();
        int count = objects.length;
        if (count <= 0) {
            //no remote folders to list
            buildUploadList();
            return;
        }

        if (folderIndex >= count) {
            buildUploadList();
            return;
        }

        final String key = String.valueOf(objects[folderIndex]);

        DriveOperations.listFiles(driveClient, remoteFolders.get(key).getDriveId(), new DriveOperations.FileListCallback() {
            @Override
            public void onFilesListed(ArrayList<Metadata> folderFiles) {
                remoteFilesByKey.put(key, folderFiles);
                folderIndex += 1;
                loadNextFolder();
            }
        });
    }

    //读取云端相册与本地相册对比，把需要上传的文件列表合并到pendingUploads里
    private void buildUploadList() {
        // Only albums saved under "keys" in AlbumStorage are compared; with no saved keys nothing
        // below runs and the shown list stays as it was.
        AlbumStorage storage = AlbumStorage.getInstance(this);
        ArrayList<String> allLocalKeys = (ArrayList<String>) storage.load("keys");
        if (allLocalKeys != null && allLocalKeys.size() > 0) {
            for (String key : allLocalKeys) {
                // The recycle bin album is never uploaded.
                if (TextUtils.equals(key, "recycleBin")) continue;
                if (remoteFolders.containsKey(key)) {
                    ArrayList<MediaItem> mediaItems = (ArrayList<MediaItem>) storage.load(key);
                    ArrayList<Metadata> metadatas = remoteFilesByKey.get(key);
                    if (mediaItems == null) continue;
                    // Starts from copies of the lists and removes each local item whose path
                    // equals some remote file's description; local paths A, B, C against remote
                    // descriptions A, C leave [B] to upload.
                    ArrayList<MediaItem> upload = new ArrayList<>(mediaItems);
                    ArrayList<Metadata> exists = new ArrayList<>(metadatas);
                    for (MediaItem mediaItem : mediaItems) {
                        for (Metadata metadata : metadatas) {
                            if (TextUtils.equals(mediaItem.path, metadata.getDescription())) {
                                upload.remove(mediaItem);
                                exists.remove(metadata);
                            }
                        }
                    }
                    // Albums with nothing left stay out of pendingUploads, so they do not appear
                    // in the list.
                    if (upload.size() != 0)
                        pendingUploads.put(key, upload);
                    Log.e("===========", "upload=" + upload);
                } else {//云端不存在
                    ArrayList<MediaItem> mediaItems = (ArrayList<MediaItem>) storage.load(key);
                    if (mediaItems == null) mediaItems = new ArrayList<>();
                    if (mediaItems.size() != 0)
                        pendingUploads.put(key, mediaItems);
                }
            }
            // keys is rebuilt from pendingUploads, so albums left from an earlier pass without
            // pending items drop out.
            keys.clear();
            addKeys(pendingUploads.keySet().toArray());
            dismissProgress();
            showUploadList();
        }
    }

    /**
     * Appends only keys not yet present, so each album appears once.
     */
    private void addKeys(Object[] objects) {
        for (Object object : objects) {
            final String key = String.valueOf(object);
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
    }

    private void showUploadList() {

        if (adapter != null) {
            adapter.exitSelectMode();
            adapter.setData(keys, pendingUploads, null);
        }

    }

    /**
     * Uploads one album's pending items into its Drive folder. onPreExecute runs on the UI thread
     * and resolves the folder id, possibly through an asynchronous create, and the worker waits
     * for folderReady before starting the upload chain.
     */
    class UploadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private ArrayList<MediaItem> files = null;
        private boolean folderReady = false;
        private DriveId remoteFolderId;
        private String key;

        private UploadProgressListener listener = null;

        public UploadTask(Context context, String key, ArrayList<MediaItem> files, UploadProgressListener listener) {
            this.context = context;
            this.key = key;
            this.files = files;
            this.listener = listener;
            folderReady = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marked before any work so onUploadClick ignores a second tap on the same album.
            startedKeys.add(key);
            //use the known remote folder for key, otherwise look it up under the app folder
            if (remoteFolders.containsKey(key)) {
                remoteFolderId = remoteFolders.get(key).getDriveId();
                folderReady = true;
            } else {
                // The folder is created under appFolderId; a null id from the callback cancels the
                // task, which also ends the wait in uploadFiles.
                DriveOperations.createChildFolder(context, driveClient, appFolderId, key, new DriveOperations.IdCallback() {
                    @Override
                    public void onId(DriveId driveId) {

                        if (driveId != null) {
                            remoteFolderId = driveId;
                            folderReady = true;
                        } else {
                            cancel(true);
                        }
                    }
                });
            }

        }

        @Override
        protected String doInBackground(String... params) {
            return uploadFiles(params);
        }

        @Override
        protected void onPostExecute(String upload) {
            finishUpload(upload);
        }

        int index = 0;

        /**
         * Sends files[index], and its callback advances index and calls this again, so items go
         * one at a time in list order, stopping at the end of the list or once cancelled. Progress
         * is reported for failed uploads too; only successes are recorded in uploadedFiles.
         */
        private void uploadNext() {
            if (isCancelled())
                return;
            if (index >= files.size()) {
                return;
            }
            final MediaItem item = files.get(index);
            DriveOperations.uploadFile(driveClient, remoteFolderId, item, new DriveOperations.UploadCallback() {

                @Override
                public void onUploaded(boolean uploaded) {
                    if (uploaded) {
                        uploadedFiles.add(item);
                    }

                    if (listener != null)
                        listener.onProgress(index, files.size());
                    index += 1;

                    uploadNext();
                }
            });
        }

        private ArrayList<MediaItem> uploadedFiles = new ArrayList<>();

        /**
         * Spins until the folder id is set or the task is cancelled, starts the upload chain from
         * the first item, then removes the recorded uploads from files; the return value is null
         * on every path.
         */
        protected String uploadFiles(String... params) {
            try {

                // wait until the remote folder id is known
                while (!folderReady && !isCancelled()) {
                }

                if (isCancelled())
                    return null;

                index = 0;
                uploadNext();

                if (isCancelled())
                    return null;

                for (MediaItem item : uploadedFiles) {
                    files.remove(item);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        protected void finishUpload(String downloaded) {
            super.onPostExecute(downloaded);
        }
    }

    /**
     * Receives the zero-based index of the item just handled and the album's item count.
     */
    public interface UploadProgressListener {
        void onProgress(int index, int count);
    }

    /**
     * Ignores empty albums and albums already uploading; without purchase or trial it opens the
     * purchase screen and leaves select mode instead. The progress ring is sized to the item count
     * before the task starts.
     */
    @Override
    public void onUploadClick(final ArrayList<MediaItem> items, final String key, final int position, final CircleProgress progress, final ImageView callbackView, final TextView countView) {
        if (items == null || items.size() == 0) {
            return;
        }
        if (!trialActive) {
            onTip(null);
            if(adapter!=null) adapter.exitSelectMode();
            return;
        }
        if (startedKeys.contains(key))
            return;
        progress.setVisibility(View.VISIBLE);
        progress.setMaxProgress(items.size());
        progress.setProgress(0);
        callbackView.setVisibility(View.GONE);

        new UploadTask(GoogleDriveDataListActivity.this, key, items, new UploadProgressListener() {
            @Override
            public void onProgress(int index, int count) {
                Log.e("==========", "progress=" + index + " count= " + count);
                // The listener index is zero-based, so the ring shows index + 1; with 5 items the
                // last report has index 4, current 5, which reaches the count.
                int current = index + 1;
                if (progress != null) {
                    progress.setProgress(current);
                }
                if (current >= count) {
                    // Clearing the album's items and resetting its count text to 0 is posted to
                    // the UI thread because it changes a view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            items.clear();
                            if (countView != null)
                                countView.setText(String.format(getString(R.string.uploadSize), 0));
                        }
                    });
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
