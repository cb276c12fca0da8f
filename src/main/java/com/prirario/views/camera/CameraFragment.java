/*
 * Runs a legacy android.hardware.Camera inside a fragment whose view is a CameraPreview surface.
 * onResume opens the camera with the stored id and onPause releases it, while the surface
 * callbacks record the holder and start the preview once a surface exists. startPreview first sets
 * the display rotation and 4:3 preview and picture sizes, then binds the surface. The host can
 * call pinchZoom and triggerAutoFocus, and takePhoto hands JPEG bytes to onPictureTaken, which
 * rotates them by camera, device and screen angles before passing the bitmap to the listener.
 */
package com.prirario.views.camera;

import support.CameraFragmentListener;
import support.CameraPreview;
import support.OrientationListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Iterator;
import java.util.List;

/**
 * A fragment to handle everything camera related, like taking photos and adjusting parameters
 */
public class CameraFragment extends Fragment implements Camera.PictureCallback, SurfaceHolder.Callback {

    /**
     * Null while closed: set by openCamera and cleared by releaseCamera. startPreview and
     * takePhoto check it, but the zoom, focus, size and stopPreview methods assume an open camera.
     */
    private Camera camera;
    private CameraFragmentListener listener;

    private int cameraId;
    /**
     * Angles in degrees saved by setCameraDisplayOrientation and reused in onPictureTaken to
     * rotate the captured image.
     */
    private int cameraOrientation;
    private int screenRotation;
    /**
     * Finger spread from the previous pinch event. It starts at 0, so the first event with two
     * fingers apart counts as spreading and zooms in.
     */
    float pinchDistance;

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; onResume uses it to decide whether a
     * preview can start.
     */
    private SurfaceHolder surfaceHolder;

    private OrientationListener orientationListener;


    public void setCameraId(int id) {
        cameraId = id;
    }

    public int getCameraId() {
        return cameraId;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CameraPreview cameraPreview = new CameraPreview(getActivity());
        cameraPreview.getHolder().addCallback(this);

        // The id comes from key "idCamera" in the "camera" preferences and falls back to 0 when
        // nothing is stored.
        SharedPreferences preferences = requireActivity().getSharedPreferences("camera", Context.MODE_PRIVATE);
        cameraId = preferences.getInt("idCamera", 0);

        setCameraId(cameraId);

        return cameraPreview;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
        // A surface that outlived the pause gets no new surfaceCreated, so the preview of the
        // reopened camera is started here.
        if (surfaceHolder != null) {
            startPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCamera();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Errors and captured pictures are reported only through this listener, so a host that
        // doesn't implement it is rejected at attach time.
        if (context instanceof CameraFragmentListener) {
            listener = (CameraFragmentListener) context;
        } else {
            throw new IllegalArgumentException("Activity has to implement CameraFragmentListener interface");
        }

        // Created on attach, so it exists before onResume enables it and before takePhoto locks
        // it.
        orientationListener = new OrientationListener(context);
    }

    /**
     * Taking Picture
     */
    public void takePhoto(Boolean flashChecked) {

        /** Enabling flash, if checked and back camera is used */
        if (flashChecked && camera != null) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            // Flash is only requested for a camera that isn't front facing. Once it is set to ON,
            // nothing in this class sets it back.
            if (cameraInfo.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Camera.Parameters parameters = camera.getParameters();

                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                camera.setParameters(parameters);
            }
        }

        /** Lock the orientation, so its not changing untill picture is saved */
        orientationListener.lockOrientation();
        // The orientation is locked even when no camera is open; the picture itself is only
        // requested when one is.
        if (camera != null) {
            // Only the JPEG callback is given, so onPictureTaken receives the compressed bytes.
            camera.takePicture(null, null, this);
        }
    }

    /**
     * Start the CameraPreview
     */
    public synchronized void startPreview() {
        if (camera == null) {
            return;
        }

        setCameraDisplayOrientation();
        applyPreviewAndPictureSizes();

        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception error) {
            listener.onCameraError();
        }
    }


    /**
     * Stop the CameraPreview
     */
    @SuppressLint("LongLogTag")
    public synchronized void stopPreview() {
        try {
            camera.stopPreview();
        } catch (Exception e) {
        }
    }

    /**
     * Stopping the camera
     */
    public void stopCamera() {
        // Once released, camera is null, so later startPreview calls return early.
        orientationListener.disable();
        releaseCamera();
    }

    /**
     * Releasing camera, so its available for other apps
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Opening the camera
     */
    public void openCamera() {

        orientationListener.enable();
        try {
            // On failure camera stays null, so startPreview and takePhoto skip their work until a
            // later open succeeds.
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            listener.onCameraError();
        }
    }

    /**
     * Setup specific Picture and Camerapreview size
     */
    public void applyPreviewAndPictureSizes() {
        // Each size is the widest supported 4:3 size no wider than 2280 pixels, or else the first
        // supported size.
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size previewSize = findPreviewSize(parameters);
        Camera.Size pictureSize = findPictureSize(parameters);

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);

        camera.setParameters(parameters);
    }

    private Camera.Size findPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> supportedPictureSize = parameters.getSupportedPictureSizes();

        Camera.Size pictureSize = chooseOptimalSize(supportedPictureSize, 2280);

        return pictureSize;
    }

    private Camera.Size findPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

        Camera.Size previewSize = chooseOptimalSize(supportedPreviewSizes, 2280);

        return previewSize;
    }

    protected Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int num) {
        Camera.Size result = null;
        for (Camera.Size cur : sizes) {
            // Integer division makes this a loose test: 1600x1200 gives 400 == 400 and passes,
            // while 1920x1080 gives 480 vs 360 and fails.
            boolean aspectRatio = (cur.width / 4) == (cur.height / 3);
            boolean maxWidth = result == null || cur.width > result.width;
            boolean maxDiffImg = cur.width <= 2280;

            // Keeps the widest size that passes both tests. From 3264x2448, 2048x1536 and
            // 1920x1080 the result is 2048x1536, because the first is wider than 2280 and the last
            // is not 4:3.
            if (aspectRatio && maxDiffImg && maxWidth) {
                result = cur;
            }
        }

        // With no match the host is told of an error, yet the first supported size is still
        // returned so the parameters can be set.
        if (result == null) {
            listener.onCameraError();
            return sizes.get(0);
        }

        return result;
    }

    public void triggerAutoFocus(MotionEvent event) {

        Camera.Parameters parameters = camera.getParameters();
        int index = event.findPointerIndex(event.getPointerId(0));
        float x = event.getX(index);
        float y = event.getY(index);

        List<String> supportedFocusModes = parameters.getSupportedFocusModes();

        // Autofocus only runs when FOCUS_MODE_AUTO is supported. The callback is empty, so success
        // or failure has no effect.
        if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {

            camera.autoFocus((success, camera) -> {

            });
        }

    }


    /**
     * The event must carry at least two pointers, since pointers 0 and 1 are read.
     */
    private float pointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Defines the Zoom level
     */
    private void applyZoom(MotionEvent event, Camera.Parameters parameters) {

        int maxZoom = parameters.getMaxZoom();
        int currentZoom = parameters.getZoom();
        float newDist = pointerDistance(event);

        // Zoom moves 5 steps per event and is then clamped: with max 30 and current 28, spreading
        // gives 33, which is clamped to 30.
        if (newDist > pinchDistance) {
            if (currentZoom < maxZoom) {
                currentZoom += 5;
            }
        } else if (newDist < pinchDistance) {
            if (currentZoom > 0) {
                currentZoom -= 5;
            }
        }

        // Stored on every call, so each event is compared with the previous one, not with the
        // start of the pinch.
        pinchDistance = newDist;
        if (currentZoom > maxZoom) {
            currentZoom = maxZoom;
        }

        if (currentZoom < 0) {
            currentZoom = 0;
        }

        parameters.setZoom(currentZoom);
        camera.setParameters(parameters);
    }

    public void pinchZoom(MotionEvent event) {

        Camera.Parameters parameters = camera.getParameters();

        camera.cancelAutoFocus();
        applyZoom(event, parameters);
    }

    /**
     * Defines the rotation of the CameraPreview
     */
    public void setCameraDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degree = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }

        int result;
        // Front cameras are mirrored, so the sum is negated. Front orientation 270 on a screen
        // turned 90 gives (270+90)%360 = 0, then (360-0)%360 = 0. A back camera with orientation
        // 90 at rotation 0 gives 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degree) % 360;
            result = (360 - result) % 360;
        } else {
            result = (cameraInfo.orientation - degree + 360) % 360;
        }

        this.cameraOrientation = result;
        this.screenRotation = degree;
        camera.setDisplayOrientation(result);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so onResume won't start a preview on a destroyed surface.
        surfaceHolder = null;
    }

    /**
     * Defines the final result of the image rotation combining cameraOrientation and screenRotation
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        int rotation = 0;
        /** Change the rotation for camera id 1 */
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = 360 - (cameraOrientation + orientationListener.getOrientation() + screenRotation);
        } else {
            rotation = (cameraOrientation + orientationListener.getOrientation() + screenRotation) % 360;
        }

        // At angle 0 the decoded bitmap is passed on unchanged. Otherwise a rotated copy replaces
        // it and the original is recycled to free its pixels.
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);

            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);

            bitmap.recycle();

            bitmap = newBitmap;
        }
        listener.onPictureCaptured(bitmap);
    }
}
