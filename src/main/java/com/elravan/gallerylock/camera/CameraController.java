package com.elravan.gallerylock.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.elravan.gallerylock.util.ImageUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * CameraActivity's camera (android.hardware.Camera and MediaRecorder). Photos and videos are
 * written straight into the vault folder, named like VaultService names hidden files, and reported
 * to the listener with a timestamp name ("IMG_yyyyMMdd_HHmmss_SSS" / "VID_yyyyMMdd_HHmmss_SSS"). The
 * camera's callbacks, and so the listener calls, run on the main thread.
 */
public class CameraController {
    private static CameraController instance;

    private final Context context;
    private CameraListener listener;
    private SurfaceHolder surfaceHolder;

    private Camera camera;
    private int cameraId = -1;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /** Clockwise angle of the pictures (and videos) against the camera sensor. */
    private int rotation;
    private boolean takingPicture;

    private MediaRecorder recorder;
    private RandomAccessFile videoFile;
    private String videoPath;
    private String videoName;

    private CameraController(Context context) {
        this.context = context;
    }

    public static CameraController getInstance(Context context) {
        if (instance == null) {
            instance = new CameraController(context.getApplicationContext());
        }
        return instance;
    }

    public void setListener(CameraListener listener) {
        this.listener = listener;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    /**
     * Opens the camera of the current facing when none is open, then shows its preview on the
     * surface holder.
     */
    public void startPreview() {
        if (camera == null && !openCamera()) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The surface changed size: the preview is restarted on it.
     */
    public void onSurfaceChanged() {
        if (camera == null || recorder != null) {
            return;
        }
        camera.stopPreview();
        startPreview();
    }

    /**
     * Back <-> front. Nothing happens without an open camera, while recording, or when the
     * device has no camera of the other facing.
     */
    public void switchCamera() {
        if (camera == null || recorder != null) {
            return;
        }
        int other = facing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (findCamera(other) < 0) {
            return;
        }
        releaseCamera();
        facing = other;
        startPreview();
    }

    /**
     * Takes a JPEG, writes it into the vault and reports onPhotoTaken with the picture's size as
     * shown (width and height swapped for a 90/270 degree rotation).
     */
    public void takePicture() {
        if (camera == null || takingPicture || recorder != null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPictureSize();
        final boolean turned = rotation == 90 || rotation == 270;
        final int width = turned ? size.height : size.width;
        final int height = turned ? size.width : size.height;
        takingPicture = true;
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera cam) {
                    takingPicture = false;
                    savePicture(data, width, height);
                    // the preview stops after a capture
                    if (camera != null) {
                        camera.startPreview();
                    }
                }
            });
        } catch (RuntimeException e) {
            takingPicture = false;
            e.printStackTrace();
        }
    }

    private void savePicture(byte[] data, int width, int height) {
        String name = "IMG_" + timestamp();
        String path = newVaultPath(name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            new File(path).delete();
            return;
        } finally {
            closeQuietly(out);
        }
        if (listener != null) {
            listener.onPhotoTaken(path, name, width, height);
        }
    }

    /**
     * Records into a new vault file ("…video"), which exists from the start of the recording.
     */
    public void startRecording() {
        if (camera == null || recorder != null) {
            return;
        }
        videoName = "VID_" + timestamp();
        videoPath = newVaultPath(videoName) + "video";
        try {
            videoFile = new RandomAccessFile(videoPath, "rw");
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
                recorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
            } else {
                Camera.Size size = camera.getParameters().getPreviewSize();
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setVideoSize(size.width, size.height);
                recorder.setVideoEncodingBitRate(3000000);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setOrientationHint(rotation);
            recorder.setOutputFile(videoFile.getFD());
            if (surfaceHolder != null) {
                recorder.setPreviewDisplay(surfaceHolder.getSurface());
            }
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            finishRecording();
            new File(videoPath).delete();
        }
    }

    /**
     * Stops the recording and reports onVideoSaved. A recording too short to hold a frame fails
     * to stop; its file is deleted and nothing is reported. So is a recording nobody listens to
     * any more: without a listener no album row would point at the file.
     */
    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        boolean saved = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
            saved = false;
        }
        finishRecording();
        if (saved && listener != null) {
            listener.onVideoSaved(videoPath, videoName);
        } else {
            new File(videoPath).delete();
        }
    }

    /**
     * Frees the recorder and the output file and gives the camera back to this process.
     */
    private void finishRecording() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.lock();
        }
        closeQuietly(videoFile);
        videoFile = null;
    }

    /**
     * The current flash mode, or null without a camera.
     */
    public String getFlashMode() {
        if (camera == null) {
            return null;
        }
        return camera.getParameters().getFlashMode();
    }

    /**
     * Null without a camera or when the camera has no flash.
     */
    public List<String> getSupportedFlashModes() {
        if (camera == null) {
            return null;
        }
        return camera.getParameters().getSupportedFlashModes();
    }

    public void setFlashMode(String mode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
    }

    /**
     * Ends a running recording (see stopRecording) and frees the camera; the screen's listener
     * and surface are let go. The next startPreview opens the camera again.
     */
    public void release() {
        stopRecording();
        releaseCamera();
        listener = null;
        surfaceHolder = null;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        takingPicture = false;
    }

    private boolean openCamera() {
        cameraId = findCamera(facing);
        if (cameraId < 0) {
            // a device with only the other kind of camera
            if (Camera.getNumberOfCameras() == 0) {
                return false;
            }
            cameraId = 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        facing = info.facing;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // in use by another app, or not allowed
            e.printStackTrace();
            return false;
        }

        int degrees = getDisplayDegrees();
        int displayOrientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation - degrees + 360) % 360;
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            rotation = (info.orientation + degrees) % 360;
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);

        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(rotation);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        return true;
    }

    private int findCamera(int cameraFacing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                return i;
            }
        }
        return -1;
    }

    private int getDisplayDegrees() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * A new file path in the vault folder (created when missing), named as VaultService names
     * hidden files: "!!!Calculator_file!!!_" + an encoded random name.
     */
    private String newVaultPath(String fallbackName) {
        String vaultPath = ImageUtils.getSdCardPath() + "picture/.safeBox/";
        new File(vaultPath).mkdirs();
        String fileName = ImageUtils.encodeFileName(ImageUtils.randomString(16));
        if (TextUtils.isEmpty(fileName)) {
            fileName = fallbackName;
        }
        return vaultPath + "!!!Calculator_file!!!_" + fileName;
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public interface CameraListener {
        void onPhotoTaken(String path, String name, int width, int height);

        void onVideoSaved(String path, String name);
    }
}
