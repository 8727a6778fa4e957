/*
 * Lists the four activities that the parameterized tests run on, each with two flags. parameters()
 * wraps every entry as a one-element row for ParameterizedRobolectricTestRunner, and
 * withLiveStream() wraps only those with liveStream set. toString() gives the activity's simple
 * name, which names each run and which the tests use as the asset folder, title resource prefix
 * and SHOWS_TAGS key.
 */
package com.callevio.rja3nabdinefhg;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screens in the build, for the tests that run on every screen (parameterized).
 * Tests pick tracks by their AudioItem.source at run time, not by fixed positions.
 */
final class Screen {
    final Class<? extends Activity> activity;
    /** True when the screen's list goes through its PlaylistManager (a podcast feed in its tracks). */
    final boolean expandable;
    /** True when the screen's content has a live stream. */
    final boolean liveStream;

    Screen(Class<? extends Activity> activity, boolean expandable, boolean liveStream) {
        this.activity = activity;
        this.expandable = expandable;
        this.liveStream = liveStream;
    }

    @Override
    public String toString() {
        return activity.getSimpleName();
    }

    /**
     * Only Audio112481 has liveStream false, so withLiveStream() yields three runs and the others
     * get four.
     */
    static final List<Screen> ALL = Arrays.asList(
            new Screen(Audio112478.class, false, true),
            new Screen(Audio112479.class, true, true),
            new Screen(Audio112480.class, false, true),
            new Screen(Audio112481.class, true, false));

    static List<Object[]> parameters() {
        List<Object[]> rows = new ArrayList<>();
        for (Screen screen : ALL) rows.add(new Object[]{screen});
        return rows;
    }

    /** The screens whose content has a live stream. */
    static List<Object[]> withLiveStream() {
        List<Object[]> rows = new ArrayList<>();
        for (Screen screen : ALL) if (screen.liveStream) rows.add(new Object[]{screen});
        return rows;
    }
}
