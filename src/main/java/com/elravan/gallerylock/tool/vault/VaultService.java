/*
 * Moves media files into a hidden vault folder on the SD card, records each one as a row in
 * "table_vault", and undoes that by restoring files to their original paths or sending them to a
 * recycle bin. All work is in static methods that share the VaultFileManager singleton, the App
 * database and the ImageUtils processing flag. The flag is set at the start of hideFiles,
 * hideFilesCopy and restoreVaultItems and cleared at the end; if it is cleared while a file is
 * being handled, the loop stops and reports cancellation through OperationManager. After an
 * IllegalStateException, restoreFile or moveBackToVault puts back the last item handled.
 */
package com.elravan.gallerylock.tool.vault;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.photo.similar.PhotoRecord;
import com.android.photo.similar.RecycleBinManager;
import com.elravan.gallerylock.App;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.ShareActivity;
import com.elravan.gallerylock.db.DatabaseHelper;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.task.MediaSelectionCache;
import com.elravan.gallerylock.tool.task.OperationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A Service in type only: onBind returns null, so it cannot be bound, and every operation is a
 * static call that runs on the caller's thread, including the Thread.sleep pauses.
 */
public class VaultService extends Service {


    /**
     * Moves each FileItem into the vault and inserts a row only when the move succeeds, reporting
     * the item's position after each pass. Null context or list, or an empty album name, returns
     * without doing anything. Cancelling the task or a NullPointerException returns at once with
     * no rollback. An IllegalStateException leaves the loop and falls through to restoreFile for
     * the last item built.
     */
    public static void moveToVault(Context context, ArrayList<FileItem> list, String albumName, ShareActivity.ImportTask task, ShareActivity.ProgressListener progressListener) {
        if (context == null || list == null || TextUtils.isEmpty(albumName))
            return;
        String sdCardPath = ImageUtils.getSdCardPath();
        if (TextUtils.isEmpty(sdCardPath)) {
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            return;
        }

        // Each vault file is stored under sdCardPath plus "picture/.safeBox/". The folder is
        // created here when it does not yet exist.
        String vaultPicPath = sdCardPath + "picture/.safeBox/";
        File vaultPicFile = new File(vaultPicPath);
        if (!vaultPicFile.exists()) {
            vaultPicFile.mkdirs();
        }
        VaultFileManager vault = VaultFileManager.getInstance();

        DatabaseHelper db = App.getDbHelper(context);
        SQLiteDatabase database = App.getDatabase(context);
        if (db == null || database == null) {
            return;
        }
        // The table is created on first use, so callers need no setup step before importing.
        if (!db.tableExists(database, "table_vault"))
            db.createTable(database, "table_vault");
        MediaItem vaultItem = null;
        String type = "picture";
        String filePath = "";
        try {
            for (FileItem fileItem : list) {
                if (task != null && task.isCancelled())
                    return;
                filePath = "";
                // Each vault name is an encoded random 16-character string. If encoding gives an
                // empty string, the source file name is used instead, so /DCIM/a.jpg becomes
                // vaultPicPath + "!!!Calculator_file!!!_a.jpg".
                String fileName = ImageUtils.encodeFileName(ImageUtils.randomString(16));
                if (TextUtils.isEmpty(fileName)) {
                    filePath = vaultPicPath + "!!!Calculator_file!!!_" + new File(fileItem.path).getName();
                } else
                    filePath = vaultPicPath + "!!!Calculator_file!!!_" + fileName;
                // type is reset on every pass. Videos and gifs also get their type appended to the
                // vault name, for example "..._<name>video". Pictures get nothing appended.
                if (fileItem.isVideo) {
                    type = "video";
                    filePath += type;
                } else if (fileItem.isGif) {
                    type = "gif";
                    filePath += type;
                } else {
                    type = "picture";
                }
                // Built before the move, so an interrupted move puts back this item's own file.
                vaultItem = new MediaItem(fileItem.path, new File(fileItem.path).getParentFile().getAbsolutePath(), fileItem.width,
                        fileItem.height, filePath, type, fileItem.date, "0", albumName);
                // When the move fails, no row is written and the source file is left in place.
                if (vault.moveFile(context,fileItem.path, filePath, null, 0, 0, "")) {
                    db.insert(database, "table_vault", vaultItem);
                }
                if (progressListener != null) {
                    // indexOf returns the first match, so if the list holds the same item twice,
                    // both passes report the lower index.
                    progressListener.onImported(list.indexOf(fileItem));
                }
            }
            // This return is needed so that only the IllegalStateException path reaches
            // restoreFile below.
            return;
        } catch (IllegalStateException e) {
        }catch(NullPointerException e){
            return;
        }
        // an interrupted import puts the last handled file back
        restoreFile(context, vaultItem, filePath);
    }

    /**
     * 隐藏相册或个别文件：
     */
    public static ArrayList<FileItem> hideFiles(Context context, final ArrayList<FileItem> oldList, final ArrayList<FileItem> addList,
                                                final String newAlbumName, final ProgressCallback callback, final int clickIndex) {
        // The flag is raised before any check. Every early exit below clears it again and calls
        // notifyFailed with 0 and the album name, so listeners always get an end signal.
        ImageUtils.setProcessing(true);
        if (addList == null) {
            ImageUtils.setProcessing(false);
            OperationManager.getInstance().notifyFailed(0, newAlbumName);
            return oldList;
        }
        String sdCardPath = ImageUtils.getSdCardPath();
        if (TextUtils.isEmpty(sdCardPath)) {
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            ImageUtils.setProcessing(false);
            OperationManager.getInstance().notifyFailed(0, newAlbumName);
            return oldList;
        }
        String vaultPicPath = sdCardPath + "picture/.safeBox/";
        File vaultPicFile = new File(vaultPicPath);
        if (!vaultPicFile.exists()) {
            vaultPicFile.mkdirs();
        }
        VaultFileManager vault = VaultFileManager.getInstance();

        DatabaseHelper db = App.getDbHelper(context);
        SQLiteDatabase database = App.getDatabase(context);
        if (db == null || database == null) {
            ImageUtils.setProcessing(false);
            OperationManager.getInstance().notifyFailed(0, newAlbumName);
            return oldList;
        }
        if (!db.tableExists(database, "table_vault"))
            db.createTable(database, "table_vault");

        MediaItem vaultItem = null;
        String type = "picture";
        String filePath = "";
        // The album's stored list is loaded once and grows as items move. New entries are added at
        // index 0, so the newest appear first.
        ArrayList<MediaItem> fileList = (ArrayList<MediaItem>) AlbumStorage.getInstance(context).load(newAlbumName);
        if (fileList == null)
            fileList = new ArrayList<>();
        try {
            // Spaces the items over about three seconds in all. With 4 files, num is 3000 / 4 =
            // 750 ms per item, so the run takes at least 3 s plus the move time. Past 3000 files
            // the integer division gives 0, and there is no pause. An empty list has no items to
            // space.
            int num = 3000 / Math.max(1, addList.size());
            for (int i = 0; i < addList.size(); i++) {
                try {
                    // An interrupt is only printed. The loop still goes on to the next file.
                    Thread.sleep(num);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                filePath = "";
                String fileName = ImageUtils.encodeFileName(ImageUtils.randomString(16));
                FileItem fileItem = addList.get(i);
                if (!TextUtils.isEmpty(fileName)) {
                    filePath = vaultPicPath + "!!!Calculator_file!!!_" + fileName;
                } else {
                    String oldPath = fileItem.path;
                    filePath = vaultPicPath + "!!!Calculator_file!!!_" + new File(oldPath).getName();
                }
                if (fileItem.isVideo) {
                    type = "video";
                    filePath += type;
                } else if (fileItem.isGif) {
                    type = "gif";
                    filePath += type;
                } else {
                    type = "picture";
                }
                // Built before the move, so an interrupted move puts back this item's own file.
                vaultItem = new MediaItem(fileItem.path, new File(fileItem.path).getParentFile().getAbsolutePath(), fileItem.width, fileItem.height,
                        filePath, type, System.currentTimeMillis(), "0", newAlbumName);
                // The callback, item index i, clickIndex and display name go to moveFile so it can
                // report progress for this file.
                boolean moved = vault.moveFile(context,fileItem.path, filePath, callback, i, clickIndex, fileItem.name);
                // Another component clears the processing flag to cancel. That is checked after
                // each move, so the item in flight finishes moving and the method returns at once.
                // The remaining items are never touched, and this pass does no album save.
                if (!ImageUtils.isProcessing()) {
                    OperationManager.getInstance().notifyCancelled();
                    ImageUtils.setCancelled(true);
                    return oldList;
                }
                // On success the item is removed from the caller's oldList, which the method also
                // returns, so the caller sees only what is still unhidden.
                if (moved) {
                    oldList.remove(fileItem);
                    db.insert(database, "table_vault", vaultItem);
                    fileList.add(0, vaultItem);
                }
                // The album list is saved on every pass, even after a failed move. Items moved
                // before a later stop are then already stored.
                AlbumStorage.getInstance(context).save(newAlbumName, fileList);
                MediaSelectionCache.getInstance().markAdded(newAlbumName);

            }
        } catch (IllegalStateException e) {
            // an interrupted run puts the last handled file back
            restoreFile(context, vaultItem, filePath);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        // notifyHidden receives the whole addList, whether or not every item was moved.
        ImageUtils.setProcessing(false);
        OperationManager.getInstance().notifyHidden(addList);

        return oldList;
    }

    /**
     * 隐藏相册或个别文件：COPY
     */
    public static ArrayList<FileItem> hideFilesCopy(Context context, final ArrayList<FileItem> oldList, final ArrayList<FileItem> addList,
                                                    final String newAlbumName, final ProgressCallback callback, final int clickIndex) {
        // Works the same as hideFiles, except that copyFile leaves the source file in place. The
        // item is still dropped from oldList once the copy succeeds.
        ImageUtils.setProcessing(true);
        if (addList == null) {
            ImageUtils.setProcessing(false);
            OperationManager.getInstance().notifyFailed(0, newAlbumName);
            return oldList;
        }
        String sdCardPath = ImageUtils.getSdCardPath();
        if (TextUtils.isEmpty(sdCardPath)) {
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            ImageUtils.setProcessing(false);
            OperationManager.getInstance().notifyFailed(0, newAlbumName);
            return oldList;
        }
        String vaultPicPath = sdCardPath + "picture/.safeBox/";
        File vaultPicFile = new File(vaultPicPath);
        if (!vaultPicFile.exists()) {
            vaultPicFile.mkdirs();
        }
        VaultFileManager vault = VaultFileManager.getInstance();

        DatabaseHelper db = App.getDbHelper(context);
        SQLiteDatabase database = App.getDatabase(context);
        if (db == null || database == null) {
            ImageUtils.setProcessing(false);
            OperationManager.getInstance().notifyFailed(0, newAlbumName);
            return oldList;
        }
        if (!db.tableExists(database, "table_vault"))
            db.createTable(database, "table_vault");

        MediaItem vaultItem = null;
        String type = "picture";
        String filePath = "";
        ArrayList<MediaItem> fileList = (ArrayList<MediaItem>) AlbumStorage.getInstance(context).load(newAlbumName);
        if (fileList == null)
            fileList = new ArrayList<>();
        try {
            int num = 3000 / Math.max(1, addList.size());
            for (int i = 0; i < addList.size(); i++) {
                try {
                    Thread.sleep(num);
                } catch (InterruptedException e) {
                }
                filePath = "";
                String fileName = ImageUtils.encodeFileName(ImageUtils.randomString(16));
                FileItem fileItem = addList.get(i);
                if (!TextUtils.isEmpty(fileName)) {
                    filePath = vaultPicPath + "!!!Calculator_file!!!_" + fileName;
                } else {
                    String oldPath = fileItem.path;
                    filePath = vaultPicPath + "!!!Calculator_file!!!_" + new File(oldPath).getName();
                }
                if (fileItem.isVideo) {
                    type = "video";
                    filePath += type;
                } else if (fileItem.isGif) {
                    type = "gif";
                    filePath += type;
                } else {
                    type = "picture";
                }
                // Built before the copy, so an interrupted copy puts back this item's own file.
                vaultItem = new MediaItem(fileItem.path, new File(fileItem.path).getParentFile().getAbsolutePath(), fileItem.width, fileItem.height,
                        filePath, type, System.currentTimeMillis(), "0", newAlbumName);
                boolean copied = vault.copyFile(context,fileItem.path, filePath, callback, i, clickIndex, fileItem.name);
                // On cancel, the cancelled flag is set before listeners are notified, which is the
                // reverse of the order in hideFiles.
                if (!ImageUtils.isProcessing()) {
                    ImageUtils.setCancelled(true);
                    OperationManager.getInstance().notifyCancelled();
                    return oldList;
                }
                if (copied) {
                    oldList.remove(fileItem);
                    db.insert(database, "table_vault", vaultItem);
                    fileList.add(0, vaultItem);
                }
                AlbumStorage.getInstance(context).save(newAlbumName, fileList);
                MediaSelectionCache.getInstance().markAdded(newAlbumName);

            }
        } catch (IllegalStateException e) {
            // an interrupted run puts the last handled file back
            restoreFile(context, vaultItem, filePath);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        ImageUtils.setProcessing(false);
        OperationManager.getInstance().notifyHidden(addList);

        return oldList;
    }

    /**
     * Writes a vault file back to its original path, deletes the vault copy, then scans the
     * original path. Any exception, including a null item when the run stopped before its first
     * item, is only printed.
     */
    private static void restoreFile(Context context, MediaItem vault, String filePath) {
        try {
            VaultFileManager fileManager = VaultFileManager.getInstance();
            // Writes the vault file at filePath back to the item's original path.
            fileManager.writeBack(filePath, vault.path, true, null, 0, 1,"");
            File file = new File(filePath);
            // The vault copy is deleted only after writeBack returns. An exception from writeBack
            // skips the delete, so the vault file survives.
            fileManager.deleteFile(file);
            // A media scan of the original path lets the gallery see the file again.
            fileManager.scanFiles(context, new String[]{vault.path}, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除选中的文件：
     */
    public static void deleteFiles(Context context, ArrayList<FileItem> deleteList, ProgressCallback callback) {
        if (deleteList == null) return;

        VaultFileManager fileManager = VaultFileManager.getInstance();
        try {
            for (int i = 0; i < deleteList.size(); i++) {
                FileItem fileItem = deleteList.get(i);
                fileManager.deleteMedia(context, fileItem.path);
            }
        } catch(IllegalStateException e){
            e.printStackTrace();
        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends vault items to the recycle bin and returns the remaining list. When a vault file
     * exists, a bin row is inserted first and its id names the destination. If the file is already
     * gone, the item counts as done, so its stale row is dropped. When the move fails, the bin row
     * is removed again.
     */
    public static ArrayList<MediaItem> recycleVaultItems(Context context, ArrayList<MediaItem> fileList, ArrayList<MediaItem> delList) {
        if (delList == null)
            return fileList;
        if (TextUtils.isEmpty(ImageUtils.getSdCardPath())) {
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            return fileList;
        }
        VaultFileManager vault = VaultFileManager.getInstance();
        DatabaseHelper db = App.getDbHelper(context);
        SQLiteDatabase database = App.getDatabase(context);
        if (db == null || database == null) {
            return fileList;
        }
        MediaItem vaultItem = null;
        try {
            Iterator<MediaItem> iterator = delList.iterator();
            while (iterator.hasNext()) {
                vaultItem = iterator.next();
                boolean done = false;
                PhotoRecord photoRecord = new PhotoRecord(vaultItem.encryptPath, 0, new File(vaultItem.encryptPath).getName(),
                        0, vaultItem.type);
                File copyFile = new File(vaultItem.encryptPath);
                if (copyFile.exists()) {
                    // One recycle time is read per item and used for both the bin row and the
                    // folder, so the two always match.
                    String recycleTime = RecycleBinManager.getInstance(context).getRecycleTime();
                    Log.e("Crypto_recyclerTime", "recyclerTime:" + recycleTime);
                    long id = RecycleBinManager.getInstance(context).insert(photoRecord.path, recycleTime, photoRecord.mediaType);
                    Log.e("Crypto_rowId", "rowId:" + id);
                    // A negative row id returns at once, so this item and any after it stay in the
                    // vault and in fileList.
                    if (id < 0) {
                        Log.e("Crypto_rowId", "rowId < 0");
                        return fileList;
                    }
                    photoRecord.rowId = id;
                    String destination = RecycleBinManager.getInstance(context).getFolder(recycleTime);
                    // With row id 42, the file goes to the time folder + "/img_42", tying the bin
                    // file to its row.
                    String binPath = destination + "/img_" + id;
                    Log.e("Crypto_destDic", "destDic:" + binPath);
                    // Progress values are fixed at 1 of 1 with no callback, so this path reports
                    // nothing per item.
                    done = vault.unhideFile(context,vaultItem.encryptPath, binPath, 1, 1, "", null);
                    Log.e("Crypto", "vault.encryptPath:" + vaultItem.encryptPath);
                    Log.e("Crypto", "vault.path:" + vaultItem.path);
                } else {
                    done = true;
                }
                if (done) {
                    db.delete(database, "table_vault", vaultItem);
                    fileList.remove(vaultItem);
                } else {
                    RecycleBinManager.getInstance(context).remove(photoRecord);
                }
            }
        } catch (IllegalStateException e) {
            // Only the item being handled when the exception happened is moved back. Items handled
            // before it keep their new state.
            moveBackToVault(context, vaultItem);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return fileList;
    }

    /**
     * Unhides items to their original paths with the same pacing and cancel check as hideFiles.
     * Each pass deletes the row, drops the item from oldList and saves that list as the album. The
     * cancel check runs only for items whose vault file exists.
     */
    public static ArrayList<MediaItem> restoreVaultItems(Context context, ArrayList<MediaItem> oldList, ArrayList<MediaItem> finalDelList, final ProgressCallback callback, String albumName) {
        ImageUtils.setProcessing(true);
        if (finalDelList == null) {
            ImageUtils.setProcessing(false);
            OperationManager.getInstance().notifyFailed(0, albumName);
            return oldList;
        }
        if (TextUtils.isEmpty(ImageUtils.getSdCardPath())) {
            ImageUtils.setProcessing(false);
            OperationManager.getInstance().notifyFailed(0, albumName);
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            return oldList;
        }
        VaultFileManager vault = VaultFileManager.getInstance();
        DatabaseHelper db = App.getDbHelper(context);
        SQLiteDatabase database = App.getDatabase(context);
        if (db == null || database == null) {
            ImageUtils.setProcessing(false);
            OperationManager.getInstance().notifyFailed(0, albumName);
            return oldList;
        }
        MediaItem vaultItem = null;
        try {

            // With 2 items this gives 1500 ms before each file. With more than 3000 items it gives
            // 0.
            int num = 3000 / Math.max(1, finalDelList.size());
            for (int i = 0; i < finalDelList.size(); i++) {
                try {
                    Thread.sleep(num);
                } catch (InterruptedException e) {
                }
                vaultItem = finalDelList.get(i);
                boolean done = false;
                if (new File(vaultItem.encryptPath).exists()) {
                    // Index i and the list size are passed, so the callback can report overall
                    // progress for this item.
                    done = vault.unhideFile(context,vaultItem.encryptPath, vaultItem.path, i, finalDelList.size(), vaultItem.path, callback);
                    if(!ImageUtils.isProcessing()){
                        ImageUtils.setCancelled(true);
                        OperationManager.getInstance().notifyCancelled();
                        return oldList;
                    }
                } else {
                    done = true;
                }
                if (done) {
                    db.delete(database, "table_vault", vaultItem);
                    oldList.remove(vaultItem);

                }
                // Saved after every item, so the album matches what has been restored so far if
                // the run stops.
                AlbumStorage.getInstance(context).save(albumName, oldList);
                MediaSelectionCache.getInstance().markRemoved(albumName);
            }
        } catch (IllegalStateException e) {
            moveBackToVault(context, vaultItem);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        ImageUtils.setProcessing(false);
        OperationManager.getInstance().notifyRestored();
        return oldList;
    }

    /**
     * Unhides each item to its original path and deletes its row. It does no pacing, no cancel
     * check and no progress reporting, and it does not change any in-memory list or the album
     * storage.
     */
    public static void unhideVaultItems(Context context, ArrayList<MediaItem> delList) {
        if (delList == null)
            return;
        if (TextUtils.isEmpty(ImageUtils.getSdCardPath())) {
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            return;
        }
        VaultFileManager vault = VaultFileManager.getInstance();
        DatabaseHelper db = App.getDbHelper(context);
        SQLiteDatabase database = App.getDatabase(context);
        if (db == null || database == null) {
            return;
        }
        MediaItem vaultItem = null;
        try {
            Iterator<MediaItem> iterator = delList.iterator();
            while (iterator.hasNext()) {
                boolean done = false;
                vaultItem = iterator.next();
                File copyFile = new File(vaultItem.encryptPath);
                if (copyFile.exists()) {
                    // A missing vault file skips the move but still counts as done, so the row is
                    // deleted.
                    done = vault.unhideFile(context,vaultItem.encryptPath, vaultItem.path, 1, 1, "", null);
                } else {
                    done = true;
                }
                if (done) {
                    db.delete(database, "table_vault", vaultItem);
                }
            }
        } catch (IllegalStateException e) {
            moveBackToVault(context, vaultItem);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Moves the file from its original path back to its vault path. Any exception is printed,
     * including the one from a null item when the run stopped before its first item.
     */
    private static void moveBackToVault(Context context, MediaItem vaultInfo) {
        try {
            VaultFileManager fileManager = VaultFileManager.getInstance();
            fileManager.moveFile(context, vaultInfo.path, vaultInfo.encryptPath, null, 0, 0, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a row for each given path without moving or checking any file. The path goes into the
     * slot the other methods use for the vault file, and a made-up path under sdCardPath +
     * "History/" goes into the original-path slot. Every row gets 480 by 800, the current time and
     * album "main".
     */
    public static void importHistory(Context context, ArrayList<String> paths, IndexCallback callback) {
        if (paths == null) {
            return;
        }
        String sdCardPath = ImageUtils.getSdCardPath();
        if (TextUtils.isEmpty(sdCardPath)) {
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String destination = sdCardPath + "History/";
            DatabaseHelper dbHelper = App.getDbHelper(context);
            SQLiteDatabase database = App.getDatabase(context);
            // A null helper or database throws a NullPointerException here. It is caught below, so
            // nothing is imported.
            if (!dbHelper.tableExists(database, "table_vault")) {
                dbHelper.createTable(database, "table_vault");
            }
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                String name = new File(path).getName();
                String type = "picture";
                String encPath = "";
                // "video" is checked before "gif", so a name containing both is typed as video.
                // For example, "clip_video_1" gives destination + "clip_video_1.mp4".
                if (name.contains("video")) {
                    encPath = destination + name + ".mp4";
                    type = "video";
                } else if (name.contains("gif")) {
                    encPath = destination + name + ".gif";
                    type = "gif";
                } else {
                    encPath = destination + name + ".jpg";
                    type = "picture";
                }
                dbHelper.insert(database, "table_vault", new MediaItem(encPath, destination, 480, 800, path, type, System.currentTimeMillis(), "0", "main"));
                if (callback != null) {
                    // Called once for each inserted row, with its index in paths, starting at 0.
                    callback.onItemDone(i);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning null means no client can bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Receives the index of each path as importHistory finishes its row.
     */
    public interface IndexCallback {
        void onItemDone(int i);
    }

    /**
     * Passed through to VaultFileManager, which calls it with a per-file percent while moving,
     * copying or unhiding.
     */
    public interface ProgressCallback {
        void onProgress(double percent);
    }
}
