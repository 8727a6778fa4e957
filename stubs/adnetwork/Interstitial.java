package adnetwork;

import android.app.Activity;

import com.callevio.rja3nabdinefhg.InterstitialHelperBase;

/**
 * Stand-in for the ad network's interstitial, on the app's InterstitialHelperBase. The ad network
 * is not rebuilt here: "showing" only records the activity; finish() and dismiss() play the ad's
 * closing events.
 */
public class Interstitial extends InterstitialHelperBase {

    private final int adState;
    private boolean loaded;
    public Activity shownIn;

    public Interstitial(int adState) {
        this.adState = adState;
    }

    @Override
    protected boolean load(Activity activity) {
        loaded = true;
        return true;
    }

    @Override
    protected boolean isLoaded() {
        return loaded;
    }

    @Override
    protected boolean canShow(Activity activity) {
        if (!loaded) return false;
        shownIn = activity;
        onAdShown(activity);
        return true;
    }

    @Override
    protected int getAdState() {
        return adState;
    }

    public void finish() {
        finishAd();
    }

    public void dismiss() {
        dismissAd();
    }
}
