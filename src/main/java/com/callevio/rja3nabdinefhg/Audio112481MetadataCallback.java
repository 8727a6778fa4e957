package com.callevio.rja3nabdinefhg;

final class Audio112481$17 implements MetadataCallback {

	final Audio112481 owner;
	final AudioItem val$item;
	
	Audio112481$17(Audio112481 audio112481, AudioItem audioitem) {
		owner = audio112481;
		
		val$item = audioitem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo trackinfo) {
		// Dialog 3 is closed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = val$item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}
}
