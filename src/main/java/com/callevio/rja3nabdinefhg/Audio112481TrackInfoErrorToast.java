package com.callevio.rja3nabdinefhg;

import android.widget.Toast;

final class Audio112481$19 implements Runnable {

	final Audio112481 owner;
	
	Audio112481$19(Audio112481 audio112481) {
		owner = audio112481;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 1).show();
	}
}
