package com.callevio.rja3nabdinefhg;

import android.content.Context;

/**
 * The screens' default accent colour, and the name that stands for the app in shared text.
 */
public class ColorUtil {

    /**
     * @return the theme's accent colour
     */
    static int getDefaultColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * @param color the screen's accent colour (the name is the same for every colour)
     * @return the app's name, which stands in for a track in shared text
     */
    static String getDisplayName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
