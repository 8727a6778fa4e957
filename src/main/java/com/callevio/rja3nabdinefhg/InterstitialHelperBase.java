/*
 * Base class for interstitial ad helpers. show stores a resume action and, depending on the int
 * that getAdState returns, runs it before showing, after showing or on failure, or leaves it for
 * finishAd or dismissAd. Each of these paths calls AdController.onAdHandled. The action is cleared
 * once it runs, so it runs at most once per show. A static receiver, registered once until
 * unregistered, listens for audio state broadcasts; when playback pauses while awaitingItem is
 * set, it stores the broadcast's current item and clears the flag.
 */
package com.callevio.rja3nabdinefhg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

  static AudioItem currentItem;
  static boolean pendingFlag;
  static boolean awaitingItem;
  boolean enabled = true;
  abstract protected boolean load(Activity activity);
  abstract protected boolean isLoaded();
  //return whether or not an ad was displayed. False if not loaded or some other condition is not met.
  abstract protected boolean canShow(Activity activity);
  private Runnable pendingAction;
  private static AudioServiceReceiver audioReceiver;
  static Context appContext;

  /**
   * The null check keeps repeated calls from registering a second receiver;
   * unregisterAudioReceiver resets the field so a later call registers again.
   */
  static void registerAudioReceiver(Context context) {
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.callevio.rja3nabdinefhg.broadcast.STATE_CHANGED");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      context.registerReceiver(audioReceiver, intentFilter);
    }
  }

  static void unregisterAudioReceiver(Context context) {
    if (audioReceiver != null) {
      try {
        context.unregisterReceiver(audioReceiver);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      audioReceiver = null;
    }
  }

  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      // Clearing after the run keeps a later finishAd or dismissAd from running the same action
      // twice.
      pendingAction = null;
    }
  }

  public static class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null && "com.callevio.rja3nabdinefhg.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        String state = intent.getStringExtra("com.callevio.rja3nabdinefhg.extra.STATE");
        // valueOf throws if the state extra is absent or names no PlaybackState constant.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Paused:
             if (awaitingItem) {
              currentItem = intent.getParcelableExtra("com.callevio.rja3nabdinefhg.extra.CURRENT_ITEM");
              awaitingItem = false;
             }
             break;
          default:
            break;
        }
      }
    }
  }
  protected abstract int getAdState();

  public final boolean show(Activity activity, Runnable resumeAction) {
    pendingAction = resumeAction;
    if (getAdState() == AdState.RESUME_BEFORE_SHOW) {
      runPendingAction();
      AdController.onAdHandled();
    }
    boolean success = canShow(activity);
    // When nothing was displayed, the action runs here, so it does not depend on a later finishAd
    // or dismissAd call.
    if (!success || getAdState() == AdState.RESUME_AFTER_SHOW) {
      runPendingAction();
      AdController.onAdHandled();
    }
    return success;
  }
  protected final void finishAd() {
    // RESUME_ON_DISMISS is included here, so for that state the action runs on whichever of finish
    // or dismiss comes first.
    if (getAdState() == AdState.RESUME_ON_FINISH || getAdState() == AdState.RESUME_ON_DISMISS) {
      runPendingAction();
    }
    AdController.onAdHandled();
  }
  protected void onAdShown(Activity activity) {
  }
  protected final void dismissAd() {
    if (getAdState() == AdState.RESUME_ON_DISMISS) {
      runPendingAction();
    }
    AdController.onAdHandled();
  }
}
