/*
 * Dismisses dialog 3 on the given activity and shows a long toast saying the track info could not
 * be fetched.
 */
package com.callevio.rja3nabdinefhg;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio112480 activity;

	TrackInfoErrorRunnable(final Audio112480 anActivity) {
		activity = anActivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, 
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
