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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentOpensTheScreenWithItsTitleAndRows() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        assertTrue(entries.size() >= 1);
        Intent start = launcher.setClassName(host.app, Audio112478.class.getName());
        Audio112478 screen = Robolectric.buildActivity(Audio112478.class, start).setup().get();
        host.settle();
        assertEquals("Audio 112478", ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }
}
