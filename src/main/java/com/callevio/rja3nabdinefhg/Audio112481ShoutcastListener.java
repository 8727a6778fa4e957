package com.callevio.rja3nabdinefhg;

/**
 * Bound to one item, so a result is applied to the item it was requested for.
 */
final class Audio112481$16 implements HttpMetadataTask.LoaderListener {

	final Audio112481 this$0;
	final AudioItem val$item;
	
	Audio112481$16(Audio112481 audio112481, AudioItem audioitem) {
		this$0 = audio112481;
		
		val$item = audioitem;
	}
	
	@Override
	public final void onShoutcastInfoLoaded(ShoutcastInfo shoutcastinfo) {
		this$0.showTrackInfo(val$item, shoutcastinfo);
	}
	
	@Override
	public final void onLoadError(String html, int errorCode) {
		//Keep the response text for these error codes.
		switch (errorCode) {
		case -3:
		case -1:
			// Only the latest such response is kept. Other codes are ignored.
			this$0.lastBadHtml = html;
			break;
		}
	}
}
