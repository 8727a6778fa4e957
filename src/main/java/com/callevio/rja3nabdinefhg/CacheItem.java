/*
 * Holds one cache entry as mutable fields: a downloaded flag, a state, a progress value and a path
 * that starts empty rather than null.
 */
package com.callevio.rja3nabdinefhg;

/**
 * State of one file in the audio cache.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** TRUE when the file has been fully downloaded to path */
    public boolean downloaded;
    public CacheItemState state = CacheItemState.NONE;
    /** download progress */
    int progress;
    /** local file path, "" if none */
    String path = "";

    /**
     * @return a new item with no state, no progress and no path
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
