/*
 * Runnable that removes the owner's track-info progress dialog, clears its pending task and item,
 * fills the track-info fields from the item's title and description with blank tag fields, then
 * shows the track-info dialog.
 */
package com.callevio.rja3nabdinefhg;

final class TrackInfoFallback
implements Runnable
{
	final AudioItem item;
	final Audio112479 owner;
	
	TrackInfoFallback (Audio112479 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
	public final void run() {
    	owner.removeDialog (Audio112479.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast text are blanked, so nothing from an earlier lookup is
        // left.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog (Audio112479.DIALOG_TRACK_INFO);
    }
}
