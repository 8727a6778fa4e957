/*
 * Runs on the background thread of the TrackInfoTask base: only the first descriptor is read, its
 * byte range is handed to a MediaMetadataRetriever, and the tags are returned; any
 * RuntimeException from the retriever yields null.
 */
package com.callevio.rja3nabdinefhg;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the APK's assets. The result is an
 * {@link AudioItem} holding title, artist, album and year, or null when none could be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The finally block runs after readTags returns and on every failure, so the retriever
            // is released and the descriptor closed on all paths.
            release(retriever);
            try {
                afd.close();
            } catch (IOException | RuntimeException e) {
                // The descriptor is no longer needed; a failure to close it changes nothing.
            }
        }
    }
}
