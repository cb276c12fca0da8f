package com.prirario.views.camera2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {

    /**
     * Zero in either field means no ratio is set, and onMeasure then uses the full size the parent
     * offers.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    /** Required constructors for XML inflation. */
    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /** Sets the aspect ratio for this view. The size of the view will be measured based on the ratio calculated from the parameters. Note that the actual sizes of parameters don't matter, that is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result. */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) throw new IllegalArgumentException("Size cannot be negative.");
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The view keeps the ratio and fits inside the offered size. For example, a 4:3 ratio
        // offered 1080x1920 gives 1920*4/3 = 2560, which is more than 1080, so the result is
        // 1080x810. The integer division truncates.
        if (0 == ratioWidth || 0 == ratioHeight) setMeasuredDimension(width, height);
        else if (width < height * ratioWidth / ratioHeight) setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        else setMeasuredDimension(height * ratioWidth / ratioHeight, height);
    }
}
