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
		Audio112481.access$5100(owner);
		Audio112481.access$5300(owner);
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		Audio112481.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
