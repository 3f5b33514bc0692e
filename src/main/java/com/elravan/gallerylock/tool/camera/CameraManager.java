package com.elravan.gallerylock.tool.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The Calculator's front-camera preview: open shows the front camera on the given surface,
 * release frees it.
 */
public class CameraManager {
    private static CameraManager instance;

    private Camera camera;

    public static CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /**
     * Opens the front camera with the holder as preview display and starts the preview. A camera
     * opened before is released first. Without a front camera, or when the camera cannot be
     * opened, nothing is shown.
     */
    public void open(Activity activity, SurfaceHolder holder) {
        release();
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(getDisplayOrientation(activity, info));
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // the camera is in use or not allowed
            e.printStackTrace();
            release();
        }
    }

    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Front camera: the preview is mirrored, so the sensor angle is compensated the other way.
     */
    private int getDisplayOrientation(Activity activity, Camera.CameraInfo info) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int result = (info.orientation + degrees) % 360;
        return (360 - result) % 360;
    }
}
