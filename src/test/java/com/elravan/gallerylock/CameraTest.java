/*
 * Tests the camera screen and the calculator's use of the front camera, using Robolectric's camera
 * shadows. Every test starts from two registered cameras, id 0 facing back and id 1 facing front,
 * plus a created vault table. open builds CameraActivity and runs its posted work. landed checks
 * each shot or recording: it requires exactly one item, present both in the album storage and in
 * the vault rows and stored under picture/.safeBox. cameraOf reads a manager's private camera
 * field by reflection, to see whether a camera is open, previewing or released.
 */
package com.elravan.gallerylock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;

import com.elravan.gallerylock.camera.CameraActivity;
import com.elravan.gallerylock.camera.CameraController;
import com.elravan.gallerylock.db.DatabaseHelper;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.camera.CameraManager;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.vault.VaultService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen shoots straight into an album of the vault; the calculator watches through
 * the front camera.
 */
public class CameraTest extends RobolectricHost {

    @Before
    public void cameras() {
        // Clears camera infos left by earlier tests, so that only these two ids exist.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // the camera opens from the albums, whose loading has created the vault table
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // Storing a shot needs the vault table, so the test creates it directly instead of going
        // through the albums.
        db.createTable(db.getWritableDatabase(), "table_vault");
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // ShadowCamera reports registered infos by id, so Camera.open(id) and the facing checks
        // see these values.
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The intent FolderActivity's camera button sends for its album. */
    private ActivityController<CameraActivity> open(Intent intent) {
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // Runs the work the activity posted during setup before the test clicks anything.
        idle();
        return controller;
    }

    private Intent forAlbum(String key) {
        return new Intent(app, CameraActivity.class).putExtra("key", key);
    }


    /** Checks one new item of the given type landed in the album, and returns it. */
    private MediaItem landed(String album, String type) {
        ArrayList<MediaItem> list = (ArrayList<MediaItem>) AlbumStorage.getInstance(app).load(album);
        // Exactly one item is allowed, so a second stored copy fails here.
        assertEquals(1, list.size());
        MediaItem item = list.get(0);
        assertEquals(type, item.type);
        assertEquals(album, item.albumKey);
        File file = new File(item.encryptPath);
        assertTrue(file.isFile());
        // The encrypted copy must sit in the safeBox folder under the test root.
        assertEquals(new File(root() + "picture/.safeBox/"), file.getParentFile());
        // The vault table must hold the same path and album as the album storage.
        ArrayList<MediaItem> rows = vaultRows();
        assertEquals(1, rows.size());
        assertEquals(item.encryptPath, rows.get(0).encryptPath);
        assertEquals(album, rows.get(0).albumKey);
        return item;
    }

    /** Robolectric's camera shoots empty pictures; this one shoots a real 40x30 JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Encoded once, when the class is initialised, and shared by every instance; each shot
         * begins with these bytes.
         */
        static final byte[] JPEG = jpeg();
        @RealObject
        private Camera real;
        /** Each later shot of this camera is one byte longer, so shots tell apart. */
        private int shots;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // Arrays.copyOf pads with zero bytes, and shots++ yields the old count. The first shot
            // is therefore JPEG.length bytes and the second JPEG.length + 1.
            jpeg.onPictureTaken(Arrays.copyOf(JPEG, JPEG.length + shots++), real);
        }

        private static byte[] jpeg() {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Encodes a new 40x30 RGB image with ImageIO, giving a decodable JPEG whose size
                // the preview test checks.
                ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
                return out.toByteArray();
            } catch (IOException e) {
                // Writing to memory should not fail; if it does, the AssertionError makes the
                // class's static initialisation fail.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void photoLandsInTheAlbum() throws Exception {
        CameraActivity camera = open(forAlbum("holiday")).get();
        final ImageView preview = camera.findViewById(R.id.picturePhoto);

        click(camera, R.id.cameraAction);

        MediaItem item = landed("holiday", "picture");
        assertTrue(item.path.startsWith(root() + "Camera/IMG_"));
        // The stored file has exactly the first shot's length, so the shot is stored whole and
        // without padding.
        assertEquals(JpegCamera.JPEG.length, new File(item.encryptPath).length());
        // the preview shows the 40x30 shot
        waitFor(() -> preview.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 40);
        // The preview bitmap appears only later, hence the wait above for width 40. Height 30
        // completes the match with the shot's size.
        assertEquals(30, ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void twoShotsInOneSecondUnlockToTwoFiles() throws Exception {
        CameraActivity camera = open(forAlbum("holiday")).get();
        // Waits until the clock is in the first half of a second, so that both shots, 2 ms apart,
        // fall in the same whole second.
        while (System.currentTimeMillis() % 1000 > 500) {
            Thread.sleep(10);
        }
        click(camera, R.id.cameraAction);
        Thread.sleep(2);
        click(camera, R.id.cameraAction);
        // Both shots must be kept, even though they were taken within one second.
        ArrayList<MediaItem> shots = (ArrayList<MediaItem>) AlbumStorage.getInstance(app).load("holiday");
        assertEquals(2, shots.size());

        // as FolderActivity's unlock of both
        VaultService.restoreVaultItems(app, new ArrayList<>(shots), new ArrayList<>(shots), null, "holiday");
        // Restored files of L and L + 1 bytes give a set of two lengths. If one file had replaced
        // the other, both paths would report the same length and the set would hold one entry.
        TreeSet<Long> lengths = new TreeSet<>();
        for (MediaItem shot : shots) {
            lengths.add(new File(shot.path).length());
        }
        assertEquals(new TreeSet<>(Arrays.asList((long) JpegCamera.JPEG.length, JpegCamera.JPEG.length + 1L)), lengths);
    }

    @Test
    public void videoLandsInTheAlbum() {
        CameraActivity camera = open(forAlbum("trips")).get();
        click(camera, R.id.actionType);
        click(camera, R.id.cameraAction);
        // The first action press starts recording, and nothing is stored until the second press
        // stops it.
        assertNull("nothing is filed while recording", AlbumStorage.getInstance(app).load("trips"));
        click(camera, R.id.cameraAction);

        MediaItem item = landed("trips", "video");
        assertTrue(item.path.startsWith(root() + "Camera/VID_"));
        // once the video is saved the camera switches again
        click(camera, R.id.cameraExchange);
        // 1 is the front camera registered in cameras().
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void theCameraPreviewsOnlyOnceBothPermissionsAreGranted() {
        // Denies both permissions, so that setup has to ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraActivity camera = open(forAlbum("main")).get();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // 1000 is the request code the activity asks with, and the results below are delivered
        // with that same code.
        assertEquals(1000, shadowOf(camera).getLastRequestedPermission().requestCode);

        camera.onRequestPermissionsResult(1000, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        // With both permissions denied, no camera is opened.
        assertNull(cameraOf(CameraController.getInstance(app)));

        shadowOf(app).grantPermissions(asked);
        camera.onRequestPermissionsResult(1000, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        // Granting both permissions and reporting success opens the camera and starts its preview.
        assertTrue(shadowOf(cameraOf(CameraController.getInstance(app))).isPreviewing());
    }

    @Test
    public void flashCyclesAndSwitchChangesCamera() {
        CameraActivity camera = open(forAlbum("main")).get();
        ImageView flash = camera.findViewById(R.id.mFlashLight);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // the shadow camera supports auto, on and off and starts on auto
        assertEquals(R.mipmap.flash_auto, shadowOf(flash.getDrawable()).getCreatedFromResId());
        // Starting from auto, each click moves to close, then open, then back to auto.
        int[] icons = {R.mipmap.flash_close, R.mipmap.flash_open, R.mipmap.flash_auto};
        for (int icon : icons) {
            click(camera, R.id.mFlashLight);
            assertEquals(icon, shadowOf(flash.getDrawable()).getCreatedFromResId());
        }

        click(camera, R.id.cameraExchange);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // A second switch returns to the back camera, id 0.
        click(camera, R.id.cameraExchange);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void backGoesToTheCalculatorOnlyFromTheShortcut() {
        // the "Camera+" shortcut MainActivity installs
        CameraActivity shortcut = open(new Intent(app, CameraActivity.class).putExtra("from", "outSide")).get();
        // Started with from set to outSide, back opens the calculator and finishes the camera
        // screen.
        click(shortcut, R.id.back);
        assertEquals(Calculator.class.getName(),
                shadowOf(shortcut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shortcut.isFinishing());

        CameraActivity inApp = open(forAlbum("main")).get();
        click(inApp, R.id.back);
        // Opened from an album, back only finishes the screen and starts nothing.
        assertNull(shadowOf(inApp).getNextStartedActivity());
        assertTrue(inApp.isFinishing());
    }

    @Test
    public void calculatorWatchesThroughTheFrontCamera() {
        ActivityController<Calculator> controller = Robolectric.buildActivity(Calculator.class).setup();
        idle();
        // The calculator opens id 1, the front camera, and previews on its own surface.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera front = cameraOf(CameraManager.getInstance());
        assertTrue(shadowOf(front).isPreviewing());
        assertEquals(((android.view.SurfaceView) controller.get().findViewById(R.id.surface)).getHolder(),
                shadowOf(front).getPreviewDisplay());

        controller.pause().stop().destroy();
        // Destroying the activity releases the camera.
        assertTrue(shadowOf(front).isReleased());
    }

    @Test
    public void calculatorOpensTheCameraOnceThePermissionIsGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Calculator calculator = Robolectric.buildActivity(Calculator.class).setup().get();
        idle();
        // Without the permission no camera is opened, and a request with code 1000 is made
        // instead.
        assertNull(cameraOf(CameraManager.getInstance()));
        assertEquals(1000, shadowOf(calculator).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        calculator.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting the permission opens the front camera straight away, without running posted
        // work first.
        assertTrue(shadowOf(cameraOf(CameraManager.getInstance())).isPreviewing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flashOfACameraWithoutAutoTogglesOffAndOn() {
        // Configures the back camera's shadow parameters to offer only off and on, starting on
        // off, before the activity opens the camera. The release lets the activity open it again.
        Camera back = Camera.open(0);
        Camera.Parameters parameters = back.getParameters();
        shadowOf(parameters).setSupportedFlashModes("off", "on");
        parameters.setFlashMode("off");
        back.release();

        CameraActivity camera = open(forAlbum("main")).get();
        ImageView flash = camera.findViewById(R.id.mFlashLight);
        // Without auto, the flash alternates between the open and close icons, beginning with
        // open.
        for (int icon : new int[]{R.mipmap.flash_open, R.mipmap.flash_close}) {
            click(camera, R.id.mFlashLight);
            assertEquals(icon, shadowOf(flash.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void withoutCamerasNothingIsShotAndNothingFails() {
        // Removes both cameras registered in cameras().
        ShadowCamera.clearCameraInfo();
        // Runs the calculator's whole lifecycle with no camera present; any exception fails the
        // test.
        Robolectric.buildActivity(Calculator.class).setup().pause().stop().destroy();
        ActivityController<CameraActivity> controller = open(forAlbum("main"));
        // Presses flash, switch, shoot and video mode, then the action button twice more, as if
        // starting and stopping a recording. None of these may throw or store anything.
        for (int id : new int[]{R.id.mFlashLight, R.id.cameraExchange, R.id.cameraAction, R.id.actionType,
                R.id.cameraAction, R.id.cameraAction}) {
            click(controller.get(), id);
        }
        controller.pause().stop().destroy();
        assertNull(AlbumStorage.getInstance(app).load("main"));
        assertEquals(0, vaultRows().size());
    }

    private static Camera cameraOf(Object manager) {
        try {
            // getDeclaredField searches only the manager's own class, so the field must be
            // declared there rather than inherited.
            java.lang.reflect.Field field = manager.getClass().getDeclaredField("camera");
            field.setAccessible(true);
            return (Camera) field.get(manager);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
