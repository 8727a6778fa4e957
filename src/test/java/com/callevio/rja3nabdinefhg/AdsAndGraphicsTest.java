/*
 * Checks four things: how the ad banner loads across screen restarts, when an interstitial runs
 * its resume action for each AdState, how InterstitialHelperBase's audio receiver picks the
 * current item, and whether Glide's configuration and MaxTextureSizeLinearLayout's texture limits
 * take effect. The ad and receiver tests share static fields of InterstitialHelperBase, so each
 * test sets the fields it reads before using them.
 */
package com.callevio.rja3nabdinefhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import adnetwork.BannerView;
import adnetwork.Interstitial;

/** The banner, InterstitialHelperBase, GlideConfiguration, MaxTextureSizeLinearLayout. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndGraphicsTest {

    @Test
    public void screenStartAttachesTheBannerAndRestartReloadsIt() {
        // The Host must exist before the screen starts, so that its service starts and binds are
        // answered.
        Host host = new Host();
        ActivityController<Audio112481> controller = Robolectric.buildActivity(Audio112481.class).setup();
        host.settle();
        LinearLayout adLayout = controller.get().findViewById(R.id.contentAdLayout);
        BannerView banner = (BannerView) adLayout.getChildAt(0);
        // setup() ran create, start and resume, which loaded the banner once. The restart below
        // starts the screen again, which must load it a second time.
        assertEquals(1, banner.getLoadCount());
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertEquals(2, banner.getLoadCount());
    }

    @Test
    public void showRunsTheResumeActionWhenItsAdStateSays() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<String> log = new ArrayList<>();

        // With RESUME_BEFORE_SHOW the action runs before the ad shows, so it logs "unshown" even
        // though show then records the activity in shownIn.
        assertTrue(show(AdState.RESUME_BEFORE_SHOW, true, activity, log).shownIn != null);
        assertEquals("[unshown]", handled(log));
        show(AdState.RESUME_AFTER_SHOW, true, activity, log);
        assertEquals("[shown]", handled(log));
        // An ad that was never loaded is not shown, yet its resume action still runs at once.
        assertNull(show(AdState.RESUME_ON_FINISH, false, activity, log).shownIn);
        assertEquals("[unshown]", handled(log));

        // A loaded RESUME_ON_FINISH ad holds the action back, and the pending flag stays set,
        // until finish() is called. RESUME_ON_DISMISS likewise waits for dismiss().
        Interstitial onFinish = show(AdState.RESUME_ON_FINISH, true, activity, log);
        assertEquals("[]", log.toString());
        assertTrue(InterstitialHelperBase.pendingFlag);
        onFinish.finish();
        assertEquals("[shown]", handled(log));
        Interstitial onDismiss = show(AdState.RESUME_ON_DISMISS, true, activity, log);
        assertEquals("[]", log.toString());
        onDismiss.dismiss();
        assertEquals("[shown]", handled(log));
    }

    /** Shows an interstitial with a resume action that logs whether the ad had shown by then. */
    private static Interstitial show(int adState, boolean loaded, Activity activity, List<String> log) {
        Interstitial ad = new Interstitial(adState);
        if (loaded) ((InterstitialHelperBase) ad).load(activity);
        // Setting the flag before each show lets handled() prove that the ad cleared it.
        InterstitialHelperBase.pendingFlag = true;
        // The action reads shownIn when it runs, not when it is created, which is how the log
        // tells whether the ad had shown by then.
        assertEquals(loaded, ad.show(activity, () -> log.add(ad.shownIn != null ? "shown" : "unshown")));
        return ad;
    }

    /** The log so far, cleared, after checking that AdController.onAdHandled ran. */
    private static String handled(List<String> log) {
        assertFalse(InterstitialHelperBase.pendingFlag);
        String text = log.toString();
        log.clear();
        return text;
    }

    @Test
    public void audioReceiverKeepsTheFirstPausedItemAfterAwaitingIsSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AudioItem early = new AudioItem("Early", "", "a.wav", AudioItem.Source.ASSET);
        AudioItem playing = new AudioItem("Playing", "", "b.wav", AudioItem.Source.ASSET);
        AudioItem first = new AudioItem("First", "", "c.wav", AudioItem.Source.ASSET);
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingItem = false;
        InterstitialHelperBase.registerAudioReceiver(activity);
        // Trace: "Early" arrives while awaitingItem is false and is ignored. The Playing broadcast
        // is not a pause. "First" is taken and clears awaitingItem, so the later pause of
        // "Playing" leaves it in place.
        stateChanged(activity, "Paused", early);
        InterstitialHelperBase.awaitingItem = true;
        stateChanged(activity, "Playing", playing);
        stateChanged(activity, "Paused", first);
        stateChanged(activity, "Paused", playing);
        assertEquals("First", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);

        // Once unregistered the receiver gets nothing, so a pause with awaitingItem set still
        // leaves "First".
        InterstitialHelperBase.unregisterAudioReceiver(activity);
        InterstitialHelperBase.awaitingItem = true;
        stateChanged(activity, "Paused", playing);
        assertEquals("First", InterstitialHelperBase.currentItem.title);
    }

    private static void stateChanged(Activity activity, String state, AudioItem item) {
        activity.sendBroadcast(new Intent("com.callevio.rja3nabdinefhg.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.callevio.rja3nabdinefhg.extra.STATE", state)
                .putExtra("com.callevio.rja3nabdinefhg.extra.CURRENT_ITEM", item));
        // Broadcasts reach receivers through the main looper, so idling it runs the receiver
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void glideFindsTheConfigurationInTheManifestAndDecodesArgb8888() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        boolean found = false;
        // ManifestParser lists the Glide modules declared in the manifest's meta-data. The test
        // only needs GlideConfiguration to be among them.
        for (GlideModule module : new ManifestParser(activity).parse()) {
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
        // getDecodeFormat is not public, so it is called by reflection on the instance that
        // Glide.get builds from those modules.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(activity)));
    }

    /** Robolectric's native graphics give RenderNode's recording canvas, hardware accelerated as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstHardwareAcceleratedDrawRecordsTheTextureLimits() {
        Host host = new Host();
        Activity activity = Robolectric.buildActivity(Audio112478.class).setup().get();
        host.settle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        MaxTextureSizeLinearLayout layout = (MaxTextureSizeLinearLayout) content.getChildAt(0);
        // Zeroing the limits first shows that this draw, not an earlier one, recorded them.
        TextureLimits.maxBitmapWidth = 0;
        TextureLimits.maxBitmapHeight = 0;
        RecordingCanvas canvas = new RenderNode("layout").beginRecording();
        layout.draw(canvas);
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxBitmapWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxBitmapHeight);
        // After recording, the layout is expected to have turned off its own drawing.
        assertTrue(TextureLimits.maxBitmapWidth > 0 && layout.willNotDraw());
    }
}
