package support;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Follows how the device is held, rounded to 0, 90, 180 or 270 degrees. lockOrientation freezes
 * the value while a picture is taken and saved; enable starts following the device again.
 */
public class OrientationListener extends OrientationEventListener {

    private int orientation = 0;
    private boolean locked = false;

    public OrientationListener(Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (locked || degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        orientation = ((degrees + 45) / 90 * 90) % 360;
    }

    @Override
    public void enable() {
        locked = false;
        super.enable();
    }

    public void lockOrientation() {
        locked = true;
    }

    public int getOrientation() {
        return orientation;
    }
}
