package com.callevio.rja3nabdinefhg;

/**
 * Receives the result of a {@link TrackInfoTask}, on the main thread.
 */
public interface TrackInfoTaskListener {

    /**
     * Called when the lookup has finished.
     *
     * @param task the task that ran
     * @param result a {@link ShoutcastInfo} from {@link HttpMetadataTask}, an {@link AudioItem}
     *        holding the file's tags from {@link AssetTrackInfoTask} or {@link LocalTrackInfoTask},
     *        or null when nothing could be read
     */
    void onUrlLookupComplete(TrackInfoTask task, Object result);

    /**
     * Called instead of {@link #onUrlLookupComplete} when the task was cancelled.
     *
     * @param task the task that was cancelled
     * @param result whatever the task had produced, possibly null
     */
    default void onUrlLookupCanceled(TrackInfoTask task, Object result) {
    }
}
