/*
 * Plain int constants 0 to 3, not an enum, naming when an interstitial runs its resume action; the
 * private constructor stops instantiation.
 */
package com.callevio.rja3nabdinefhg;

/**
 * When an interstitial runs the action that resumes the app: before the ad shows, right after it
 * shows, when it finishes, or when it is dismissed.
 */
public final class AdState {
    public static final int RESUME_BEFORE_SHOW = 0;
    public static final int RESUME_AFTER_SHOW = 1;
    public static final int RESUME_ON_FINISH = 2;
    public static final int RESUME_ON_DISMISS = 3;

    private AdState() {
    }
}
