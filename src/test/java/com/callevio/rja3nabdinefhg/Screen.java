package com.callevio.rja3nabdinefhg;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

/**
 * The screens in the build, for the tests that run one job on every screen (parameterized).
 * Tests pick tracks by their AudioItem.source at run time, not by fixed positions.
 */
final class Screen {
    final Class<? extends Activity> activity;
    /** True when the screen's list goes through its PlaylistManager (a podcast feed in its tracks). */
    final boolean expandable;

    Screen(Class<? extends Activity> activity, boolean expandable) {
        this.activity = activity;
        this.expandable = expandable;
    }

    @Override
    public String toString() {
        return activity.getSimpleName();
    }

    static final List<Screen> ALL = Arrays.asList(
            new Screen(Audio112478.class, false),
            new Screen(Audio112479.class, true),
            new Screen(Audio112480.class, false),
            new Screen(Audio112481.class, true));

    static List<Object[]> parameters() {
        Object[][] rows = new Object[ALL.size()][];
        for (int i = 0; i < rows.length; i++) rows[i] = new Object[]{ALL.get(i)};
        return Arrays.asList(rows);
    }
}
