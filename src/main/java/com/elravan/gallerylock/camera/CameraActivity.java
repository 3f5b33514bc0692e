/*
 * Camera screen that previews, takes photos and records videos through a CameraController, filing
 * each result under the album category passed in the key extra. onCreate wires views and
 * listeners, then starts the preview only once camera and audio permissions are both granted.
 * Clicks drive flash, camera switching, photo/video mode and capture, and the controller reports
 * results through onPhotoTaken and onVideoSaved. Those callbacks prepend a MediaItem to the
 * category's stored list, insert it into the vault table, set AppState.mediaChanged and show a
 * thumbnail. Back and thumbnail taps open Calculator first when the activity was launched with a
 * from extra.
 */
package com.elravan.gallerylock.camera;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.elravan.gallerylock.App;
import com.elravan.gallerylock.Calculator;
import com.elravan.gallerylock.R;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.util.ImageUtils;
import com.elravan.gallerylock.tool.AppState;
import com.elravan.gallerylock.tool.storage.AlbumStorage;
import com.elravan.gallerylock.tool.task.MediaSelectionCache;
import com.elravan.gallerylock.tool.vault.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/***
 * 程序可以在拍照模式和录制视频模式之间切换，同时可以改变拍照方向，打开关闭闪光灯。
 */
public class CameraActivity extends Activity implements View.OnClickListener, CameraController.CameraListener {

    private SurfaceView surfaceView;
    private ImageView flashLight;
    private Chronometer videoTimer;
    private ImageView exchangeButton;
    private ImageView actionButton;
    private ImageView actionTypeButton;
    private ImageView photoPreview;

    /**
     * Obtained lazily by ensureController, which each method that uses it calls first, because
     * onDestroy and releaseController set it back to null.
     */
    private CameraController controller = null;
    private SurfaceHolder surfaceHolder;
    /**
     * isPhotoMode decides what the action button does. isRecording is true from the start of a
     * video until its stop, and blocks mode switching meanwhile.
     */
    private boolean isPhotoMode = true;
    private boolean isRecording = false;

    /**
     * Set only by the presence of a from extra; the extra's value is never read.
     */
    private boolean fromCalculator = false;

    /**
     * Camera switching is ignored while this is set; stopping a recording and onVideoSaved clear
     * it.
     */
    private boolean isCapturing = false;

    /**
     * Album key for saved media: the key extra's value, or main when there is none.
     */
    private String category;
    /**
     * Same close-system-dialogs handling as the base activity: registered in onCreate and removed
     * in onDestroy.
     */
    BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            App.getInstance().exitApp();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        App.getInstance().registerActivity(this);

        registerReceiver(closeDialogReceiver,new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // The controller and its listener exist before anything else. Views are found before
        // listeners are bound to them, and the preview starts last, only if permissions allow.
        ensureController();
        findViews();
        readIntentExtras();
        bindClickListeners();

        checkPermissions();
    }

    private void checkPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int audioPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO);
        if (cameraPermission != PackageManager.PERMISSION_GRANTED ||
                audioPermission != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are requested together under code 1000, and the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1000);
        }else {
            startPreview();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This matches the request code used in checkPermissions; the preview needs both grants.
        if (requestCode == 1000 && grantResults.length == 2
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            startPreview();
    }

    @Override
    protected void onDestroy() {
        // The listener is detached first so a late photo or video callback does not reach this
        // finishing activity.
        if (controller != null) {
            controller.setListener(null);
            controller = null;
        }
        App.getInstance().unregisterActivity(this);

        unregisterReceiver(closeDialogReceiver);

        super.onDestroy();
        // controller is null by now, so the ensureController inside releaseController fetches one
        // from getInstance again, setting this activity as its listener, and releases that one.
        releaseController();
        if (videoTimer != null) {
            videoTimer.stop();
        }
    }

    private void startPreview() {

        // Posted to the view's queue so it runs after onCreate returns and the view is attached.
        // The holder is handed over before startPreview, and the flash icon is read only after the
        // preview has started.
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                if (surfaceHolder == null)
                    surfaceHolder = surfaceView.getHolder();

                ensureController();
                controller.setSurfaceHolder(surfaceHolder);
                controller.startPreview();

                updateFlashIcon();
            }
        });

        //设置SurfaceHolder
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // ensureController re-fetches a controller if this callback arrives after the
                // field was nulled.
                ensureController();
                controller.onSurfaceChanged();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
    }

    private void releaseController() {
        ensureController();
        controller.release();
        controller = null;
    }

    /**
     * 读取Intent Extras
     */
    private void readIntentExtras() {
        // A missing intent counts the same as a missing extra: fromCalculator is false and
        // category falls back to main.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("from"))
                fromCalculator = true;
            else
                fromCalculator = false;
        } else {
            fromCalculator = false;
        }

        if (intent != null && intent.hasExtra("key"))
            category = intent.getStringExtra("key");
        else
            category = "main";
    }

    /**
     * 获取Views
     */
    protected void findViews() {
        surfaceView = findViewById(R.id.mSurfaceView);
        flashLight = findViewById(R.id.mFlashLight);

        videoTimer = findViewById(R.id.videoTimer);
        exchangeButton = findViewById(R.id.cameraExchange);
        actionButton = findViewById(R.id.cameraAction);
        actionTypeButton = findViewById(R.id.actionType);
        photoPreview = findViewById(R.id.picturePhoto);
    }

    /**
     * click events
     */
    private void bindClickListeners() {
        findViewById(R.id.back).setOnClickListener(this);
        flashLight.setOnClickListener(this);
        exchangeButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        actionTypeButton.setOnClickListener(this);
        photoPreview.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Runs first because the branches below call the controller directly, and the field may be
        // null after release.
        ensureController();
        switch (v.getId()) {
            case R.id.back:
                // Returns to Calculator only when launched with a from extra; otherwise the
                // activity just finishes.
                if (fromCalculator)
                    startActivity(new Intent(this, Calculator.class));
                finish();
                break;
            case R.id.mFlashLight:
                toggleFlash();
                break;
            case R.id.cameraExchange:
                if (isCapturing)
                    break;
                controller.switchCamera();
                break;
            case R.id.actionType:
                // The mode cannot change mid-recording. The toggle swaps the timer visibility and
                // both button icons together so the screen matches isPhotoMode.
                if (isRecording) {
                    break;
                }
                if (isPhotoMode) {
                    isPhotoMode = false;
                    videoTimer.setVisibility(View.VISIBLE);
                    actionButton.setImageResource(R.drawable.btn_video);
                    actionTypeButton.setImageResource(R.mipmap.videoicon);
                } else {
                    isPhotoMode = true;
                    videoTimer.setVisibility(View.GONE);
                    actionButton.setImageResource(R.drawable.btn_photo);
                    actionTypeButton.setImageResource(R.mipmap.camera);
                }
                break;
            case R.id.cameraAction:
                if (isPhotoMode) {
                    // The saved photo comes back asynchronously through onPhotoTaken.
                    controller.takePicture();
                } else {
                    // Stopping resets the timer base to now, so it reads zero for the next take,
                    // and the file is reported later through onVideoSaved. Starting also sets the
                    // base to now, so elapsed time counts from the tap.
                    if (isRecording) {
                        isRecording = false;
                        isCapturing = false;
                        actionButton.setImageResource(R.mipmap.video_pause);
                        controller.stopRecording();

                        videoTimer.stop();
                        videoTimer.setBase(SystemClock.elapsedRealtime());
                    } else {
                        isRecording = true;

                        actionButton.setImageResource(R.mipmap.video_on);
                        controller.startRecording();

                        videoTimer.setBase(SystemClock.elapsedRealtime());
                        videoTimer.start();
                    }
                }

                break;
            case R.id.picturePhoto:
                // Same exit as the back button: opens Calculator first when launched with a from
                // extra.
                if (fromCalculator) {
                    startActivity(new Intent(this, Calculator.class));
                    finish();
                }else
                    finish();
                break;
            default:
                break;
        }
    }

    private void ensureController() {
        if (controller == null) {
            controller = CameraController.getInstance(getApplicationContext());
            controller.setListener(this);
        }
    }

    /**
     * 更新闪光灯图标
     */
    private void updateFlashIcon() {
        ensureController();
        String flashMode = controller.getFlashMode();
        // An empty mode leaves the icon untouched. So does any mode other than on, off and auto.
        if (TextUtils.isEmpty(flashMode))
            return;
        if (TextUtils.equals(Camera.Parameters.FLASH_MODE_ON, flashMode)) {
            flashLight.setImageResource(R.mipmap.flash_open);
        } else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            flashLight.setImageResource(R.mipmap.flash_close);
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
            flashLight.setImageResource(R.mipmap.flash_auto);
        }
    }

    /**
     * 切换闪光灯
     */
    private void toggleFlash() {
        // Cycles off to on to auto to off, skipping any target the camera does not list. For
        // example, a camera listing only off and on goes from off to on, then back to off because
        // auto is missing. An empty mode, a null list or any other current mode changes nothing.
        ensureController();
        String flashMode = controller.getFlashMode();
        List<String> modeList = controller.getSupportedFlashModes();
        if (TextUtils.isEmpty(flashMode) || modeList == null)
            return;
        if (TextUtils.equals(Camera.Parameters.FLASH_MODE_OFF, flashMode)
                && modeList.contains(Camera.Parameters.FLASH_MODE_ON)) {
            controller.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            flashLight.setImageResource(R.mipmap.flash_open);
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
            if (modeList.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                controller.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                flashLight.setImageResource(R.mipmap.flash_auto);
            } else if (modeList.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                controller.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashLight.setImageResource(R.mipmap.flash_close);
            }
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)
                && modeList.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            controller.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            flashLight.setImageResource(R.mipmap.flash_close);
        }
    }

    @Override
    public void onPhotoTaken(String path, String name, int width, int height) {
        playCaptureAnimation();
        AppState.mediaChanged = true;

        // The stored file name is built from getSdCardPath() plus Camera/, the controller's name
        // and .jpg, and its parent folder becomes the item's folder. For the name IMG_1, that
        // gives getSdCardPath() + Camera/IMG_1.jpg in folder getSdCardPath() + Camera. The
        // controller's path is stored separately and is used for the thumbnail.
        String fileName = ImageUtils.getSdCardPath() + "Camera/" + name + ".jpg";
        File file = new File(fileName);

        MediaItem item = new MediaItem(fileName, file.getParentFile().getAbsolutePath(),
                width, height, path, "picture", System.currentTimeMillis(),
                "0", category);

        // A null list becomes empty. The item goes in at index 0 so the newest comes first, then
        // the list is saved back and MediaSelectionCache.markAdded is called for the category.
        ArrayList items = (ArrayList)AlbumStorage.getInstance(this).load(category);
        if (items == null)
            items = new ArrayList<>();
        items.add(0, item);
        AlbumStorage.getInstance(this).save(category, items);
        MediaSelectionCache.getInstance().markAdded(category);

        try {
            // Only NullPointerException is caught here, and the album list has already been saved
            // by this point.
            App.getDbHelper(this).insert(App.getDatabase(this), "table_vault", item);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            // The preview view shows the new photo, with place_picture as its placeholder.
            ImageLoader.loadImage(this, path, photoPreview, R.mipmap.place_picture);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onVideoSaved(String path, String name) {
        AppState.mediaChanged = true;

        // The saved video ends the capture, so camera switching works again.
        isCapturing = false;
        String fileName = ImageUtils.getSdCardPath() + "Camera/" + name + ".mp4";
        File file = new File(fileName);

        // Videos are stored with width and height 0 and type video, under a .mp4 name; otherwise
        // the filing matches onPhotoTaken.
        MediaItem item = new MediaItem(fileName, file.getParentFile().getAbsolutePath(),
                0, 0, path, "video", System.currentTimeMillis(),
                "0", category);

        ArrayList items = (ArrayList)AlbumStorage.getInstance(this).load(category);
        if (items == null)
            items = new ArrayList<>();
        items.add(0, item);
        AlbumStorage.getInstance(this).save(category, items);
        MediaSelectionCache.getInstance().markAdded(category);

        try {
            App.getDbHelper(this).insert(App.getDatabase(this), "table_vault", item);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            // The thumbnail comes from the video at path through loadVideoThumbnail rather than
            // loadImage.
            ImageLoader.loadVideoThumbnail(this, path, photoPreview);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales the preview around its centre down to 95% and back as capture feedback.
     * setDuration(200) gives each of the four animators 200 ms.
     */
    private void playCaptureAnimation() {
        // The pivot is the centre in whole pixels, so a width of 1081 gives 540.
        surfaceView.setPivotX(surfaceView.getWidth() / 2);
        surfaceView.setPivotY(surfaceView.getHeight() / 2);

        ObjectAnimator shrinkX = ObjectAnimator.ofFloat(surfaceView, View.SCALE_X, 1f, 0.95f);
        ObjectAnimator shrinkY = ObjectAnimator.ofFloat(surfaceView, View.SCALE_Y, 1f, 0.95f);

        ObjectAnimator growX = ObjectAnimator.ofFloat(surfaceView, View.SCALE_X, 0.95f, 1f);
        ObjectAnimator growY = ObjectAnimator.ofFloat(surfaceView, View.SCALE_Y, 0.95f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        // The shrink starts 100 ms after start(), and the grow starts when shrinkX ends. One run
        // therefore lasts 500 ms: a 100 ms delay plus two 200 ms phases. The interpolator applies
        // to all four animators.
        animatorSet.play(shrinkX).with(shrinkY).after(100);
        animatorSet.play(growX).with(growY).after(shrinkX);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(200);
        animatorSet.start();
    }
}
