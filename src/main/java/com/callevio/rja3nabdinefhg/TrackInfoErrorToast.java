package com.callevio.rja3nabdinefhg;

import android.widget.Toast;

final class TrackInfoErrorToast
implements Runnable
{
	final Audio112479 owner;
	
	TrackInfoErrorToast (Audio112479 owner) {
		this.owner = owner;
	}
	
    @Override
	public final void run() {
        // Removes the progress dialog and shows only a long toast. The track-info dialog is not opened.
        owner.removeDialog (Audio112479.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
