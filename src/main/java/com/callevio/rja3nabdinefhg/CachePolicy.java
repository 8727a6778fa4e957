/*
 * Answers the cache questions from compile-time constants, so each getter always returns true and
 * a change means editing a constant. The private constructor keeps the class from being
 * instantiated.
 */
package com.callevio.rja3nabdinefhg;

/**
 * Fixed rules for the audio cache.
 */
public final class CachePolicy {

    /** Downloading files to the cache is allowed. */
    private static final boolean ALLOWED = true;
    /** Downloaded files are kept between sessions while they still exist on disk. */
    private static final boolean KEEP_CACHE = true;
    /** Downloads that were queued but not finished are requested again. */
    private static final boolean AUTO_DOWNLOAD = true;

    private CachePolicy() {
    }

    public static boolean isAllowed() {
        return ALLOWED;
    }

    public static boolean isKeepCacheEnabled() {
        return KEEP_CACHE;
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
