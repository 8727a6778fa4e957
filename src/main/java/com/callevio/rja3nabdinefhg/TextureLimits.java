/*
 * Holds the maximum bitmap width and height as static, process-wide values.
 */
package com.callevio.rja3nabdinefhg;

/**
 * The largest bitmap the device can draw, as MaxTextureSizeLinearLayout recorded it; 0 until then.
 */
public class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;
}
