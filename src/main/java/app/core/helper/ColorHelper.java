/*
 * Colour arithmetic on packed ARGB ints.
 */
package app.core.helper;

import android.graphics.Color;

public class ColorHelper {
    /**
     * Moves each channel towards black by the fraction (0.2 keeps 80% of it); alpha stays.
     */
    public static int darken(int color, double fraction) {
        // Each channel is truncated: red 200 with fraction 0.2 gives (int) 160.0 = 160, and 255
        // with 0.3 gives (int) 178.5 = 178.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * (1 - fraction)),
                (int) (Color.green(color) * (1 - fraction)), (int) (Color.blue(color) * (1 - fraction)));
    }
}
