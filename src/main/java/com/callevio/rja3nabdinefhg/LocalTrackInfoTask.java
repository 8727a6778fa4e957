/*
 * Runs one tag lookup per task: doInBackground chooses a data source by address scheme, lets the
 * inherited readTags build the result and always releases the retriever.
 */
package com.callevio.rja3nabdinefhg;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of an audio file given by its path or by its http(s) address. The result is
 * an {@link AudioItem} holding title, artist, album and year, or null when none could be read.
 */
public class LocalTrackInfoTask extends TrackInfoTask<String> {

    public LocalTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = uri.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
