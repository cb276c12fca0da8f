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
    public final Interpolator e;
    public final Interpolator f;
    public final float startFrame;
    public Float endFrame;
    private final h_2 a;

    public PointF o;
    public PointF p;

    // Sentinel values mark the cached numbers below as not yet computed.
    private float i = -3.9876458e6f;
    private float j = -3.9876458e6f;
    private int k = 784923401;
    private int l = 784923401;

    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one, so a start
     * progress exactly equal to it is recomputed on every call.
     */
    private float m = Float.MIN_VALUE;

    private float n = Float.MIN_VALUE;

    public Keyframe(h_2 composition, T startValue, T endValue,
                    Interpolator interpolator, float startFrame, Float endFrame) {
        this.o = null;
        this.p = null;
        this.a = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.e = null;
        this.f = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(h_2 composition, T startValue, T endValue,
                    Interpolator x, Interpolator y, float startFrame, Float endFrame) {
        this.o = null;
        this.p = null;
        this.a = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        // Only the x and y interpolators are set here, so interpolator stays null.
        this.interpolator = null;
        this.e = x;
        this.f = y;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    protected Keyframe(h_2 composition, T startValue, T endValue, Interpolator interpolator,
                       Interpolator xInterpolator, Interpolator yInterpolator, float startFrame, Float endFrame) {
        this.o = null;
        this.p = null;
        this.a = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.e = xInterpolator;
        this.f = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public Keyframe(T value) {
        this.o = null;
        this.p = null;
        this.a = null;
        this.startValue = value;
        this.endValue = value;
        this.interpolator = null;
        this.e = null;
        this.f = null;
        // With a left null, e() and b() return 0 and 1, so this keyframe covers the range [0, 1)
        // whatever these frames hold.
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    // Whether the given progress lies within this keyframe.
    public boolean a(float progress) {
        // Start is inclusive and end exclusive, so a progress on a shared boundary belongs to the
        // later keyframe, and a progress of exactly 1 is never inside.
        return progress >= e() && progress < b();
    }

    // Progress at which this keyframe ends; cached after the first call.
    public float b() {
        // Without a, the bounds are fixed and nothing is cached.
        if (a == null) {
            return 1f;
        }
        if (this.n == Float.MIN_VALUE) {
            // A missing end frame makes the keyframe run to the end of the progress range.
            if (this.endFrame == null) {
                this.n = 1f;
            } else {
                // Example: startFrame 10, endFrame 30, a.p() 0 and a.e() 100 give e() 0.1 and b()
                // 0.1 + 0.2 = 0.3.
                this.n = e()
                        + ((this.endFrame - this.startFrame) / a.e());
            }
        }
        return this.n;
    }

    // End value as a float; cached after the first call.
    public float c() {
        if (this.j == -3.9876458e6f) {
            // Throws ClassCastException when the end value is not a Float, and
            // NullPointerException when it is null; a value equal to the sentinel is read again on
            // each call.
            this.j = (Float) this.endValue;
        }
        return this.j;
    }

    // End value as an int; cached after the first call.
    public int d() {
        if (this.l == 784923401) {
            // Same rules as c(), for Integer values.
            this.l = (Integer) this.endValue;
        }
        return this.l;
    }

    // Progress at which this keyframe starts; cached after the first call.
    public float e() {
        if (a == null) {
            return 0f;
        }
        if (this.m == Float.MIN_VALUE) {
            this.m = (this.startFrame - a.p())
                    / a.e();
        }
        return this.m;
    }

    // Start value as a float; cached after the first call.
    public float f() {
        if (this.i == -3.9876458e6f) {
            this.i = (Float) this.startValue;
        }
        return this.i;
    }

    // Start value as an int; cached after the first call.
    public int g() {
        if (this.k == 784923401) {
            this.k = (Integer) this.startValue;
        }
        return this.k;
    }

    // A keyframe without any interpolator holds its value.
    public boolean h() {
        // True only when all three are null, which the single-value constructor always produces.
        return interpolator == null && e == null && f == null;
    }

    @Override
    public String toString() {
        return "Keyframe{" + "startValue=" + startValue + ", endValue=" + endValue + ", startFrame="
                + startFrame + ", endFrame=" + endFrame + ", interpolator=" + interpolator + '}';
    }
}
