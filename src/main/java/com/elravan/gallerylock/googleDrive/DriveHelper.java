/*
 * Lets the user pick an item in Google Drive, copies a picked image or video to local storage and
 * passes it to the vault. fetchAndDownload reads the item's metadata asynchronously, rejects
 * anything that is not an image or video, and starts a DownloadTask on the thread pool. The task
 * skips items whose description is already in the vault table. Otherwise it streams the contents
 * to a path taken from the description, or to one built under the Camera folder, and reports
 * through DownloadListener. The description serves as both the duplicate key and the write target.
 */
package com.elravan.gallerylock.googleDrive;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.elravan.gallerylock.db.DatabaseHelper;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.tool.vault.VaultService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DriveHelper {

    /**
     * Starts Drive's file-open screen with request code 1500, so the picked item comes back to the
     * owner's onActivityResult under that code; a failure to start is only printed.
     */
    public static void openFilePicker(Activity owner, GoogleApiClient googleApiClient) {
        try {
            owner.startIntentSenderForResult(Drive.DriveApi
                    .newOpenFileActivityBuilder().build(googleApiClient), 1500, null, 0, 0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The outcome arrives later through the listener, not from this method; a null listener makes
     * every outcome silent.
     */
    public static void fetchAndDownload(final Context context,final GoogleApiClient client, final DriveId itemId, final String localKey, final DownloadListener listener) {
        itemId.asDriveFile().getMetadata(client).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
            @Override
            public void onResult(DriveResource.MetadataResult result) {
                handleMetadata(result);
            }

            public void handleMetadata(DriveResource.MetadataResult result) {
                // A failed metadata read ends here with onFailure and no download.
                if (!result.getStatus().isSuccess()) {
                    if (listener != null)
                        listener.onFailure();
                    return;
                }
                Metadata metadata = result.getMetadata();
                String mimeType = metadata.getMimeType();

                // Only MIME types beginning with "image" or "video" are downloaded, e.g.
                // "image/jpeg" passes while "application/pdf" gets onFailure.
                if (mimeType.startsWith("image") || mimeType.startsWith("video")) {
                    new DownloadTask(context, client, itemId, metadata, localKey, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    if (listener != null)
                        listener.onFailure();
                }
            }
        });
    }

    /**
     * Copies one Drive file in the background; the fields are set once by the constructor and read
     * on both the UI thread and the worker.
     */
    static class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private GoogleApiClient client;
        private DriveId fileId;
        private Metadata metadata;
        private String localKey;
        private DownloadListener listener = null;

        public DownloadTask(Context context, GoogleApiClient client, DriveId fileId, Metadata metadata, String localKey, DownloadListener listener) {
            this.context = context;
            this.client = client;
            this.fileId = fileId;
            this.metadata = metadata;
            this.localKey = localKey;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //check if exists in local storage
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            // The check uses the Drive description, the same string later used as the destination
            // path, so an item already restored to that path is not fetched again.
            boolean exists = dbHelper.containsPath(dbHelper.getWritableDatabase(), "table_vault", metadata.getDescription());
            if (exists) {
                if (listener != null)
                    listener.onSkipped();
                // Cancelling before doInBackground finishes makes AsyncTask call onCancelled
                // instead of onPostExecute, so the listener gets onSkipped and no other callback.
                cancel(true);
                return;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadContent(params);
        }

        @Override
        protected void onPostExecute(String downloaded) {
            finishDownload(downloaded);
        }


        protected String downloadContent(String... params) {
            OutputStream os = null;
            InputStream is = null;
            String result = null;
            try {
                // Covers the cancel from onPreExecute in case the worker still runs.
                if (isCancelled())
                    return null;

                // await blocks until Drive answers, which is why this runs on the worker and not
                // on the UI thread.
                DriveApi.DriveContentsResult driveContentsResult = fileId.asDriveFile().open(client, DriveFile.MODE_READ_ONLY, null).await();
                if (!driveContentsResult.getStatus().isSuccess()) {
                    return null;
                }
                DriveContents driveContents = driveContentsResult.getDriveContents();
                File file = null;
                // A non-empty description is taken as an absolute target path and accepted only if
                // its canonical form lies under external storage. Otherwise the title is placed in
                // the Camera folder and must stay inside it, so a title like "../x.jpg" is
                // refused.
                if (!TextUtils.isEmpty(metadata.getDescription())) {
                    file = new File(metadata.getDescription());
                    if (!isInside(Environment.getExternalStorageDirectory(), file)) {
                        driveContents.discard(client);
                        return null;
                    }
                } else {
                    File cameraDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Camera/");
                    file = new File(cameraDir, metadata.getTitle());
                    if (!isInside(cameraDir, file)) {
                        driveContents.discard(client);
                        return null;
                    }

                }

                // FileOutputStream does not create parent folders, so if the target folder is
                // missing this throws and the task ends with a null result.
                os = new FileOutputStream(file);
                is = driveContents.getInputStream();

                byte[] buf = new byte[2048];

                int c = 0;
                // Copies in 2048-byte chunks until read returns -1.
                while ((c = is.read(buf)) != -1) {
                    os.write(buf, 0, c);
                }
                driveContents.discard(client);

                FileItem fileItem;

                // The video flag comes from the MIME type and the gif flag from a ".gif" title:
                // "clip.mp4" with "video/mp4" sets the first, "a.gif" with "image/gif" the second,
                // and anything else sets neither.
                if (metadata.getMimeType().toLowerCase().startsWith("video")) {
                    fileItem = new FileItem(-1, file.getAbsolutePath(), metadata.getTitle(), 480, 800, true, false);
                } else if (metadata.getTitle().toLowerCase().endsWith(".gif")) {
                    fileItem = new FileItem(-1, file.getAbsolutePath(), metadata.getTitle(), 480, 800, false, true);
                } else {
                    fileItem = new FileItem(-1, file.getAbsolutePath(), metadata.getTitle(), 480, 800, false, false);
                }

                ArrayList<FileItem> fileItems = new ArrayList<>();
                fileItems.add(fileItem);

                // Any exception here or earlier skips the "ok" below and ends as onFailure.
                VaultService.hideFiles(context, new ArrayList<FileItem>(fileItems), fileItems, localKey, null, 1);

                result = "ok";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Streams are closed whether or not the copy finished; a close failure is only
                // printed and does not change the result.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Compares canonical paths, which resolves ".." and symbolic links, and appends a
         * separator to the base so a sibling with a longer name fails: with base "/sdcard/Camera",
         * "/sdcard/Camera2/a.jpg" is refused and "/sdcard/Camera/a.jpg" passes. The base path
         * itself does not count as inside.
         */
        private static boolean isInside(File baseDir, File file) throws IOException {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        }

        protected void finishDownload(String downloaded) {
            super.onPostExecute(downloaded);
            // Only the exact string "ok" counts as success; the null from any early return or
            // exception maps to onFailure.
            if (TextUtils.equals(downloaded, "ok")) {
                if (listener != null)
                    listener.onSuccess();
            } else {
                if (listener != null)
                    listener.onFailure();
            }
        }
    }

    /**
     * Outcome callbacks for fetchAndDownload; onSkipped means the item's path is already in the
     * vault table.
     */
    public interface DownloadListener {
        void onSuccess();
        void onFailure();
        void onSkipped();
    }
}
