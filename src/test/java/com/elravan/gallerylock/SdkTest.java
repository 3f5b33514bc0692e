/*
 * Drives the app's SDK wrapper through real screens and direct calls. It covers ad requests that
 * fail at once, lifecycle lines written to a file in batches, the remote config read at setup,
 * update and rating prompts that open store links, and a GDPR dialog that needs an open screen.
 * restartWithConfig stands for a new process: it stores a config string, clears the SDK's static
 * context and config, and runs App.onCreate again. Tests that change the config must call it
 * before starting a screen.
 */
package com.elravan.gallerylock;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;

import com.android.client.SdkManager;
import com.android.client.SyncStateListener;
import com.android.core.FileLogger;
import com.android.core.SettingsStore;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.util.ImageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK layer the screens run through: no ads, the SDK log, the stored remote config and the
 * store links.
 */
public class SdkTest extends RobolectricHost {

    /**
     * The query tail that every rating link carries, whether it goes to the store app or to the
     * web page.
     */
    private static final String REFERRER =
            "&referrer=utm_source%3Dandroid%26utm_campaign%3Drate%26utm_medium%3D0_com.elravan.gallerylock";

    private <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup takes the screen to resumed and visible; idle then runs the work it posted while
        // starting.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** A new process: the SDK's statics are gone and App.onCreate sets the SDK up again. */
    private void restartWithConfig(String cf) throws Exception {
        // A null config keeps whatever is already stored, so only the restart itself takes effect.
        if (cf != null) {
            SettingsStore.getInstance().put("cf", cf);
        }
        // Both statics are cleared so that onCreate cannot reuse what the earlier setup left.
        setStatic(SdkManager.class, "appContext", null);
        setStatic(SdkManager.class, "remoteConfig", null);
        app.onCreate();
    }

    private File logFile() {
        return new File(app.getExternalFilesDir(""), "log");
    }

    private List<String> logLines() throws Exception {
        // A missing file reads as no lines, so callers can poll before the first flush.
        return logFile().exists() ? Files.readAllLines(logFile().toPath(), StandardCharsets.UTF_8)
                : new ArrayList<String>();
    }

    @Test
    public void screensRunThroughTheSdkWithoutAds() throws Exception {
        // clean install: the calculator asks for a new password twice, then the splash opens
        ActivityController<Calculator> calculator = start(Calculator.class, null);
        // Eight presses of the one key give the two password entries the calculator asks for.
        for (int i = 0; i < 8; i++) {
            click(calculator.get(), R.id.num_one);
        }
        // Robolectric records started activities instead of launching them, so each recorded
        // intent is replayed into a new controller.
        Intent splashIntent = shadowOf(calculator.get()).getNextStartedActivity();
        ActivityController<SplashActivity> splash = start(SplashActivity.class, splashIntent);
        click(splash.get(), R.id.layoutCancel);
        ActivityController<MainActivity> main =
                start(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity());
        // MainActivity finishes first-run setup off the main thread; the test waits until the keys
        // are stored and the first-open flag is set.
        waitFor(() -> AlbumStorage.getInstance(app).load("keys") != null
                && (boolean) ImageUtils.getParam(app, "firstopenapp", false));

        final List<String> answers = new ArrayList<>();
        // With no ads, the failure callback runs before showAd returns, which the count check
        // right after relies on.
        SdkManager.showAd("custom", new SyncStateListener() {
            @Override
            public void onSyncFailed() {
                answers.add("no ad");
            }
        });
        assertEquals("answered at once", 1, answers.size());

        main.get().onBackPressed();
        // Each screen is torn down in reverse order of starting, so none outlives the test.
        start(ExitActivity.class, shadowOf(main.get()).getNextStartedActivity()).pause().stop().destroy();
        main.pause().stop().destroy();
        splash.pause().stop().destroy();
        calculator.pause().stop().destroy();
    }

    @Test
    public void loggerAppendsBatchesToTheLogFile() throws Exception {
        // One full calculator lifecycle logs one line per step, but nothing reaches the file until
        // a flush.
        start(Calculator.class, null).pause().stop().destroy();
        assertFalse("lines are kept until a flush", logFile().exists());
        FileLogger.flush();
        waitFor(() -> logLines().contains("onDestroy!"));
        List<String> lifecycle = logLines();
        List<String> steps = Arrays.asList("onStart!", "onResume!", "onPause!", "onStop!", "onDestroy!");
        // Other lines may sit between the lifecycle steps; only their order is checked.
        assertEquals(steps, lifecycle.stream().filter(steps::contains).collect(Collectors.toList()));

        // The 63 lines stay buffered and the file is unchanged; the 64th line fills the batch, and
        // all 64 are written together.
        for (int i = 0; i < 63; i++) {
            FileLogger.log("line " + i);
        }
        assertEquals(lifecycle, logLines());
        FileLogger.log("line 63");
        // The batch is written off the calling thread, so the file is polled until it has grown by
        // exactly 64 lines.
        waitFor(() -> logLines().size() == lifecycle.size() + 64);
        assertEquals("line 0", logLines().get(lifecycle.size()));
        assertEquals("line 63", logLines().get(lifecycle.size() + 63));
    }

    @Test
    public void remoteConfigIsReadAtSetup() throws Exception {
        // With no config stored yet, the remote data reads as an empty JSON object.
        assertEquals("{}", SdkManager.getRemoteData());
        // Only the data member comes back; the ads and analyse members do not show in it.
        restartWithConfig("{\"data\":{\"version\":7},\"ads\":{},\"analyse\":[]}");
        assertEquals("{\"version\":7}", SdkManager.getRemoteData());
        // A config with no data member falls back to the empty object.
        restartWithConfig("{\"ads\":{}}");
        assertEquals("{}", SdkManager.getRemoteData());
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        // A version equal to the installed one must not prompt; only a higher one does.
        int versionCode = ImageUtils.getVersionCode(app);
        restartWithConfig("{\"data\":{\"version\":" + versionCode + "}}");
        start(Calculator.class, null);
        assertNull(ShadowDialog.getLatestDialog());

        restartWithConfig("{\"data\":{\"version\":" + (versionCode + 1) + "}}");
        Calculator calculator = start(Calculator.class, null).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(calculator).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Accepting the update opens the market link for this package, with no referrer.
        assertEquals("market://details?id=com.elravan.gallerylock", store.getDataString());
    }

    @Test
    public void firstOpenIsKeptAndRatingOpensTheStoreWithReferrer() throws Exception {
        // The first-open time was stored when the app was set up for this test; a restart must
        // leave it unchanged.
        long firstOpen = SettingsStore.getInstance().getLong("FIRST_OPEN", 0L);
        assertTrue(firstOpen > 0);
        Thread.sleep(2); // a later start has a later clock
        restartWithConfig(null);
        assertEquals(firstOpen, SettingsStore.getInstance().getLong("FIRST_OPEN", 0L));

        // the Play Store app is there; the second start of the vault asks for a rating
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Installing a package with the store app's name makes the rating link target that app, as
        // the package check below shows.
        shadowOf(app.getPackageManager()).installPackage(store);
        // Sets the stored evaluation value so that this start of MainActivity shows the rating
        // dialog.
        ImageUtils.setParam(app, "evaluation", 2);
        start(MainActivity.class, null);
        waitFor(() -> AlbumStorage.getInstance(app).load("keys") != null
                && (boolean) ImageUtils.getParam(app, "firstopenapp", false));
        Dialog praise = ShadowDialog.getLatestDialog();
        ((AlertDialog) praise).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The rating intent is started from the application, so it is read from the app's shadow,
        // not the activity's.
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", rate.getPackage());
        assertEquals("market://details?id=com.elravan.gallerylock" + REFERRER, rate.getDataString());
    }

    @Test
    public void withoutTheStoreAppRatingOpensTheWebPage() {
        // No store package is installed here, so the link goes to the web page and names no target
        // package.
        SdkManager.rateApp();
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertNull(rate.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.elravan.gallerylock" + REFERRER,
                rate.getDataString());
    }

    @Test
    public void unreadableConfigLeavesNoDataAndNoDialog() throws Exception {
        // The JSON lacks its final closing brace; it cannot be parsed, so there is no data and no
        // update prompt.
        restartWithConfig("{\"data\":{\"version\":99}");
        assertEquals("{}", SdkManager.getRemoteData());
        start(Calculator.class, null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theGdprDialogShowsOnlyOnAScreenThatIsOpen() throws Exception {
        // App has set the SDK up, but no screen has started yet
        SdkManager.resetGdpr();
        idle();
        // No dialog appears while no screen exists.
        assertNull(ShadowDialog.getLatestDialog());

        ActivityController<Calculator> calculator = start(Calculator.class, null);
        SdkManager.resetGdpr();
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        shown.dismiss();

        calculator.get().finish();
        calculator.pause().stop().destroy();
        SdkManager.resetGdpr();
        idle();
        // After the screen is finished and destroyed, a further reset shows nothing new, so the
        // latest dialog is still the dismissed one.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }
}
