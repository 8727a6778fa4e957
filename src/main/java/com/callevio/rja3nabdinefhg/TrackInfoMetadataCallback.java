package com.callevio.rja3nabdinefhg;

final class TrackInfoMetadataCallback
implements MetadataCallback
{
	final AudioItem item;
	final Audio112479 owner;
	
	TrackInfoMetadataCallback (Audio112479 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
	public final void onMetadataLoaded (TrackInfo tag) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        owner.removeDialog (3);
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null tag leaves artist, album and year as empty strings rather than null.
        if (null != tag) {
            owner.trackInfoArtist = tag.artist;
            owner.trackInfoAlbum = tag.album;
            owner.trackInfoYear = tag.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog is reset only after every field is set.
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog (2);
    }
}

final class TrackInfoMetadataCallback2 implements MetadataCallback {
	final Audio112480 activity;
	final AudioItem item;

	TrackInfoMetadataCallback2(final Audio112480 anActivity, final AudioItem anItem) {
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
