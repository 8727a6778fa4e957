/*
 * Routes Activity's showDialog, dismissDialog and removeDialog through Activity's own code rather
 * than Robolectric's dialog map. Each shadow method is called in place of the real one and
 * forwards to the @Direct original on realActivity, using the reflector interface.
 */
package com.callevio.rja3nabdinefhg;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part (registered in robolectric.properties): Robolectric's ShadowActivity keeps its
 * own dialog map instead of Android's managed dialogs, so a second showDialog skips
 * onPrepareDialog, removeDialog leaves the dialog showing, and recreation neither saves nor
 * restores them. This runs Activity's own code for them, as Android does.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }
}
