/*
 * Ways of obtaining audio; PodcastPreferences always returns STREAM.
 */
package com.callevio.rja3nabdinefhg;

/**
 * How the player gets its audio. Only streaming exists.
 */
public enum PlayerType {
    STREAM
}
