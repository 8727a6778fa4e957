/*
 * Subclasses do the lookup in doInBackground. AsyncTask then calls onPostExecute, or onCancelled
 * after a cancel, on the main thread, and both pass the task itself and its result to the listener
 * so it can tell which lookup ended. The static helpers serve lookups built on a
 * MediaMetadataRetriever: set its data source, call readTags, then release it.
 */
package com.callevio.rja3nabdinefhg;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups. The work runs in the background and the result is handed to
 * the {@link TrackInfoTaskListener} on the main thread.
 *
 * @param <P> the type of the task's input (a URL, a path or an asset descriptor)
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    protected final TrackInfoTaskListener listener;

    protected TrackInfoTask(TrackInfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        // A task made without a listener still runs, but its result is dropped.
        if (listener != null) {
            listener.onUrlLookupComplete(this, result);
        }
    }

    @Override
    protected void onCancelled(Object result) {
        if (listener != null) {
            listener.onUrlLookupCanceled(this, result);
        }
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set.
     *
     * @return an item holding the tags (a missing one stays ""), or null when the file has none of them
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            // The date comes as e.g. "20080101T000000.000Z"; its leading digits are the year.
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // The regex must match the whole string. "20080101T000000.000Z" gives "2008", while a
            // date that does not start with four digits, such as "unknown", is kept whole as the
            // year.
            year = date != null && date.matches("\\d{4}.*") ? date.substring(0, 4) : date;
        }
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        // A missing tag keeps AudioItem's default, the empty string.
        AudioItem item = new AudioItem();
        if (title != null) item.title = title;
        if (artist != null) item.artist = artist;
        if (album != null) item.album = album;
        if (year != null) item.year = year;
        return item;
    }

    /**
     * Releases the retriever, ignoring a failure to do so.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is swallowed, so cleanup does not throw over the lookup's
            // result.
            retriever.release();
        } catch (Exception e) {
            // nothing left to do
        }
    }
}
