package support;

import android.graphics.Bitmap;

/**
 * What a CameraFragment reports to the activity that hosts it: a camera that could not be opened
 * or used, and the picture it took (already rotated upright).
 */
public interface CameraFragmentListener {

    void onCameraError();

    void onPictureCaptured(Bitmap bitmap);
}
