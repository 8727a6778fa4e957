/*
 * Holds the listener counts, bitrate, online flag and song title read from a Shoutcast status
 * page, with one shared all-zero instance standing for no information.
 */
package com.callevio.rja3nabdinefhg;

/**
 * The status of a Shoutcast stream as its status page (/7.html) reports it.
 */
public class ShoutcastInfo {

    /**
     * Every count is zero and the title is empty. empty() returns this same object each time, so
     * identity alone marks the no-information case.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** The stream status: non-zero when the source is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    /**
     * The arguments start with the current listener count and then the online flag, which is not
     * the order of the fields, so a call must follow the parameter order.
     */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The shared "no information" object; callers compare with ==.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * @return the title of the song playing, never null
     */
    public String getSongTitle() {
        return songTitle;
    }
}
