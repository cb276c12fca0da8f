/*
 * create takes the root and the anchor, and the setters only store options. show builds a TextView
 * inside a PopupWindow and posts the placement to the root's queue. It returns a TooltipController
 * right away. The controller's dismissed flag is shared with the posted task, so dismissing before
 * placement stops the bubble from ever appearing.
 */
package app.request;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prirario.R;

/**
 * Tutorial bubble anchored to a view: a small popup with one line of text, shown next to the
 * anchor once the root view is attached. Tapping the bubble calls the click listener and closes it.
 */
public class TooltipBuilder {

    public enum TooltipPosition {
        TOP,
        LEFT
    }

    public interface TooltipClickListener {
        void onClick(View view);
    }

    private final Context context;
    private final View root;
    private final View anchor;

    private boolean animated;
    private boolean dismissible;
    /**
     * Used twice: as the bubble's inner padding, and as the gap between the bubble and the anchor.
     */
    private int margin;
    private TooltipPosition position = TooltipPosition.TOP;
    /**
     * Goes to TextView.setText as a resource id, so setText must be called before show.
     */
    private int textResId;
    /**
     * The default 0 is a fully transparent colour, so setTextColor is needed for the text to be
     * seen.
     */
    private int textColor;
    private TooltipClickListener clickListener;

    private TooltipBuilder(Context context, View root, View anchor) {
        this.context = context;
        this.root = root;
        this.anchor = anchor;
    }

    public static TooltipBuilder create(Activity activity, View root, View anchor) {
        return new TooltipBuilder(activity, root, anchor);
    }

    /**
     * animated: whether the bubble fades in and out (with the system's toast animation, whatever
     * the duration given).
     */
    public TooltipBuilder setAnimation(boolean animated, long duration) {
        this.animated = animated;
        return this;
    }

    /**
     * A dismissible bubble also closes on a tap outside it.
     */
    public TooltipBuilder setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    public TooltipBuilder setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    public TooltipBuilder setPosition(TooltipPosition position) {
        this.position = position;
        return this;
    }

    public TooltipBuilder setText(int textResId) {
        this.textResId = textResId;
        return this;
    }

    public TooltipBuilder setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public TooltipBuilder setClickListener(TooltipClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    /**
     * Builds the bubble and shows it as soon as the root view is laid out.
     */
    public TooltipController show() {
        final TooltipController controller = new TooltipController();

        TextView bubble = new TextView(context);
        bubble.setText(textResId);
        bubble.setTextColor(textColor);
        bubble.setBackgroundResource(R.drawable.tooltip_background);
        // Horizontal padding is margin and vertical padding is half of it. For example, margin 16
        // gives 16 left and right, 8 top and bottom.
        bubble.setPadding(margin, margin / 2, margin, margin / 2);
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                // Closes through the controller, so its dismissed flag is set as well.
                controller.dismiss();
            }
        });

        final PopupWindow popup = new PopupWindow(bubble,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(dismissible);
        if (animated) {
            popup.setAnimationStyle(android.R.style.Animation_Toast);
        } else {
            // Style 0 turns off the popup's show and hide animation.
            popup.setAnimationStyle(0);
        }
        // Set before the post, so setVisibility and dismiss already work while placement is
        // pending.
        controller.popup = popup;
        controller.bubble = bubble;

        // Deferred so that the anchor has its size and window position when it is measured. Read
        // too early, these could still be zero.
        root.post(new Runnable() {
            @Override
            public void run() {
                // Skips showing if the bubble was dismissed meanwhile, or if the anchor has left
                // its window.
                if (controller.dismissed || !anchor.isAttachedToWindow()) {
                    return;
                }
                // UNSPECIFIED lets the bubble take its natural size for the offsets below.
                bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int[] location = new int[2];
                // Window coordinates, the same frame that showAtLocation with NO_GRAVITY uses for
                // the root's window.
                anchor.getLocationInWindow(location);
                int x;
                int y;
                if (position == TooltipPosition.LEFT) {
                    // LEFT example: anchor at (300,500), 40 high, bubble 120×30, margin 10. Then x
                    // = 300−120−10 = 170 and y = 500+(40−30)/2 = 505, vertically centred.
                    x = location[0] - bubble.getMeasuredWidth() - margin;
                    y = location[1] + (anchor.getHeight() - bubble.getMeasuredHeight()) / 2;
                } else {
                    // TOP example with an anchor 100 wide: x = 300+(100−120)/2 = 290, centred over
                    // it, and y = 500−30−10 = 460.
                    x = location[0] + (anchor.getWidth() - bubble.getMeasuredWidth()) / 2;
                    y = location[1] - bubble.getMeasuredHeight() - margin;
                }
                // Only the left and top edges are clamped to 0. A bubble running past the right or
                // bottom edge is not moved.
                popup.showAtLocation(root, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
            }
        });
        return controller;
    }

    /**
     * Handle on a shown (or pending) bubble.
     */
    public static class TooltipController {
        private PopupWindow popup;
        private View bubble;
        /**
         * Never reset once set, so a dismissed controller cannot show its bubble again.
         */
        private boolean dismissed;

        /**
         * Shows or hides the bubble (View.VISIBLE, View.GONE...) without dismissing it.
         */
        public void setVisibility(int visibility) {
            if (bubble != null) {
                bubble.setVisibility(visibility);
            }
        }

        public void dismiss() {
            dismissed = true;
            // The isShowing check makes dismissing before placement, or dismissing twice, do
            // nothing more than set the flag.
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }
        }
    }
}
