/*
 * Tests two scan services that share one stored time under LAST. On create, each service records a
 * scan time later than the stored one, keeps running, and then posts one notification listing
 * pictures modified after the old time before stopping itself. Both services are checked against
 * the same files in turn, with the stored time reset before each run. Robolectric's notification
 * shadow and the notification's pending intent show what each scan found.
 */
package com.elravan.gallerylock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.server.FindNewPhotosService;
import com.elravan.gallerylock.server.ImportFile;
import com.elravan.gallerylock.util.ImageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two scan services: pictures changed since the stored scan time give a notification that
 * opens the calculator with their list; nothing new, or no stored time, stops the service.
 */
public class FindNewPhotosTest extends RobolectricHost {

    /**
     * Preference key under which both services read the previous scan time and store the new one.
     */
    private static final String LAST = "find_new_images_last_time_date";

    @SuppressWarnings("unchecked")
    private static final Class<? extends Service>[] SERVICES = new Class[]{FindNewPhotosService.class, ImportFile.class};

    @Test
    public void picturesChangedSinceTheLastScanAreAnnounced() throws Exception {
        // A whole-second time 60 s in the past. For example, at 1,000,500 ms it gives (1000 - 60)
        // × 1000 = 940,000.
        long last = (System.currentTimeMillis() / 1000 - 60) * 1000;
        File fresh = GalleryImportTest.picture("DCIM/Camera/new.png");
        // Of the four files — 30 s after, 30 s before, exactly at the stored time, and one under
        // .thumbnails — only this one is expected in the list. A time equal to the stored time is
        // not counted, and .thumbnails is skipped.
        fresh.setLastModified(last + 30000);
        GalleryImportTest.picture("DCIM/Camera/old.png").setLastModified(last - 30000);
        GalleryImportTest.picture("DCIM/Camera/edge.png").setLastModified(last);
        GalleryImportTest.picture("DCIM/.thumbnails/hidden.png").setLastModified(last + 30000);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final ShadowNotificationManager notifications = shadowOf(manager);

        for (Class<? extends Service> type : SERVICES) {
            // Clears notifications so that the count starts at zero for each service.
            manager.cancelAll();
            ImageUtils.setParam(app, LAST, "" + last);
            final Service service = Robolectric.buildService(type).create().get();
            long stored = Long.parseLong((String) ImageUtils.getParam(app, LAST, ""));
            assertTrue(type.getSimpleName() + " stores this scan's time", stored > last);
            // The service is still running after create, so the test waits for both its
            // notification and its self-stop.
            assertFalse(shadowOf(service).isStoppedBySelf());

            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return notifications.size() == 1 && shadowOf(service).isStoppedBySelf();
                }
            });
            Notification notification = notifications.getNotification(1);
            // Notification id 1, whose title counts one picture.
            assertEquals("1 new photos", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(Calculator.class.getName(), open.getComponent().getClassName());
            ArrayList<FileItem> list = (ArrayList<FileItem>) open.getSerializableExtra("new_image_list");
            assertEquals(1, list.size());
            assertEquals(fresh.getAbsolutePath(), list.get(0).path);
        }

        // a later scan: the notification, still pending from the first, opens with the new list
        long later = (System.currentTimeMillis() / 1000 - 20) * 1000;
        File newer = GalleryImportTest.picture("DCIM/Camera/newer.png");
        newer.setLastModified(later + 10000);
        for (Class<? extends Service> type : SERVICES) {
            ImageUtils.setParam(app, LAST, "" + later);
            final Service service = Robolectric.buildService(type).create().get();
            waitFor(() -> shadowOf(service).isStoppedBySelf());
            // There is no cancelAll here. Notification 1 from the first run is still posted, and
            // its intent must now carry the new list.
            Intent open = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
            ArrayList<FileItem> list = (ArrayList<FileItem>) open.getSerializableExtra("new_image_list");
            assertEquals(1, list.size());
            assertEquals(type.getSimpleName(), newer.getAbsolutePath(), list.get(0).path);
        }
    }

    @Test
    public void nothingNewOrNoStoredTimeStopsTheService() throws Exception {
        GalleryImportTest.picture("DCIM/Camera/old.png").setLastModified(System.currentTimeMillis() - 60000);
        for (Class<? extends Service> type : SERVICES) {
            // An empty value, a time one second ago with no newer picture, and unparsable text
            // must each make the service stop itself during create.
            for (String stored : new String[]{"", "" + (System.currentTimeMillis() - 1000), "yesterday"}) {
                ImageUtils.setParam(app, LAST, stored);
                Service service = Robolectric.buildService(type).create().get();
                assertTrue(type.getSimpleName() + " with " + stored, shadowOf(service).isStoppedBySelf());
            }
        }
    }
}
