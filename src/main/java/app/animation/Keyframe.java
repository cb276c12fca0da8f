package app.animation;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import g0.h_2;

/**
 * A keyframe: a start and end value together with the frames at which they apply
 * and the interpolators used between them.
 */
public class Keyframe<T> {

    public final T startValue;
    public T endValue;
    public final Interpolator interpolator;
    public final Interpolator xInterpolator;
    public final Interpolator yInterpolator;
    public final float startFrame;
    public Float endFrame;
    private final h_2 composition;

    public PointF o;
    public PointF p;

    // Sentinel values mark the cached numbers below as not yet computed.
    private float startValueFloat = -3.9876458e6f;
    private float endValueFloat = -3.9876458e6f;
    private int startValueInt = 784923401;
    private int endValueInt = 784923401;

    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one, so a start
     * progress exactly equal to it is recomputed on every call.
     */
    private float startProgress = Float.MIN_VALUE;

    private float endProgress = Float.MIN_VALUE;

    public Keyframe(h_2 composition, T startValue, T endValue,
                    Interpolator interpolator, float startFrame, Float endFrame) {
        this.o = null;
        this.p = null;
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(h_2 composition, T startValue, T endValue,
                    Interpolator x, Interpolator y, float startFrame, Float endFrame) {
        this.o = null;
        this.p = null;
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        // Only the x and y interpolators are set here, so interpolator stays null.
        this.interpolator = null;
        this.xInterpolator = x;
        this.yInterpolator = y;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    protected Keyframe(h_2 composition, T startValue, T endValue, Interpolator interpolator,
                       Interpolator xInterpolator, Interpolator yInterpolator, float startFrame, Float endFrame) {
        this.o = null;
        this.p = null;
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(T value) {
        this.o = null;
        this.p = null;
        this.composition = null;
        this.startValue = value;
        this.endValue = value;
        this.interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        // With composition left null, getStartProgress() and getEndProgress() return 0 and 1, so
        // this keyframe covers the range [0, 1) whatever these frames hold.
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    // Whether the given progress lies within this keyframe.
    public boolean containsProgress(float progress) {
        // Start is inclusive and end exclusive, so a progress on a shared boundary belongs to the
        // later keyframe, and a progress of exactly 1 is never inside.
        return progress >= getStartProgress() && progress < getEndProgress();
    }

    // Progress at which this keyframe ends; cached after the first call.
    public float getEndProgress() {
        // Without a composition, the bounds are fixed and nothing is cached.
        if (composition == null) {
            return 1f;
        }
        if (this.endProgress == Float.MIN_VALUE) {
            // A missing end frame makes the keyframe run to the end of the progress range.
            if (this.endFrame == null) {
                this.endProgress = 1f;
            } else {
                // Example: startFrame 10, endFrame 30, composition.p() 0 and composition.e() 100
                // give getStartProgress() 0.1 and getEndProgress() 0.1 + 0.2 = 0.3.
                this.endProgress = getStartProgress()
                        + ((this.endFrame - this.startFrame) / composition.e());
            }
        }
        return this.endProgress;
    }

    // End value as a float; cached after the first call.
    public float getEndValueFloat() {
        if (this.endValueFloat == -3.9876458e6f) {
            // Throws ClassCastException when the end value is not a Float, and
            // NullPointerException when it is null; a value equal to the sentinel is read again on
            // each call.
            this.endValueFloat = (Float) this.endValue;
        }
        return this.endValueFloat;
    }

    // End value as an int; cached after the first call.
    public int getEndValueInt() {
        if (this.endValueInt == 784923401) {
            // Same rules as getEndValueFloat(), for Integer values.
            this.endValueInt = (Integer) this.endValue;
        }
        return this.endValueInt;
    }

    // Progress at which this keyframe starts; cached after the first call.
    public float getStartProgress() {
        if (composition == null) {
            return 0f;
        }
        if (this.startProgress == Float.MIN_VALUE) {
            this.startProgress = (this.startFrame - composition.p())
                    / composition.e();
        }
        return this.startProgress;
    }

    // Start value as a float; cached after the first call.
    public float getStartValueFloat() {
        if (this.startValueFloat == -3.9876458e6f) {
            this.startValueFloat = (Float) this.startValue;
        }
        return this.startValueFloat;
    }

    // Start value as an int; cached after the first call.
    public int getStartValueInt() {
        if (this.startValueInt == 784923401) {
            this.startValueInt = (Integer) this.startValue;
        }
        return this.startValueInt;
    }

    // A keyframe without any interpolator holds its value.
    public boolean isStatic() {
        // True only when all three are null, which the single-value constructor always produces.
        return interpolator == null && xInterpolator == null && yInterpolator == null;
    }

    @Override
    public String toString() {
        return "Keyframe{" + "startValue=" + startValue + ", endValue=" + endValue + ", startFrame="
                + startFrame + ", endFrame=" + endFrame + ", interpolator=" + interpolator + '}';
    }
}
