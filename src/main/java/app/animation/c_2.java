package app.animation;

/**
 * Supplies a value for an animation; the base class always returns a fixed value.
 */
public class c_2<T> {

    protected T c;

    private final b_2<T> a = new b_2<>();
    private j0.a_2<?, ?> b;

    /**
     * Returns the value for the given frame information.
     *
     * @param keyframeInfo information about the current frame
     * @return the fixed value held by this instance
     */
    public T a(b_2<T> keyframeInfo) {
        // The base ignores keyframeInfo; subclasses override this to compute a value from it.
        return c;
    }

    /**
     * Passes the frame arguments through the field a's h and hands the result to a(), so overrides
     * of a() receive every argument.
     */
    public final T b(
            float startFrame,
            float endFrame,
            T startValue,
            T endValue,
            float linearKeyframeProgress,
            float interpolatedKeyframeProgress,
            float overallProgress) {
        return a(a.h(
                startFrame,
                endFrame,
                startValue,
                endValue,
                linearKeyframeProgress,
                interpolatedKeyframeProgress,
                overallProgress
        ));
    }

    public c_2() {
        // With no value, the base a() returns null.
        this.c = null;
    }

    public c_2(T value) {
        this.c = value;
    }

    public final void c(j0.a_2<?, ?> animation) {
        this.b = animation;
    }
}
