/*
 * Checks, for each screen, that the app's manifest lists the activity as a launcher entry, and
 * that opening it with that launcher intent shows its title and a filled track list. The launcher
 * intent is resolved through the package manager first, then reused with the class name set to
 * start the activity.
 */
package com.callevio.rja3nabdinefhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.List;

/** A launcher entry opens the screen; its title and its track list show. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartTest {

    private final Screen screen;

    public StartTest(Screen screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screen.parameters();
    }

    @Test
    public void launcherEntryOpensTheScreenWithItsTitleAndRows() {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        boolean listed = false;
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // |= keeps listed true once any resolved entry names this screen's activity, whatever
            // order the entries come in.
            listed |= entry.activityInfo.name.equals(screen.activity.getName());
        }
        assertTrue(listed);
        Activity activity = Robolectric.buildActivity(screen.activity,
                launcher.setClassName(host.app, screen.activity.getName())).setup().get();
        host.settle();
        // The title resource is looked up by name, for example "Audio112478_activity_title" for
        // the first screen.
        String titleName = screen + "_activity_title";
        assertEquals(host.app.getString(host.app.getResources().getIdentifier(titleName, "string", host.app.getPackageName())),
                ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        // The list must have rows, and the first child view must be bound to adapter item 0.
        assertTrue(adapter.getItemCount() > 0);
        assertEquals(adapter.getItem(0).title,
                ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }
}
