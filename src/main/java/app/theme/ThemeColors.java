/*
 * Resolves theme color attributes through ThemeAttrResolver and offers color arithmetic for
 * View-based UI. Each lookup turns a resolved TypedValue into a color through resolveColor or
 * resolveColorStateList. These use the referenced resource when resourceId is set, otherwise the
 * inline data value. Lookups come in three forms: with a fallback, returning null, or through
 * ThemeAttrResolver's required resolution. The blend helpers composite a foreground over a
 * background with ColorUtils, optionally scaling the foreground's alpha first.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import resources.ThemeAttrResolver;

/**
 * Centralized theme-aware color helper for View-based UI.
 */
public class ThemeColors {

    /**
     * Scales the existing alpha instead of replacing it, so alpha is expected in 0 to 255. For
     * example, color alpha 200 with alpha 128 gives 200*128/255 = 100.
     */
    public static int withAlpha(int color, int alpha) {
        return ColorUtils.setAlphaComponent(color, (Color.alpha(color) * alpha) / 255);
    }

    public static int getThemeColor(Context context, int attrResId, int fallbackColor) {
        Integer color = getThemeColorOrNull(context, attrResId);
        // The fallback applies only when the attribute does not resolve; a resolved value of 0 is
        // returned as 0.
        return color != null ? color : fallbackColor;
    }

    public static int getThemeColorOrThrow(Context context, int attrResId, String errorMessageComponent) {
        TypedValue value = ThemeAttrResolver.resolveRequired(context, attrResId, errorMessageComponent);
        return resolveColor(context, value);
    }

    public static int getViewColor(View view, int attrResId) {
        TypedValue value = ThemeAttrResolver.resolveRequiredOnView(view, attrResId);
        return resolveColor(view.getContext(), value);
    }

    public static int getViewColorOrDefault(View view, int attrResId, int fallbackColor) {
        // Unlike getViewColor, this looks up the attribute on the view's context and falls back
        // instead of using required view resolution.
        return getThemeColor(view.getContext(), attrResId, fallbackColor);
    }

    public static Integer getThemeColorOrNull(Context context, int attrResId) {
        TypedValue value = ThemeAttrResolver.resolve(context, attrResId);
        if (value == null) {
            return null;
        }
        return resolveColor(context, value);
    }

    public static ColorStateList getThemeColorStateList(Context context, int attrResId, ColorStateList fallback) {
        TypedValue value = ThemeAttrResolver.resolve(context, attrResId);
        // Here an inline data value of 0 is still wrapped in a ColorStateList, whereas
        // getThemeColorStateListOrNull returns null for it.
        ColorStateList resolved = value != null ? resolveColorStateList(context, value) : null;
        return resolved != null ? resolved : fallback;
    }

    public static ColorStateList getThemeColorStateListOrNull(Context context, int attrResId) {
        TypedValue value = ThemeAttrResolver.resolve(context, attrResId);
        if (value == null) {
            return null;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId);
        }
        // An inline value of 0, which is Color.TRANSPARENT, returns null rather than a transparent
        // list.
        if (value.data != 0) {
            return ColorStateList.valueOf(value.data);
        }
        return null;
    }

    /**
     * Returns true when a color should be considered light for contrast decisions.
     */
    public static boolean isLightColor(int color) {
        // Only exact Color.TRANSPARENT is excluded. White has luminance 1.0 and counts as light,
        // while mid gray 0xFF808080 has about 0.22 and counts as dark.
        return color != Color.TRANSPARENT && ColorUtils.calculateLuminance(color) > 0.5d;
    }

    /**
     * Blends the foreground color over the background color.
     */
    public static int blendColors(int background, int foreground) {
        // ColorUtils takes the foreground first, the reverse of this method's parameter order.
        return ColorUtils.compositeColors(foreground, background);
    }

    /**
     * Blends foreground over background, applying {@code foregroundAlphaMultiplier} to the
     * foreground's own alpha channel before compositing.
     */
    public static int blendWithAlpha(int background, int foreground, float foregroundAlphaMultiplier) {
        // A multiplier of 0.5 on alpha 255 gives round(127.5) = 128. setAlphaComponent rejects
        // results outside 0 to 255, so the multiplier must keep alpha in that range.
        int foregroundWithAlpha = ColorUtils.setAlphaComponent(foreground,
                Math.round(Color.alpha(foreground) * foregroundAlphaMultiplier));
        return blendColors(background, foregroundWithAlpha);
    }

    /**
     * Blends two theme-aware color attributes resolved from {@code view}.
     */
    public static int blendViewColors(View view, int backgroundAttr, int foregroundAttr,
                                      float foregroundAlphaMultiplier) {
        int background = getViewColor(view, backgroundAttr);
        int foreground = getViewColor(view, foregroundAttr);
        return blendWithAlpha(background, foreground, foregroundAlphaMultiplier);
    }

    /**
     * A nonzero resourceId means the attribute pointed to a color resource, which is loaded for
     * the current configuration; otherwise data holds the color itself.
     */
    private static int resolveColor(Context context, TypedValue value) {
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    private static ColorStateList resolveColorStateList(Context context, TypedValue value) {
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId);
        }
        return ColorStateList.valueOf(value.data);
    }
}
