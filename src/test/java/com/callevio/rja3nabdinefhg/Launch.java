/*
 * Renders every launcher screen of the app in turn and reports on it. The package manager lists
 * the activities that answer a MAIN/LAUNCHER intent for this package. Each one is built and set up
 * through Robolectric, and the host settles. Its decor view is then laid out at 720x1280 pixels
 * and drawn into a bitmap, which is written out as a PNG. Finally the action bar title is printed,
 * followed by the title and description of each list row that is laid out. One Host serves the
 * whole loop.
 */
package com.callevio.rja3nabdinefhg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): opens every launcher entry of the app under Robolectric, with the host's part
 * done by Host, writes target/<Screen>.png and prints the screen's title and visible rows.
 * Not part of the test run; started with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Host host = new Host();
        // setPackage limits the query to this app's own activities. Each screen is started with a
        // copy of this same intent that has the class name set.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = entry.activityInfo.name;
            // asSubclass throws ClassCastException if a launcher entry is not an Activity, and
            // that ends the whole run.
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(cls, new Intent(launcher).setClassName(host.app, name))
                    .setup().get();
            // Settling before the measure lets work queued during setup reach the views before
            // they are drawn.
            host.settle();
            View root = screen.getWindow().getDecorView();
            // 720x1280 pixels is the configured 360dp by 640dp at xhdpi's factor of 2. The view is
            // measured and laid out by hand so it has a size before it is drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The PNG is written under target, relative to the working directory, and named by the
            // class's simple name. FileOutputStream throws if that directory does not exist.
            File png = new File("target", cls.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The cast requires every launcher screen to be an AppCompatActivity with a support
            // action bar; otherwise this line throws.
            System.out.println("== " + ((AppCompatActivity) screen).getSupportActionBar().getTitle()
                    + "  (" + png.getPath() + ")");
            // Only rows that are current children of the list are printed, so items below the
            // 1280-pixel height are left out. Every row must have title and description views.
            RecyclerView rows = screen.findViewById(R.id.recycler);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println("   " + ((TextView) row.findViewById(R.id.title)).getText()
                        + " - " + ((TextView) row.findViewById(R.id.description)).getText());
            }
        }
    }
}
