/*
 * Keeps one static banner, the most recently attached, which attach() creates and loads and
 * resume() reloads; onAdHandled() clears the shared interstitial pending flag.
 */
package com.callevio.rja3nabdinefhg;

import android.app.Activity;
import android.widget.LinearLayout;

import adnetwork.BannerView;

/**
 * The screens' access to the ad network: the banner in each screen's ad layout, and the
 * bookkeeping after an interstitial.
 */
public class AdController {

    private static BannerView banner;

    /**
     * Puts a banner into layout and loads it; a screen without an ad layout (null) shows none.
     */
    static void attach(Activity activity, LinearLayout layout) {
        if (layout == null) return;
        // Each call replaces the static reference, so resume() reloads only the banner of the last
        // screen that attached one.
        banner = new BannerView(activity);
        layout.addView(banner);
        banner.load();
    }

    /**
     * Loads a new ad into the banner when the screen comes back.
     */
    static void resume() {
        if (banner != null) banner.load();
    }

    /**
     * Called once an interstitial has run its resume action; no interstitial is pending then.
     */
    static void onAdHandled() {
        InterstitialHelperBase.pendingFlag = false;
    }
}
