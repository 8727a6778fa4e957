/*
 * Turns a millisecond count into a minutes-and-seconds label.
 */
package com.callevio.rja3nabdinefhg;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", the minutes unbounded (3723000 gives "62:03").
     * A negative time gives "0:00".
     */
    public static String format(int ms) {
        // Integer division drops the remainder, so 1999 ms shows as 0:01. Locale.US keeps the
        // digits ASCII.
        int totalSeconds = ms > 0 ? ms / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
