/*
 * Reads the accent colour from the theme and formats colours as hex text.
 */
package com.callevio.rja3nabdinefhg;

import android.content.Context;

/**
 * The screens' default accent colour, and the name of a colour for shared text.
 */
public class ColorUtil {

    /**
     * @return the theme's accent colour
     */
    static int getDefaultColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * @param color a colour, e.g. the screen's accent colour
     * @return the colour's name in its #RRGGBB form, e.g. "#FF4081"
     */
    static String getDisplayName(Context context, int color) {
        // The mask drops the alpha byte and %06X pads to six digits, so 0xFF0000FF gives #0000FF.
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
