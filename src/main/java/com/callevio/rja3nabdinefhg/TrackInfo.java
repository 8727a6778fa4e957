/*
 * Holds an audio file's artist, album and year as public strings.
 */
package com.callevio.rja3nabdinefhg;

/**
 * The tags of an audio file shown in the track-info dialog.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
