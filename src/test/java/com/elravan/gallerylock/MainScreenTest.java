/*
 * Drives MainActivity under Robolectric. Album rows are read from the albumList RecyclerView, and
 * albums are seeded through VaultService.hideFilesCopy by hide(). State is checked through
 * AlbumStorage, ImageUtils params, started intents, dialogs and toasts. The helpers find rows by
 * their visible text and climb to the RecyclerView's child, so no test depends on row positions.
 * The tests cover album counts including the recycle bin, the refresh after a restart, adding and
 * deleting albums, the persisted "keys" list, each side-menu row, the refused redeem code, the
 * exit screen, the launcher camera shortcut with its single prompt, and a destroyed main screen
 * ignoring a later import.
 */
package com.elravan.gallerylock;

import android.app.Dialog;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravan.gallerylock.camera.CameraActivity;
import com.elravan.gallerylock.googleDrive.GoogleDriveDataListActivity;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.server.HttpServerActivity;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.google.GoogleGuideDialog;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.vault.VaultService;
import com.elravan.gallerylock.util.ImageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: album list, add and delete album, side menu, redeem code and back.
 */
public class MainScreenTest extends RobolectricHost {

    private MainActivity startMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The album list fills asynchronously, so this waits for the first row instead of reading
        // an empty list.
        waitFor(() -> list(main).getChildCount() > 0);
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.albumList);
    }

    /** The rows as "name=count", top to bottom. */
    private static String rows(MainActivity main) {
        ArrayList<String> out = new ArrayList<>();
        RecyclerView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes text like "Pictures=2", from its name and size labels.
            out.add(((TextView) row.findViewById(R.id.albumName)).getText() + "="
                    + ((TextView) row.findViewById(R.id.albumSize)).getText());
        }
        return String.join(" ", out);
    }

    private static View rowOf(View view) {
        // Climbs from the found view until its parent is the RecyclerView, so the result is the
        // whole row; the view must sit inside a RecyclerView.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static View row(MainActivity main, String name) {
        return rowOf(findByText(list(main), name));
    }

    private static void deleteAlbum(MainActivity main, String name) throws Exception {
        row(main, name).findViewById(R.id.albumDelete).performClick();
        idle();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Taken after the confirm click but before the asynchronous removal, so the wait is for
        // exactly one row fewer.
        int rows = list(main).getChildCount();
        waitFor(() -> list(main).getChildCount() == rows - 1);
    }


    /** Clicks a side menu row (the row holding the text). */
    private static void side(MainActivity main, int text) {
        ((View) findByText(main.findViewById(R.id.navigationViewContainer), main.getString(text)).getParent()).performClick();
        // Flushes the looper so the menu action, such as a started intent or a shown dialog,
        // exists before the caller checks it.
        idle();
    }

    private static String started(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private static int icon(MainActivity main, int id) {
        // The resource id the drawable was created from shows which switch mipmap is displayed.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Puts new files into an album through the app's own import (after the first start's recovery scan). */
    static void hide(Context context, String album, String... names) throws Exception {
        // "recovery" is set to 2 before the import, putting the app in the state its own comment
        // describes.
        ImageUtils.setParam(context, "recovery", 2);
        ArrayList<FileItem> add = new ArrayList<>();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        for (String name : names) {
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Each file's content is its own name, so no two files have the same bytes.
                out.write(name.getBytes());
            }
            // The last two arguments follow the extension: true for .mp4 and for .gif.
            add.add(new FileItem(0, file.getPath(), name, 10, 10, name.endsWith(".mp4"), name.endsWith(".gif")));
        }
        VaultService.hideFilesCopy(context, new ArrayList<FileItem>(), add, album, null, add.size());
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void nameAlbum(MainActivity main, String name) {
        click(main, R.id.operateAddAlbum);
        ((EditText) dialog().findViewById(R.id.createAlbumName)).setText(name);
        // Idles after the OK click so the album row appears before the next assert.
        dialog().findViewById(R.id.createAlbumOk).performClick();
        idle();
    }

    @Test
    public void listsTheAlbumsWithCountsAndOpensThem() throws Exception {
        hide(app, "main", "a.jpg", "b.jpg", "c.jpg");
        hide(app, "video", "v.mp4");
        ArrayList<MediaItem> items = (ArrayList<MediaItem>) AlbumStorage.getInstance(app).load("main");
        // The first of the three imported items is recycled, which gives Pictures=2 and Recycle
        // bin=1 below.
        VaultService.recycleVaultItems(app, items, new ArrayList<>(items.subList(0, 1)));

        MainActivity main = startMain();
        // Rows show display names, while storage uses keys such as "main" and "video".
        assertEquals("Pictures=2 Videos=1 Important=0 Recycle bin=1", rows(main));

        row(main, "Videos").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), open.getComponent().getClassName());
        // The album is passed to FolderActivity by its storage key in the "key" extra, not by its
        // display name.
        assertEquals("video", open.getStringExtra("key"));
        row(main, "Recycle bin").performClick();
        assertEquals(RecycleActivity.class.getName(), started(main));
    }

    @Test
    public void backOnTheMainScreenTheRowsShowTheTrueCounts() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor(() -> list(main).getChildCount() > 0);
        // The screen is stopped before the changes, so only the restart path can bring the counts
        // up to date.
        controller.pause().stop();
        // an import in the album's own screen, then a delete there
        hide(app, "main", "a.jpg", "b.jpg", "c.jpg");
        ArrayList<MediaItem> items = (ArrayList<MediaItem>) AlbumStorage.getInstance(app).load("main");
        // Unlike the first test, this one saves the list that recycleVaultItems returns back to
        // storage.
        AlbumStorage.getInstance(app).save("main",
                VaultService.recycleVaultItems(app, new ArrayList<>(items), new ArrayList<>(items.subList(0, 1))));

        // Takes the same lifecycle path as returning to the screen from another activity.
        controller.restart().start().resume();
        idle();
        assertEquals("Pictures=2 Videos=0 Important=0 Recycle bin=1", rows(main));
    }

    @Test
    public void addAlbumGoesBeforeTheRecycleBin() throws Exception {
        MainActivity main = startMain();
        // A blank name adds nothing, and " Trips " is trimmed, so the key is stored as "Trips".
        nameAlbum(main, "  ");
        nameAlbum(main, " Trips ");
        idle();
        assertEquals("Pictures=0 Videos=0 Important=0 Trips=0 Recycle bin=0", rows(main));
        // New album keys go in just before "recycleBin", which stays last.
        assertEquals(Arrays.asList("main", "video", "important", "Trips", "recycleBin"),
                AlbumStorage.getInstance(app).load("keys"));

        // A name equal to an existing one, after trimming, toasts alumExist and adds no row, so
        // five rows remain.
        nameAlbum(main, "Trips");
        assertEquals(main.getString(R.string.alumExist), ShadowToast.getTextOfLatestToast());
        assertEquals(5, list(main).getChildCount());
    }

    @Test
    public void deletingAnAlbumBinsItsItems() throws Exception {
        hide(app, "Trips", "a.jpg", "b.jpg");
        MainActivity main = startMain();
        // An album created by an import is listed before the seeded albums.
        assertEquals("Trips=2 Pictures=0 Videos=0 Important=0 Recycle bin=0", rows(main));
        // Seeded albums such as Pictures hide their delete button.
        assertEquals(View.GONE, row(main, "Pictures").findViewById(R.id.albumDelete).getVisibility());

        deleteAlbum(main, "Trips");
        // Both of the album's items move to the recycle bin, giving a count of 2, and the album's
        // row disappears.
        assertEquals("Pictures=0 Videos=0 Important=0 Recycle bin=2", rows(main));
        assertEquals(0, vaultRows().size());
        // Deleting the album also removes its stored item list.
        assertNull(AlbumStorage.getInstance(app).load("Trips"));
    }

    @Test
    public void keysSurviveARestartAndTheSeededAlbumsComeOnce() throws Exception {
        MainActivity main = startMain();
        nameAlbum(main, "Trips");
        deleteAlbum(main, "Videos");
        // A second start reads the saved keys, so the deleted Videos does not come back and the
        // seeded albums are not added twice.
        main = startMain();
        assertEquals("Pictures=0 Important=0 Trips=0 Recycle bin=0", rows(main));
    }

    @Test
    public void sideMenu() throws Exception {
        MainActivity main = startMain();
        int[] rows = {R.string.la_side_premium, R.string.la_side_transfer, R.string.la_side_invaders,
                R.string.la_side_similar, R.string.la_side_drive};
        Class<?>[] screens = {AdvancedActivity.class, HttpServerActivity.class, InvaderActivity.class,
                SimilarActivity.class, GoogleDriveDataListActivity.class};
        // The rows and screens arrays are paired by index, and each side-menu row must start the
        // screen at the same index.
        for (int i = 0; i < rows.length; i++) {
            side(main, rows[i]);
            assertEquals(screens[i].getName(), started(main));
        }

        // Mute starts switched on, so the toggle below must turn it off.
        assertEquals(R.mipmap.switch_open, icon(main, R.id.setting_mute));
        side(main, R.string.la_side_mute);
        side(main, R.string.la_side_delete);
        assertEquals(R.mipmap.switch_close, icon(main, R.id.setting_mute));
        assertEquals(R.mipmap.switch_close, icon(main, R.id.setting_delete));
        // Both toggles are persisted as false; the default of true shows the param was really
        // written.
        assertEquals(false, ImageUtils.getParam(app, "video_mute", true));
        assertEquals(false, ImageUtils.getParam(app, "delete_origin", true));

        side(main, R.string.la_side_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The shared text must end with this package's store-details link.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("details?id=" + app.getPackageName()));
        side(main, R.string.la_side_contact);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        side(main, R.string.la_side_rate);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the rate dialog stores "praise" as true; the next line drains the intent that
        // the confirmation started.
        assertEquals(true, ImageUtils.getParam(app, "praise", false));
        shadowOf(main).getNextStartedActivity();
        // Once "praise" is set, rate opens the market URI directly, with no dialog.
        side(main, R.string.la_side_rate);
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(main).getNextStartedActivity().getData().toString());

        main.findViewById(R.id.gdpr).performClick();
        idle();
        assertEquals("GDPR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        findByText(main.findViewById(R.id.navigationViewContainer), main.getString(R.string.la_side_google_guide)).performClick();
        idle();
        assertTrue(dialog() instanceof GoogleGuideDialog && dialog().isShowing());

        // A fresh instance reads the stored switch params, so both icons are already closed.
        main = startMain();
        assertEquals(R.mipmap.switch_close, icon(main, R.id.setting_mute));
        assertEquals(R.mipmap.switch_close, icon(main, R.id.setting_delete));
    }

    @Test
    public void redeemCodeIsRefused() throws Exception {
        MainActivity main = startMain();
        side(main, R.string.la_side_redeem);
        dialog().findViewById(R.id.redemptionExchange).performClick();
        idle();
        assertEquals(main.getString(R.string.errorRedemptionCode), ShadowToast.getTextOfLatestToast());
        // Clears the toasts so the second check cannot pass on the first toast.
        ShadowToast.reset();

        side(main, R.string.la_side_redeem);
        ((EditText) dialog().findViewById(R.id.redemptionCode)).setText("GIFT-2024");
        dialog().findViewById(R.id.redemptionExchange).performClick();
        idle();
        assertEquals(main.getString(R.string.errorRedemptionCode), ShadowToast.getTextOfLatestToast());
        // Neither the static flag nor the stored purchase changes after a refused code.
        assertFalse(AppState.premium);
        assertFalse(AppState.isPurchased(app));
    }

    @Test
    public void backAsksBeforeQuitting() throws Exception {
        hide(app, "main", "a.jpg");
        MainActivity main = startMain();
        main.onBackPressed();
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // The same exit intent builds two separate ExitActivity instances, one per choice.
        ExitActivity notNow = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
        click(notNow, R.id.notNow);
        assertTrue(notNow.isFinishing());
        // Not now finishes only the exit screen and leaves the main screen running.
        assertFalse(main.isFinishing());

        ExitActivity quit = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
        click(quit, R.id.quit);
        assertTrue(quit.isFinishing());
        // Quit finishes the main screen as well.
        assertTrue(main.isFinishing());
        assertNull("the album lists are dropped on quit", AlbumStorage.getInstance(app).load("main"));
    }

    private ArrayList<Intent> shortcuts() {
        ArrayList<Intent> out = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // This is the broadcast action that launchers receive for shortcut installs; other
            // broadcasts are ignored.
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                out.add(intent);
            }
        }
        return out;
    }

    @Test
    public void firstStartAddsTheCameraShortcutAndALaterStartAsksOnce() throws Exception {
        startMain();
        // The shortcut broadcast is sent asynchronously on the first start.
        waitFor(() -> shortcuts().size() == 1);
        assertEquals("Camera+", shortcuts().get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = shortcuts().get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());

        startMain();
        // The second start only raises "firstqueryquick" to 1 and shows no dialog. The third start
        // raises it to 2 and asks.
        waitFor(() -> (int) ImageUtils.getParam(app, "firstqueryquick", 0) == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        startMain();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(2, ImageUtils.getParam(app, "firstqueryquick", 0));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.quickkey_yes).performClick();
        idle();
        // Answering yes sends a second install broadcast.
        assertEquals(2, shortcuts().size());
    }

    /** A launcher that has the camera shortcut. */
    public static class Launcher extends ContentProvider {
        /**
         * Static so the test can see that the launcher was queried; the test resets it before each
         * use.
         */
        static boolean asked;

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"title"});
            // Only a query whose first selection argument is "Camera+" on the /favorites path gets
            // a row; any other query gets an empty cursor. args must not be null.
            if ("Camera+".equals(args[0]) && uri.getPath().equals("/favorites")) {
                cursor.addRow(new Object[]{"Camera+"});
            }
            asked = true;
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void noQuestionWhileTheLauncherHasTheShortcut() throws Exception {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "launcher.settings";
        provider.readPermission = "com.android.launcher.permission.READ_SETTINGS";
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.android.launcher";
        launcher.providers = new ProviderInfo[]{provider};
        // Installs a launcher package that declares the "launcher.settings" provider with its read
        // permission, so the app can find and query it.
        shadowOf(app.getPackageManager()).installPackage(launcher);
        Robolectric.setupContentProvider(Launcher.class, "launcher.settings");
        Launcher.asked = false;
        // the third start
        ImageUtils.setParam(app, "firstopenapp", true);
        ImageUtils.setParam(app, "firstqueryquick", 1);

        startMain();
        waitFor(() -> Launcher.asked);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Because the launcher already has the shortcut, "firstqueryquick" stays at 1 and no
        // dialog is shown.
        assertEquals(1, ImageUtils.getParam(app, "firstqueryquick", 0));
    }

    @Test
    public void aClosedMainScreenHearsNoMoreOfTheImports() throws Exception {
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> list(closed.get()).getChildCount() > 0);
        // The screen is destroyed before the import starts.
        closed.pause().stop().destroy();
        int toasts = ShadowToast.shownToastCount();

        // an import cancelled after the main screen has gone
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/late.png");
        file.getParentFile().mkdirs();
        file.createNewFile();
        ArrayList<FileItem> add = new ArrayList<>(Arrays.asList(new FileItem(0, file.getPath(), "late.png", 10, 10, false, false)));
        // The callback clears the processing flag when the import ends.
        VaultService.hideFilesCopy(app, new ArrayList<>(add), add, "main", done -> ImageUtils.setProcessing(false), 1);
        idle();
        assertTrue(ImageUtils.isCancelled());
        // No toast from the destroyed screen appears for the cancelled import.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
