/*
 * The constructor wires the fake: AsyncTasks go to one background thread, every media file reports
 * TRACK_MILLIS, and the audio and cache services are created and registered as bind answers. Tests
 * call settle() or advance() after each step. Services live in a per-class map that deliver()
 * fills on first use and destroyStopped() empties once an IntentService has stopped itself, so the
 * next intent gets a new instance.
 */
package com.callevio.rja3nabdinefhg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The host's part that Android does and Robolectric leaves out: each started intent goes
 * to the real service, one instance per service class, which is destroyed once it stops itself;
 * bindService is answered with the service's own binder; AsyncTasks and IntentServices run on
 * background threads that settle() waits for; the device's part is that every media file lasts
 * TRACK_MILLIS.
 */
final class Host {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * A single thread runs background work in submission order, which waitForBackground relies on.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private int startId;

    Host() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Every source gets a duration of TRACK_MILLIS and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        AudioService player = service(AudioService.class);
        answerBind(AudioService.class, "com.callevio.rja3nabdinefhg.audio.action.START", player.getPlayAction());
        // The null action covers a bind intent that names the cache service without an action.
        answerBind(AudioCacheService.class, null, "com.callevio.rja3nabdinefhg.AudioCache.action.START");
    }

    /** Answers bindService for these actions of the service with its own binder, as Android would. */
    private void answerBind(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /**
     * Builds and creates the service on the first request and hands back the same instance after
     * that. The map only holds controllers built for their key class, which the cast relies on.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Delivers the started intents, waits for background work and idles the main looper until all is done. */
    void settle() {
        // Each round delivers queued start intents, waits for the background work they began, runs
        // what that work posted to the main looper, then destroys stopped IntentServices. Rounds
        // repeat, since each step can start more work, until a round does nothing; after 100
        // rounds the loop gives up silently.
        for (int round = 0; round < 100; round++) {
            boolean work = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                work = true;
            }
            waitForBackground();
            shadowOf(Looper.getMainLooper()).idle();
            work |= destroyStopped();
            if (!work && shadowOf(app).peekNextStartedService() == null) return;
        }
    }

    /** Lets time pass on the main looper (media playback, blinking), then settles. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Creates the service when it is missing or was destroyed by destroyStopped.
            service(cls);
            Service service = services.get(cls).get();
            // A rising start id lets a service's stopSelf(startId) tell the latest intent from
            // earlier ones.
            service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void waitForBackground() {
        try {
            for (int i = 0; i < 3; i++) {
                // Waiting on an empty task through the single thread proves every earlier task has
                // finished. The other live loopers, such as those of IntentService threads, are
                // then idled. This is done three times so that work each side hands to the other
                // is drained.
                background.submit(() -> { }).get();
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean destroyStopped() {
        boolean any = false;
        // The keys are copied so entries can be removed during the loop.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller.get() instanceof IntentService && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(cls);
                any = true;
            }
        }
        return any;
    }
}
