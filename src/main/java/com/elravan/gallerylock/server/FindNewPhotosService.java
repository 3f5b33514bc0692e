/*
 * Scans the device's images once when the service is created and, if any were modified since the
 * last recorded scan time, posts a notification after a short delay that opens Calculator with the
 * new items attached. scanNewImages reads the stored timestamp and overwrites it at once, then
 * flattens the MediaScanner map into allPhotos and filters that into newPhotos. It then either
 * schedules showNotification on a Timer or stops the service. newPhotos is shared between the scan
 * and the timer task, which runs on the Timer's own thread. Each path ends in stopSelf, directly
 * or from the timer task, and onDestroy cancels a pending timer.
 */
package com.elravan.gallerylock.server;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.elravan.gallerylock.Calculator;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.vault.MediaScanner;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FindNewPhotosService extends Service {
    private ArrayList<FileItem> allPhotos = new ArrayList<>();
    private Map<String, ArrayList<FileItem>> imageMap;
    private ArrayList<FileItem> newPhotos = new ArrayList<>();
    private NotificationManager notificationManager;
    private Timer timer;

    /**
     * Passed straight to Timer.schedule, which counts milliseconds: 2 * 60 * 60 = 7200, so the
     * notification appears about 7.2 seconds after the scan.
     */
    private long scanDelayMillis = 2 * 60 * 60;

    @Override
    public void onCreate() {
        Log.e("-------", "FindNewPhotoService_onCreate");

        // The scan runs only here, so later startService calls to an instance that is already
        // running reach onStartCommand without scanning again.
        scanNewImages();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("-------", "FindNewPhotoService_onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    private void scanNewImages() {
        Log.e("-------", "FindNewPhotoService_findNewImages");
        String lasttimeDate = (String) ImageUtils.getParam(this, "find_new_images_last_time_date", "");
        // Nothing is written back on this path, so no scan ever happens until this key holds a
        // value.
        if (TextUtils.isEmpty(lasttimeDate)) {  //本地无上次扫描时间日期
            Log.e("--------", "FindNewPhotoServices_findNewImages_无上次扫描时间戳");
            stopSelf();
        } else {
            Log.e("--------", "FindNewPhotoServices_findNewImages_本地有上次扫描时间戳：" + lasttimeDate);
            // Only an all-digit value reaches parseLong; anything else, such as a negative or
            // decimal string, ends the service and leaves the key unchanged.
            if (!lasttimeDate.matches("[0-9]+")) {
                stopSelf();
                return;
            }

            long lastScanTime = Long.parseLong(lasttimeDate);
            long nowTime = System.currentTimeMillis();
            // The new time is saved before the media query, so the next run measures from this
            // moment even when this one finds nothing.
            ImageUtils.setParam(this, "find_new_images_last_time_date", "" + nowTime);
            Log.e("--------", "FindNewPhotoServices_findNewImages_记录本次扫描时间戳：" + nowTime);
            imageMap = MediaScanner.loadAllImages(this);
            allPhotos.clear();
            for (String key : imageMap.keySet()) {
                ArrayList<FileItem> list = imageMap.get(key);
                if (list != null && list.size() > 0)
                    for (FileItem image : list) {
                        allPhotos.add(image);
                    }
            }
            Log.e("-------", "FindNewPhotoService_findNewImage_allDatalist.size:" + allPhotos.size());
            newPhotos.clear();
            if (allPhotos != null && allPhotos.size() > 0) {
                for (FileItem item : allPhotos) {
                    // Both bounds are strict: with lastScanTime 1000 and nowTime 5000, an item
                    // modified at 3000 counts as new, while items at exactly 1000 or 5000 do not.
                    if (lastScanTime < item.modifiedTime && item.modifiedTime < nowTime) {
                        newPhotos.add(item);
                    }
                }
            }
            Log.e("-------", "FindNewPhotoService_findNewImage_newDatalist.size:" + newPhotos.size());
            // Only the empty case stops here, which keeps the service alive until the timer task
            // has posted the notification.
            if (newPhotos != null && newPhotos.size() > 0) {
                //发送通知
                scheduleNotification(scanDelayMillis);
            } else {
                stopSelf();
            }
        }
    }


    @SuppressLint("NewApi")
    private void showNotification() {
        Log.e("-------", "FindNewPhotoService_startNotification");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(getString(R.string.app_name))
                .setContentTitle(String.format(getString(R.string.Scannewphoto), newPhotos.size()))
                .setContentText(getString(R.string.Clicktoimportnewphoto))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .build();
        Intent intent = new Intent(this, Calculator.class);
        Log.e("-------", "FindNewPhotoService_startNotification_newDataList:" + newPhotos.size());
        intent.putExtra("new_image_list", newPhotos);
        // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent from an earlier
        // run takes this run's extras, so the notification carries the current list.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.contentIntent = pIntent;
        // The fixed id 1 makes a new notification replace any earlier one from this service
        // instead of adding a second one.
        notificationManager.cancel(1);
        notificationManager.notify(1, n);
        // Runs on the Timer thread after posting; the resulting onDestroy cancels a timer whose
        // single task has already run.
        this.stopSelf();
    }

    private void scheduleNotification(long sleeptimes) {
        Log.e("-------", "FindNewPhotoService_sleeptimes");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                showNotification();
            }
        };
        timer = new Timer();
        // Each call creates its own Timer, and the task runs once after the delay; onDestroy
        // cancels it.
        timer.schedule(timerTask, sleeptimes);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // timer stays null when no new photos were found, hence the check.
        if (timer != null)
            timer.cancel();
        Log.e("-------", "FindNewPhotoService_onDestroy");
    }
}
