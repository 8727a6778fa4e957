/*
 * Repeats a Runnable on the main looper by having a tick re-post itself every 500 ms. The running
 * flag keeps start from adding a second chain, and stop removes the pending tick.
 */
package com.callevio.rja3nabdinefhg;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every 500 ms on the main thread, from start() until stop().
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    /**
     * The Runnable runs before the next tick is posted, so the 500 ms gap counts from the end of
     * each run.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Runs the Runnable at once and then every 500 ms. Calling it while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
