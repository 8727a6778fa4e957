/*
 * A Runnable that reports a failed track-info lookup on an Audio112481 screen with a long
 * unable_to_get_track_info toast.
 */
package com.callevio.rja3nabdinefhg;

import android.widget.Toast;

final class Audio112481TrackInfoErrorToast implements Runnable {

	final Audio112481 owner;
	
	Audio112481TrackInfoErrorToast(Audio112481 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 first.
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
