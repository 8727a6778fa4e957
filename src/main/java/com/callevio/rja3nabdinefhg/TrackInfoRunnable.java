/*
 * Closes dialog 3 and opens dialog 2 after clearing the activity's pending task and filling its
 * track-info fields from the item.
 */
package com.callevio.rja3nabdinefhg;

final class TrackInfoRunnable implements Runnable {
	final Audio112480 activity;
	final AudioItem item;

	TrackInfoRunnable(final Audio112480 anActivity, final AudioItem anItem) {
		activity = anActivity;
		item = anItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		// Only the title and description come from the item, so the other fields are blanked and
		// no earlier values remain.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
