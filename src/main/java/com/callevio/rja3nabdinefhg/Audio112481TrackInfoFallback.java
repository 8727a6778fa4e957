package com.callevio.rja3nabdinefhg;

final class Audio112481$18 implements Runnable {

	final Audio112481 owner;
	final AudioItem val$item;
	
	Audio112481$18(Audio112481 audio112481, AudioItem audioitem) {
		owner = audio112481;
		
		val$item = audioitem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
