/*
 * Receives the result of a metadata load for one audio item: on success it passes the Shoutcast
 * info and item to the activity for display, and on failure it may record the URL.
 */
package com.callevio.rja3nabdinefhg;

final class TrackInfoLoaderListener implements HttpMetadataTask.LoaderListener {
	final Audio112480 activity;
	final AudioItem item;

	TrackInfoLoaderListener(final Audio112480 anActivity, final AudioItem anItem) {
		activity = anActivity;
		item = anItem;
	}

	@Override
	public final void onShoutcastInfoLoaded(final ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onLoadError(final String loadedUrl, final int loadedStatus) {
		switch (loadedStatus) {
		// remember the URL for these failure statuses
		case -3:
		case -1:
			activity.lastBadHtml = loadedUrl;
			break;
		// Any other status leaves lastBadHtml unchanged.
		default:
			break;
		}
	}
}
