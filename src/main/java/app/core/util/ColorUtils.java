/*
 * Parses colour strings and picks a readable text colour for a given background.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /**
     * White for a dark background colour and black for a light one, by perceived brightness.
     */
    public static int getContrastColor(String color) {
        int value = parseColor(color);
        // Example: "#808080" gives 128/255 ≈ 0.50, which is not below 0.5, so black. "#000080"
        // gives 0.114 × 128 / 255 ≈ 0.06, so white.
        double brightness = (0.299 * Color.red(value) + 0.587 * Color.green(value) + 0.114 * Color.blue(value)) / 255;
        return brightness < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
