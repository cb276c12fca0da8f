package app.animation;

/**
 * Supplies a value for an animation; the base class always returns a fixed value.
 */
public class AnimationValueCallback<T> {

    protected T value;

    private final b_2<T> frameInfo = new b_2<>();
    private j0.a_2<?, ?> animation;

    /**
     * Returns the value for the given frame information.
     *
     * @param keyframeInfo information about the current frame
     * @return the fixed value held by this instance
     */
    public T getValue(b_2<T> keyframeInfo) {
        // The base ignores keyframeInfo; subclasses override this to compute a value from it.
        return value;
    }

    /**
     * Passes the frame arguments through frameInfo's h and hands the result to getValue(), so
     * overrides of getValue() receive every argument.
     */
    public final T getValueInternal(
            float startFrame,
            float endFrame,
            T startValue,
            T endValue,
            float linearKeyframeProgress,
            float interpolatedKeyframeProgress,
            float overallProgress) {
        return getValue(frameInfo.h(
                startFrame,
                endFrame,
                startValue,
                endValue,
                linearKeyframeProgress,
                interpolatedKeyframeProgress,
                overallProgress
        ));
    }

    public AnimationValueCallback() {
        // With no value, the base getValue() returns null.
        this.value = null;
    }

    public AnimationValueCallback(T value) {
        this.value = value;
    }

    public final void setAnimation(j0.a_2<?, ?> animation) {
        this.animation = animation;
    }
}
