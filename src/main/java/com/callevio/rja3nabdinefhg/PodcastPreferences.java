/*
 * Static holder for the podcast player settings. The private constructor prevents instances, and
 * getPlayerType never reads its context.
 */
package com.callevio.rja3nabdinefhg;

import android.content.Context;

/**
 * Player settings of the podcast screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * STREAM is the only player type, so there is no setting to read.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
