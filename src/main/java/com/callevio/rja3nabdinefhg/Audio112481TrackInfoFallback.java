/*
 * A Runnable that opens dialog 2 for an item without any looked-up tags: it closes dialog 3,
 * clears the pending lookup, resets the scroll, and fills in only the title and description.
 */
package com.callevio.rja3nabdinefhg;

final class Audio112481TrackInfoFallback implements Runnable {

	final Audio112481 owner;
	final AudioItem item;
	
	Audio112481TrackInfoFallback(Audio112481 owner, AudioItem item) {
		this.owner = owner;
		
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
