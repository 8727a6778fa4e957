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
        // Removes dialog 3 and shows only a long toast. Dialog 2 is not opened.
        owner.removeDialog (3);
        Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
