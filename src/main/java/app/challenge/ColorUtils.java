package app.challenge;

import android.graphics.Color;

public class ColorUtils {

    /**
     * True when Color.parseColor accepts the text, e.g. "#RRGGBB" or "#AARRGGBB". Null and empty
     * text are not colours.
     */
    public static boolean isValidColor(String color) {
        if (color == null || color.isEmpty()) {
            return false;
        }
        try {
            Color.parseColor(color);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
