/*
 * Single-method callback through which loaded track tags are delivered.
 */
package com.callevio.rja3nabdinefhg;

/**
 * Receives the tags read from an audio file; info is null when none could be read.
 */
public interface MetadataCallback {
    void onMetadataLoaded(TrackInfo info);
}
