/*
 * Base for the Robolectric tests. Before each test it mounts external storage and grants camera,
 * audio, storage and account permissions. After each test it closes the databases, then uses
 * reflection to null the singletons' instance fields and reset static flags, so the next test
 * starts as a new process would. Subclasses get helpers to drain or poll the main looper, click
 * views, read and write the app database, search a view tree by text and find the storage root.
 * Use waitFor when the app works on other threads, and idle when only posted main-thread work is
 * pending.
 */
package com.elravan.gallerylock;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.android.core.SdkCore;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.PasswordHolder;
import com.elravan.gallerylock.util.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for every test: a fresh device (storage mounted, permissions granted) and a fresh
 * process, since the app's singletons and static flags would otherwise outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class RobolectricHost {

    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Grants these permissions up front, so permission checks in the app pass in every test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void endProcess() throws Exception {
        // Databases are closed before the singletons that hold them are nulled below; the other
        // order would leave open handles with nothing pointing to them.
        App.closeDatabases();
        App.activities.clear();
        App.instance = null;
        // The helper's instance field is read through reflection, and it is closed only if a test
        // created it.
        Field helper = com.elravan.gallerylock.db.DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((com.elravan.gallerylock.db.DatabaseHelper) helper.get(null)).close();
        }
        // Each named class must declare a static field called instance; getDeclaredField throws
        // NoSuchFieldException otherwise, and the teardown fails.
        for (String name : new String[]{"com.elravan.gallerylock.db.DatabaseHelper",
                "com.elravan.gallerylock.tool.storage.AlbumStorage",
                "com.android.photo.similar.RecycleBinManager",
                "com.elravan.gallerylock.tool.MediaCache",
                "com.elravan.gallerylock.tool.task.OperationManager",
                "com.elravan.gallerylock.tool.task.MediaSelectionCache",
                "com.elravan.gallerylock.tool.observer.OperationNotifier",
                "com.elravan.gallerylock.tool.event.ActivityTracker",
                "com.elravan.gallerylock.tool.google.GoogleLoginManager",
                "com.elravan.gallerylock.tool.camera.CameraManager",
                "com.elravan.gallerylock.camera.CameraController",
                "com.android.core.SettingsStore",
                "com.kp.media.MediaManager",
                "com.kp.analytics.AnalyseFacade"}) {
            setStatic(Class.forName(name), "instance", null);
        }
        for (String field : new String[]{"remoteConfig", "paymentListener", "adCallback",
                "config", "appContext"}) {
            // Clears the SDK manager's statics, so a test that runs App.onCreate again sets the
            // SDK up from nothing.
            setStatic(com.android.client.SdkManager.class, field, null);
        }
        // SdkCore keeps this state in instance fields of its singleton, so they are cleared on
        // that object, not statically.
        for (String field : new String[]{"appContext", "mainHandler", "client", "activityRef"}) {
            set(SdkCore.getInstance(), field, null);
        }
        // The field is a char, and Field.set will not narrow an Integer to char, so the value is
        // cast to char before boxing.
        setStatic(com.android.core.FileLogger.class, "bufferIndex", (char) 0);
        for (String flag : new String[]{"processing", "paused", "cancelled", "showFinish", "active",
                "keepAlive", "pendingLock", "showLockDialog"}) {
            // Each flag is a static boolean; resetting it keeps a flag left true by one test from
            // carrying into the next.
            setStatic(ImageUtils.class, flag, false);
        }
        AppState.appEntered = AppState.premium = AppState.purchased = AppState.needsRefresh = false;
        AppState.recycleBinOpened = AppState.exiting = AppState.backFromInvader = false;
        AppState.ready = AppState.mediaChanged = AppState.ignoreLock = AppState.active = false;
        // Unlike every flag above, showTags is put back to true.
        AppState.showTags = true;
        PasswordHolder.password = null;
        set(com.google.android.gms.auth.api.Auth.GoogleSignInApi, "signedInAccount", null);
    }

    /**
     * Only for static fields declared on type itself: inherited fields are not found, and the null
     * target is ignored for statics.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void set(Object target, String name, Object value) throws Exception {
        // Looks only at fields declared by the target's runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds: the app does its file work on its own
     * threads and posts the results back.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The timeout counts twenty seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Moving the looper clock 100 ms each round lets delayed posts come due; the short
            // sleep gives background threads real time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A last drain runs whatever the final change posted, so the caller sees settled views.
        idle();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick runs the listener at once; idle then runs what the listener posted.
        view.performClick();
        idle();
    }

    /** The table_vault rows, oldest first. */
    protected java.util.ArrayList<com.elravan.gallerylock.model.MediaItem> vaultRows() {
        com.elravan.gallerylock.db.DatabaseHelper db = com.elravan.gallerylock.db.DatabaseHelper.getInstance(app);
        return db.queryAll(db.getWritableDatabase(), "table_vault");
    }

    protected void savePassword(String password) {
        com.elravan.gallerylock.db.DatabaseHelper db = com.elravan.gallerylock.db.DatabaseHelper.getInstance(app);
        // The password table is created before the insert, so this works on a fresh database.
        db.createTable(db.getWritableDatabase(), "table_password");
        db.insertPassword(db.getWritableDatabase(), "table_password", password);
    }

    protected String savedPassword() {
        com.elravan.gallerylock.db.DatabaseHelper db = com.elravan.gallerylock.db.DatabaseHelper.getInstance(app);
        return db.queryPassword(db.getWritableDatabase(), "table_password");
    }

    /** The first view under view (itself included) whose text is text. */
    protected static View findByText(View view, String text) {
        // contentEquals compares characters, so styled or spanned text matches a plain string with
        // the same characters.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            // Depth-first with children in index order, so the first match in that order is
            // returned.
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The app's folder on the mounted storage, ending in "/". */
    protected static String root() {
        return ImageUtils.getSdCardPath();
    }
}
