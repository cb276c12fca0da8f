package support;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the camera preview is drawn on. CameraFragment returns it as its view and registers
 * itself on its holder, so the preview starts once the surface exists.
 */
public class CameraPreview extends SurfaceView {

    public CameraPreview(Context context) {
        super(context);
    }
}
