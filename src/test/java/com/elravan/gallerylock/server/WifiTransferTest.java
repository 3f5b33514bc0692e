package com.elravan.gallerylock.server;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.elravan.gallerylock.AdvancedActivity;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.RobolectricHost;
import com.elravan.gallerylock.model.FileItem;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.vault.VaultService;
import com.elravan.gallerylock.util.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Wi-Fi transfer screen: its switch starts and stops CoreService's server on port 8880, which
 * lists and serves the vault's files and takes uploads into the "main" album.
 */
public class WifiTransferTest extends RobolectricHost {

    /**
     * Fixed content used as the source picture and as upload data; served and stored bytes are
     * compared to it exactly.
     */
    private static final byte[] PICTURE = "\u00ff\u00d8 picture bytes".getBytes();

    /**
     * Null until the first start intent arrives, and set back to null once the service has stopped
     * itself with the newest id.
     */
    private ServiceController<CoreService> service;
    /**
     * Counts up across every start command in a test, so each command gets a new id as Android
     * would give.
     */
    private int startId;

    @Before
    public void wifi() {
        // Every test begins on a connected Wi-Fi network named HomeNet unless it calls
        // setWifi(false) itself.
        setWifi(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void stopServer() {
        // Skipped when the service already stopped itself or never started.
        if (service != null) {
            service.destroy();
        }
    }

    private void setWifi(boolean connected) {
        // Builds a network info of type TYPE_WIFI, marked available, whose detailed state and
        // state both follow the flag, and registers it as the Wi-Fi network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** As MainActivity.onTransfer starts it. */
    private ActivityController<HttpServerActivity> open() {
        // setup() takes the screen through create, start, resume and visible before it is
        // returned.
        ActivityController<HttpServerActivity> controller = Robolectric.buildActivity(HttpServerActivity.class,
                new Intent(app, HttpServerActivity.class)).setup();
        idle();
        return controller;
    }

    /**
     * Runs the start intents the app sent in one CoreService, as Android would (the service ends
     * when it stops itself with the newest id), and delivers its state broadcasts. Returns how many.
     */
    private int runServiceCommands() {
        int count = 0;
        Intent intent;
        // Drains the start intents queued on the application, in order. Each must target
        // CoreService, and all go to one instance, created from the first intent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(CoreService.class.getName(), intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(CoreService.class, intent).create();
            }
            // Each command gets the next id, so after the loop startId holds the newest one.
            service.withIntent(intent).startCommand(0, ++startId);
            count++;
        }
        // A service that called stopSelf with the newest id is treated as ended and destroyed;
        // with an older id it keeps running. For example, a stop then a start get ids 1 and 2, and
        // only stopSelf(2) ends the service.
        if (service != null && shadowOf(service.get()).getStopSelfId() == startId) {
            service.destroy();
            service = null;
        }
        // Runs after the commands, so the state broadcasts they sent reach the screen before the
        // caller reads it.
        idle();
        return count;
    }

    private HttpServerActivity startThroughScreen() {
        HttpServerActivity activity = open().get();
        click(activity, R.id.operateSwitch);
        // From the stopped state, one click is expected to queue two intents, both run here.
        assertEquals("a stop, then a start", 2, runServiceCommands());
        return activity;
    }

    private static String text(HttpServerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String state(HttpServerActivity activity) {
        return activity.findViewById(R.id.connectView).getContentDescription().toString();
    }

    private static HttpURLConnection connect(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8880" + path).openConnection();
        // Timeouts keep a hung server from blocking the test: 5 s to connect and 20 s for each
        // read.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        return connection;
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        // For codes of 400 and above, HttpURLConnection's getInputStream throws, so the body is
        // taken from the error stream instead; this lets 400 and 404 replies be read too.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void assertPortClosed() throws IOException {
        try {
            // A refused connection throws ConnectException, which passes; any answer at all, even
            // an error code, fails the test.
            connect("/").getResponseCode();
            fail("port 8880 still answers");
        } catch (ConnectException expected) {
        }
    }

    private static HttpURLConnection upload(String fileName, byte[] data) throws IOException {
        HttpURLConnection connection = connect("/upload");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = connection.getOutputStream()) {
            // With a null name the part is a plain field named other with no filename, the case
            // the server must refuse; otherwise it is a file part named file.
            String field = fileName == null ? "name=\"other\"" : "name=\"file\"; filename=\"" + fileName + "\"";
            // The boundary must match XyZ from the Content-Type header; the closing delimiter adds
            // two dashes after it.
            out.write(("--XyZ\r\nContent-Disposition: form-data; " + field
                    + "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
        }
        // The body is complete once the output stream closes; the caller's getResponseCode then
        // reads the reply.
        return connection;
    }

    private static File picture(String name) throws IOException {
        // Writes the raw PICTURE bytes rather than an encoded image, so downloads and stored
        // copies can be compared byte for byte.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PICTURE);
        }
        return file;
    }


    /**
     * Collects each non-loopback IPv4 address of the machine running the test; IPv6 and loopback
     * addresses are left out.
     */
    private static Set<String> machineAddresses() throws IOException {
        Set<String> addresses = new HashSet<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    addresses.add(address.getHostAddress());
                }
            }
        }
        return addresses;
    }

    @Test
    public void switchStartsTheServerWhichListsAndServesTheVault() throws Exception {
        File original = picture("beach.jpg");
        ArrayList<FileItem> add = new ArrayList<>();
        add.add(new FileItem(-1, original.getPath(), "beach.jpg", 640, 480, false, false));
        // Puts the picture into the main album through the app's own import, so the server has one
        // vault row to list.
        VaultService.hideFilesCopy(app, new ArrayList<>(add), add, "main", null, 1);

        HttpServerActivity activity = startThroughScreen();
        Matcher address = Pattern.compile("http://(.+):8880/").matcher(text(activity, R.id.path));
        assertTrue(text(activity, R.id.path), address.matches());
        assertTrue(address.group(1), machineAddresses().contains(address.group(1)));
        assertTrue(text(activity, R.id.wifiName).contains("HomeNet"));
        assertEquals("Running", state(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.operateSwitch).getVisibility());

        String page = new String(read(connect("/")), "UTF-8");
        assertTrue(page, page.contains("beach.jpg"));
        // Follows the first download link in the listing, so the link format the page produces is
        // itself tested.
        Matcher link = Pattern.compile("href=\"(/download\\?file=[^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        HttpURLConnection download = connect(link.group(1));
        assertEquals(200, download.getResponseCode());
        assertArrayEquals(PICTURE, read(download));
    }

    @Test
    public void uploadedPictureGoesIntoTheMainAlbum() throws Exception {
        startThroughScreen();
        HttpURLConnection response = upload("sunset.jpg", PICTURE);
        assertEquals(200, response.getResponseCode());

        // One upload makes exactly one row: in main, typed picture, with the uploaded name kept in
        // its path and the bytes unchanged in the vault copy under picture/.safeBox/.
        List<MediaItem> rows = vaultRows();
        assertEquals(1, rows.size());
        MediaItem row = rows.get(0);
        assertEquals("main", row.albumKey);
        assertEquals("picture", row.type);
        assertEquals("sunset.jpg", new File(row.path).getName());
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(row.encryptPath).toPath()));
        assertTrue(row.encryptPath.startsWith(root() + "picture/.safeBox/"));
        // The album store must hold the same list as the rows, which shows the upload also updated
        // the album.
        assertEquals(rows, AlbumStorage.getInstance(app).load("main"));
    }

    @Test
    public void switchAgainOrLeavingTheScreenStopsTheServer() throws Exception {
        HttpServerActivity activity = startThroughScreen();
        click(activity, R.id.operateSwitch);
        // A second click while running queues a single intent, after which the port must be
        // closed.
        assertEquals(1, runServiceCommands());
        assertEquals("", text(activity, R.id.path));
        assertEquals("Stopped", state(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.operateSwitch).getVisibility());
        assertPortClosed();

        // A new screen left running must stop the server when it is destroyed; destroying it
        // queues exactly one intent.
        ActivityController<HttpServerActivity> screen = open();
        click(screen.get(), R.id.operateSwitch);
        runServiceCommands();
        assertEquals(200, connect("/").getResponseCode());
        screen.pause().stop().destroy();
        assertEquals(1, runServiceCommands());
        assertPortClosed();
    }

    @Test
    public void withoutWifiTheSwitchOnlyShowsTheNoWifiDialog() {
        // With Wi-Fi down, the click shows the no-Wi-Fi message, queues no service and leaves the
        // try count at its starting 3.
        setWifi(false);
        HttpServerActivity activity = open().get();
        click(activity, R.id.operateSwitch);

        assertEquals(activity.getString(R.string.noWifiConnected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Stopped", state(activity));
        assertEquals(3, ImageUtils.getTryCount(app));
    }

    @Test
    public void triesUsedUpShowTheTipWhoseConfirmOpensAdvanced() {
        // With no tries left, the tip shows 0, the switch queues no service, and confirming the
        // tip opens AdvancedActivity.
        ImageUtils.setParam(app, "tryCount", 0);
        HttpServerActivity activity = open().get();
        assertEquals(activity.getString(R.string.tryTip, 0), text(activity, R.id.tryTipText));
        click(activity, R.id.operateSwitch);
        assertNull(shadowOf(app).getNextStartedService());

        // The tip is a support-library AlertDialog, so it is read through ShadowDialog rather than
        // ShadowAlertDialog as above.
        android.support.v7.app.AlertDialog tip = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvancedActivity.class.getName(), next.getComponent().getClassName());
    }

    // ---- the rules these rest on

    @Test
    public void eachStartSpendsATryAndTheLastOneBlocksTheNextStart() {
        // Starting from 2 tries, the loop turns the server on then off twice. Each turn-on spends
        // one try, going from 2 to 1 and then from 1 to 0, and the tip text follows. With 0 left,
        // the next click starts nothing and shows the tip dialog.
        ImageUtils.setParam(app, "tryCount", 2);
        HttpServerActivity activity = open().get();
        for (int left = 1; left >= 0; left--) {
            click(activity, R.id.operateSwitch);
            runServiceCommands();
            assertEquals(left, ImageUtils.getTryCount(app));
            assertEquals(activity.getString(R.string.tryTip, left), text(activity, R.id.tryTipText));
            click(activity, R.id.operateSwitch);
            runServiceCommands();
        }

        click(activity, R.id.operateSwitch);
        assertNull("the last try is spent on this screen", shadowOf(app).getNextStartedService());
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void premiumHidesTheTipAndSpendsNoTry() throws Exception {
        // A purchased flag hides the tip layout, and starting spends no try, so the count stays 3.
        ImageUtils.setParam(app, "purchased", true);
        HttpServerActivity activity = startThroughScreen();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutTryTip).getVisibility());
        assertEquals("Running", state(activity));
        assertEquals(3, ImageUtils.getTryCount(app));
    }

    @Test
    public void portInUseLeavesTheScreenStoppedAndSpendsNoTry() throws Exception {
        // Holding port 8880 keeps the server from binding, so the screen must fall back to Stopped
        // with no address and no try spent; the socket closes when the block ends.
        try (ServerSocket taken = new ServerSocket(8880)) {
            HttpServerActivity activity = startThroughScreen();
            assertEquals("Stopped", state(activity));
            assertEquals("", text(activity, R.id.path));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.operateSwitch).getVisibility());
            assertEquals(3, ImageUtils.getTryCount(app));
        }
    }

    @Test
    public void downloadServesOnlyFilesWithAVaultRow() throws Exception {
        File outside = picture("private.jpg");
        File stray = new File(root() + "picture/.safeBox/stray");
        stray.getParentFile().mkdirs();
        Files.write(stray.toPath(), PICTURE);
        startThroughScreen();

        // Each name must get 404: a file in the vault folder with no row, an absolute path outside
        // the vault, a relative path climbing out of it, and an empty name.
        for (String name : new String[]{stray.getName(), outside.getPath(), "../../../DCIM/private.jpg", ""}) {
            HttpURLConnection response = connect("/download?file=" + java.net.URLEncoder.encode(name, "UTF-8"));
            assertEquals(name, 404, response.getResponseCode());
        }
    }

    @Test
    public void uploadWithoutAFileIsRefused() throws Exception {
        startThroughScreen();
        HttpURLConnection response = upload(null, PICTURE);
        assertEquals(400, response.getResponseCode());
        // The vault folder may not exist at all, so a null listing counts as empty.
        String[] vault = new File(root() + "picture/.safeBox/").list();
        assertTrue(vault == null || vault.length == 0);
    }
}
