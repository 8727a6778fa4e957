/*
 * Applies a finished metadata lookup to an Audio112480 screen: closes dialog 3, clears the lookup
 * task and item, fills the track-info fields from the item and trackInfo, and opens dialog 2.
 */
package com.callevio.rja3nabdinefhg;

final class Audio112480MetadataCallback implements MetadataCallback {
	final Audio112480 activity;
	final AudioItem item;

	Audio112480MetadataCallback(final Audio112480 anActivity, final AudioItem anItem) {
		activity = anActivity;
		item = anItem;
	}

	@Override
	public final void onMetadataLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			// A null trackInfo leaves artist, album and year empty, so dialog 2 shows just the
			// item's title and description.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields are set before the dialog is reset so that dialog 2
		// shows this item's values.
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
	}
}
