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
        // The progress dialog is removed before the fields are reset and the track-info dialog is shown.
        owner.removeDialog (Audio112479.DIALOG_GETTING_TRACK_INFO);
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
        owner.showDialog (Audio112479.DIALOG_TRACK_INFO);
    }
}
