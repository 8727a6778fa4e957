/*
 * Stages and outcomes of loading, expanding and saving a playlist. Because each is stored by name,
 * renaming a constant changes the stored string.
 */
package com.callevio.rja3nabdinefhg;

/**
 * Status of a PlaylistManager, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING
}
