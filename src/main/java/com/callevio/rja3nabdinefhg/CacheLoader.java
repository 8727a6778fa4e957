/*
 * Declares the cache's read and write operations, each keyed by the same filename string, plus one
 * listener slot that implementations notify of state changes.
 */
package com.callevio.rja3nabdinefhg;

/**
 * Access to a cache of downloaded audio files, keyed by the file's uri.
 */
public interface CacheLoader {

    CacheItem getItem(String filename);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String filename, int progress);

    /**
     * Sets progress and state in one call, where setProgress and setStatus set them one at a time.
     */
    void setItemStatus(String filename, int progress, CacheItem.CacheItemState status);

    void setStatus(String filename, CacheItem.CacheItemState status);

    void setPath(String filename, String path);

    void setDownloaded(String filename, boolean downloaded);

    boolean contains(String filename);

    boolean isCached(String filename);

    CacheItem.CacheItemState getStatus(String filename);

    String getPath(String filename);

    String getTempPath(String filename);

    String generatePath(String filename);

    /**
     * Receives every state change of a cache item.
     */
    interface CacheListener {
        void onStatusChanged(String filename, CacheItem.CacheItemState state);
    }
}
