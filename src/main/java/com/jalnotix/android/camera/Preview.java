/*
 * Owns one platform Camera on this surface. onResume or surface creation opens it, and onPause or
 * surface destruction stops and releases it. The preview runs only while both a camera and a
 * surface exist. Flash mode and colour effect are kept in fields and reapplied whenever they
 * change or a camera opens, each only if the camera supports it. takePicturePressed saves the JPEG
 * to app storage with GPS EXIF from the last locationChanged, restarts the preview, and passes the
 * path, facing and press-time rotation to a CameraFragmentActivity host.
 */
package com.jalnotix.android.camera;

import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Camera preview on the platform camera: opens, switches and flashes the camera, applies a colour
 * effect, and takes a picture into a JPEG file that it hands to the CameraFragmentActivity host.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = Preview.class.getSimpleName();
    /**
     * cycleFlash steps through these by index; index 0, off, is where it starts.
     */
    private static final String[] FLASH_MODES = {Camera.Parameters.FLASH_MODE_OFF,
            Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON};

    private final FragmentActivity mActivity;
    /**
     * When false, surface creation only restarts a preview and leaves opening the camera to
     * onResume.
     */
    private final boolean mOpenAfterCreate;
    private Camera mCamera;
    private int mCameraId;
    /**
     * Set by the surface callbacks; startPreview waits for it because the camera needs a display
     * to draw into.
     */
    private boolean mHasSurface;
    private boolean mMultiTouch;
    private int mUIRotation;
    private int mFlashIndex;
    private String mColorEffect;
    private Location mLocation;

    public Preview(FragmentActivity activity, Bundle savedInstanceState) {
        this(activity, savedInstanceState, true);
    }

    public Preview(FragmentActivity activity, Bundle savedInstanceState, boolean openAfterCreate) {
        super(activity);
        mActivity = activity;
        mOpenAfterCreate = openAfterCreate;
        getHolder().addCallback(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recorded on every event, so isMultiTouch reflects only the latest one.
        mMultiTouch = event.getPointerCount() > 1;
        return super.dispatchTouchEvent(event);
    }

    public boolean isMultiTouch() {
        return mMultiTouch;
    }

    public void onResume() {
        onResume(mCameraId);
    }

    public void onResume(int cameraId) {
        // The id is kept even when opening fails, so a later onResume() retries the same camera.
        mCameraId = cameraId;
        openCamera();
    }

    public void onPause() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void openCamera() {
        // An already open camera is kept, so changing ids needs onPause first, as switchCamera
        // does.
        if (mCamera != null)
            return;
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "camera " + mCameraId + " failed to open", e);
            return;
        }
        applyParameters();
        startPreview();
    }

    private void startPreview() {
        if (mCamera == null || !mHasSurface)
            return;
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "preview failed", e);
        }
    }

    private void applyParameters() {
        if (mCamera == null)
            return;
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Unsupported modes are skipped rather than forced. A device without flash returns null
        // here and keeps its default.
        if (flashModes != null && flashModes.contains(FLASH_MODES[mFlashIndex]))
            parameters.setFlashMode(FLASH_MODES[mFlashIndex]);
        List<String> effects = parameters.getSupportedColorEffects();
        // A null effect leaves the camera's current effect untouched.
        if (mColorEffect != null && effects != null && effects.contains(mColorEffect))
            parameters.setColorEffect(mColorEffect);
        mCamera.setParameters(parameters);
    }

    public void cycleFlash(boolean next) {
        // Going backward adds length-1 instead of subtracting, which keeps the sum non-negative.
        // From 0 backward gives (0+2)%3 = 2, on; forward from 2 gives 0, off.
        mFlashIndex = (mFlashIndex + (next ? 1 : FLASH_MODES.length - 1)) % FLASH_MODES.length;
        applyParameters();
    }

    public void setColorEffect(String effect) {
        mColorEffect = effect;
        applyParameters();
    }

    // CAMERA_FACING_BACK when the platform describes no camera of this id.
    private int getFacing() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);
            return info.facing;
        } catch (RuntimeException e) {
            return Camera.CameraInfo.CAMERA_FACING_BACK;
        }
    }

    public int setToFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Checks every camera, so with several front cameras the last one wins; with none,
        // mCameraId stays as it was. The camera is not reopened here.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                mCameraId = id;
        }
        return mCameraId;
    }

    public void switchCamera() {
        int count = Camera.getNumberOfCameras();
        // With one camera nothing happens; with three, ids go 0, 1, 2, 0.
        if (count > 1) {
            onPause();
            onResume((mCameraId + 1) % count);
        }
    }

    public void setUIRotation(int rotation) {
        mUIRotation = rotation;
    }

    public void locationChanged(Location location) {
        mLocation = location;
    }

    // The picture's orientation comes from setUIRotation; the sensors would only drive a level
    // display, which this preview does not draw.
    public void onAccelerometerSensorChanged(SensorEvent event) {
    }

    public void onMagneticSensorChanged(SensorEvent event) {
    }

    public void takePicturePressed(final long userId, final long scopeId, final String scopeName) {
        if (mCamera == null)
            return;
        // Captured at the press, so turning the device while the shutter runs does not change the
        // orientation passed on.
        final int rotation = mUIRotation;
        try {
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                String path = savePicture(data);
                // The platform camera stops its preview after taking a picture, so it is started
                // again here.
                startPreview();
                // A failed save, or a host of another type, leaves the user on the live preview
                // with no retake screen.
                if (path != null && mActivity instanceof CameraFragmentActivity)
                    ((CameraFragmentActivity) mActivity).onPictureTaken(path, getFacing(), rotation, scopeId, scopeName);
            }
        });
        } catch (RuntimeException e) {
            Log.e(TAG, "taking the picture failed", e);
        }
    }

    private String savePicture(byte[] data) {
        if (data == null)
            return null;
        // Uses the app-specific external pictures folder, or the internal cache when external
        // storage is unavailable.
        File dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null)
            dir = mActivity.getCacheDir();
        // The file is named by the current time in milliseconds.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // EXIF is written only after the stream is closed, because ExifInterface reads and
            // rewrites the whole file.
            if (mLocation != null) {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDms(mLocation.getLatitude()));
                // toDms drops the sign, so the hemisphere lives only in the reference tags: a
                // latitude of -33.9 gives "S".
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, mLocation.getLatitude() < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDms(mLocation.getLongitude()));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, mLocation.getLongitude() < 0 ? "W" : "E");
                exif.saveAttributes();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "saving the picture failed", e);
            return null;
        }
    }

    // EXIF rational degrees, minutes and seconds, e.g. "31/1,13/1,30120/1000".
    private static String toDms(double value) {
        // For 48.8584: degrees 48, then 0.8584*60 = 51.504 gives minutes 51, and 0.504*60000 =
        // 30240 yields "48/1,51/1,30240/1000".
        value = Math.abs(value);
        int degrees = (int) value;
        value = (value - degrees) * 60;
        int minutes = (int) value;
        return degrees + "/1," + minutes + "/1," + Math.round((value - minutes) * 60000) + "/1000";
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        // With mOpenAfterCreate the camera opens here, and openCamera starts the preview.
        // Otherwise a camera opened earlier by onResume starts previewing now that the surface
        // exists.
        if (mOpenAfterCreate)
            openCamera();
        else
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so that no preview is restarted on a destroyed surface; the camera is then
        // released.
        mHasSurface = false;
        onPause();
    }
}
