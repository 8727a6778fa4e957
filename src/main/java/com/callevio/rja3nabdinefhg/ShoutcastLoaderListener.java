package com.callevio.rja3nabdinefhg;

final class ShoutcastLoaderListener
implements HttpMetadataTask.LoaderListener
{
	final AudioItem item;
	final Audio112479 owner;
	
	ShoutcastLoaderListener (Audio112479 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
	public final void onShoutcastInfoLoaded (ShoutcastInfo si) {
        owner.showTrackInfo (this.item, si);
    }

    @Override
	public final void onLoadError (String url, int errnum) {
    	// Code -3 falls through to -1. Only these two codes keep the URL in lastBadHtml, and
    	// all other codes are ignored.
    	switch (errnum) {
    		case -3:
    		case -1:
    			owner.lastBadHtml = url;
    	}
    }
}
