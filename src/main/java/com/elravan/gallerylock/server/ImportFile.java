/*
 * Runs the same once-per-creation scan as FindNewPhotosService, sharing its stored timestamp key.
 * Images modified strictly between the previous scan time and now are collected, and if there are
 * any a delayed notification opens Calculator with that list. scanNewImages saves the new time
 * before querying MediaScanner, fills allPhotos and then newPhotos, and either schedules
 * showNotification on a Timer or stops. The timer task reads newPhotos from its own thread, posts
 * the notification and stops the service, and onDestroy cancels the timer.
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

public class ImportFile extends Service {
    private ArrayList<FileItem> allPhotos = new ArrayList<>();
    private Map<String, ArrayList<FileItem>> imageMap;
    private ArrayList<FileItem> newPhotos = new ArrayList<>();
    private NotificationManager notificationManager;
    private Timer timer;

    /**
     * Timer.schedule reads this as milliseconds, so 2 * 60 * 60 = 7200 gives a delay of about 7.2
     * seconds before the notification.
     */
    private long scanDelayMillis = 2 * 60 * 60;

    @Override
    public void onCreate() {
        Log.e("-------", "FindNewPhotoService_onCreate");

        // Scanning happens only on creation; repeated start requests to a running instance go to
        // onStartCommand and trigger nothing more.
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
        // This path stores no time, so scans stay disabled until the key has a value.
        if (TextUtils.isEmpty(lasttimeDate)) {  //本地无上次扫描时间日期
            Log.e("--------", "FindNewPhotoServices_findNewImages_无上次扫描时间戳");
            stopSelf();
        } else {
            Log.e("--------", "FindNewPhotoServices_findNewImages_本地有上次扫描时间戳：" + lasttimeDate);
            // The pattern lets only plain digits through to parseLong; a sign, a decimal point or
            // any other text stops the service with the key left as it was.
            if (!lasttimeDate.matches("[0-9]+")) {
                stopSelf();
                return;
            }

            long lastScanTime = Long.parseLong(lasttimeDate);
            long nowTime = System.currentTimeMillis();
            // Saving now before the scan means the next run starts its window here, even when this
            // run finds no new images.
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
                    // Exclusive on both ends: for lastScanTime 1000 and nowTime 5000, an item at
                    // 4000 is collected, while items at 1000 or 5000 are not.
                    if (lastScanTime < item.modifiedTime && item.modifiedTime < nowTime) {
                        newPhotos.add(item);
                    }
                }
            }
            Log.e("-------", "FindNewPhotoService_findNewImage_newDatalist.size:" + newPhotos.size());
            // Without new items the service ends at once; otherwise it stays up until the timer
            // task stops it.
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
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching pending intent gets
        // this run's list in place of the old one.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.contentIntent = pIntent;
        // Reusing id 1 swaps out any previous notification from this service rather than showing
        // two.
        notificationManager.cancel(1);
        notificationManager.notify(1, n);
        // Reached on the Timer thread; the later onDestroy cancels a timer whose only task has
        // already finished.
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
        // A new Timer for each call; its task fires a single time, and onDestroy cancels it.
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
        // No timer exists when the scan stopped early, so it may still be null here.
        if (timer != null)
            timer.cancel();
        Log.e("-------", "FindNewPhotoService_onDestroy");
    }
}
