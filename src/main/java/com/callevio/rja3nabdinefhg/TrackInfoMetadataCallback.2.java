package com.callevio.rja3nabdinefhg;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio112480 activity;
	final AudioItem item;

	TrackInfoMetadataCallback(final Audio112480 anActivity, final AudioItem anItem) {
		activity = anActivity;
		item = anItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.finishTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields are set before updateTrackInfo and prepareTrackInfoDialog so that dialog 2
		// shows this item's values.
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
