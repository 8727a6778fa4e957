/*
 * Receives the results of an HttpMetadataTask for an Audio112481 screen: loaded info goes to
 * showTrackInfo, and certain error codes record the failing URL in lastBadHtml.
 */
package com.callevio.rja3nabdinefhg;

/**
 * Bound to one item, so a result is applied to the item it was requested for.
 */
final class Audio112481ShoutcastListener implements HttpMetadataTask.LoaderListener {

	final Audio112481 owner;
	final AudioItem item;
	
	Audio112481ShoutcastListener(Audio112481 owner, AudioItem item) {
		this.owner = owner;
		
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfoLoaded(ShoutcastInfo info) {
		// Uses the item captured at construction, not whatever the screen shows now.
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onLoadError(String url, int errorCode) {
		// Keep the URL for these error codes.
		switch (errorCode) {
		case -3:
		case -1:
			// Only the latest such URL is kept. Other codes are ignored.
			owner.lastBadHtml = url;
			break;
		}
	}
}
