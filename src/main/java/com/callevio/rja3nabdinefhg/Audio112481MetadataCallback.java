/*
 * Applies a finished metadata lookup to an Audio112481 screen, clearing metadataTask and
 * gettingTrackInfoItem, copying the item's title and description plus the tags from trackInfo, and
 * opening dialog 2.
 */
package com.callevio.rja3nabdinefhg;

final class Audio112481MetadataCallback implements MetadataCallback {

	final Audio112481 owner;
	final AudioItem item;
	
	Audio112481MetadataCallback(Audio112481 owner, AudioItem item) {
		this.owner = owner;
		
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo gives empty artist, album and year rather than keeping the previous
			// track's values.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
