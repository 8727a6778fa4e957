/*
 * Reads colours and resource ids from theme attributes, and derives the opaque and
 * half-transparent tints from a theme colour.
 */
package com.callevio.rja3nabdinefhg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the theme, and the active and inactive tints of the music controls.
 */
public class ThemeUtils {

    /**
     * @return the colour that the theme attribute attr names, or 0
     */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // Recycling hands the array back to the framework, so the colour is read before this call
        // and the array is not used after it.
        a.recycle();
        return color;
    }

    /**
     * @return the resource id that the theme attribute attr refers to, or 0
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false leaves the reference unresolved, so a reference attribute yields the id it
        // points to. Any other type, or an attribute the theme lacks, gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            // An unresolved reference holds the id it refers to in data (resourceId is 0).
            return value.data;
        }
        return 0;
    }

    /**
     * @return the primary text colour of the theme or style themeRes
     */
    static int getThemeColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * @return themeColor made fully opaque
     */
    static int toActiveColor(int themeColor) {
        // Only the alpha byte is forced to 0xFF, so 0x80336699 becomes 0xFF336699.
        return themeColor | 0xFF000000;
    }

    /**
     * @return themeColor at half the opacity of activeColor
     */
    static int toInactiveColor(int themeColor, int activeColor) {
        // Keeps the RGB of themeColor and halves the alpha of activeColor by integer division:
        // 0xFF336699 with an active alpha of 255 gives 0x7F336699.
        return (themeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
    }
}
