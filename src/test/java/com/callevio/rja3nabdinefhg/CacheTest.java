/*
 * Runs each screen given by Screen.parameters() against the real cache and audio services.
 * Context-menu groups on a row start downloads, deletes and playback. Reconnecting to the cache
 * service runs the screen's cache task, which brings the item states in line with the player and
 * the files on disk. Rows are found by their source, since each screen lists its own items.
 */
package com.callevio.rja3nabdinefhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.List;

/** Downloads through the screens: their download handlers and their cache task. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest {

    private static final String ACTION = "com.callevio.rja3nabdinefhg.AudioCache.action.";

    private final Screen screen;
    private Host host;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public CacheTest(Screen screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screen.parameters();
    }

    @Before
    public void startHost() {
        // Made before each screen opens, so the screen's starts and binds are answered from the
        // first.
        host = new Host();
        cache = host.service(AudioCacheService.class);
    }

    @Test
    public void theScreensDownloadHandlersWorkWhenBound() {
        open();
        int remote = rowOf(AudioItem.Source.URL);
        String uri = item(remote).uri;
        // On the remote row the test expects group 11 to download the file, 19 to delete it and
        // return the state to READY, 12 to download it again, and 13 to cancel a download in
        // progress.
        context(11, remote);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getStatus(uri));
        File file = new File(cache.getPath(uri));
        assertTrue(file.exists());
        context(19, remote);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheItemState.READY, cache.getStatus(uri));
        context(12, remote);
        assertTrue(file.exists());
        // The state is forced to DOWNLOADING so there is a download for group 13 to cancel.
        cache.setStatus(uri, CacheItem.CacheItemState.DOWNLOADING);
        context(13, remote);
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache.getStatus(uri));

        AudioService player = host.service(AudioService.class);
        // For playback, 14 plays row 0, 16 pauses it, 18 brings the position back to 0, 15 plays
        // the remote row and 17 stops it.
        context(14, 0);
        assertTrue(player.isPlaying());
        assertTrue(item(0).isSameTrack(player.getCurrentItem()));
        // One second of a 3000 ms track passes, so the position is non-zero before group 18 has to
        // bring it back to 0.
        host.advance(1000);
        context(16, 0);
        assertTrue(player.isPaused());
        context(18, 0);
        assertEquals(0, player.getPosition());
        context(15, remote);
        assertTrue(player.isPlaying());
        assertTrue(item(remote).isSameTrack(player.getCurrentItem()));
        context(17, remote);
        assertTrue(player.isStopped());
    }

    @Test
    public void theScreensDownloadAndDeleteGoAsIntentsBeforeTheCacheServiceIsConnected() {
        // Binding to the cache service then fails, so the screen has no connection and must send
        // its requests as intents.
        shadowOf(host.app).declareActionUnbindable(ACTION + "START");
        open();
        int remote = rowOf(AudioItem.Source.URL);
        String uri = item(remote).uri;
        // select() does not settle, so the DOWNLOAD intent is still queued for this check before
        // settle() delivers it.
        select(11, remote);
        assertEquals(ACTION + "DOWNLOAD", shadowOf(host.app).peekNextStartedService().getAction());
        host.settle();
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getPath(uri));
        assertTrue(file.exists());
        context(19, remote);
        assertFalse(file.exists());
        context(12, remote);
        assertTrue(file.exists());
    }

    @Test
    public void theCacheTaskBringsTheStatesInLineWithThePlayer() {
        open();
        int remote = rowOf(AudioItem.Source.URL);
        String uri = item(remote).uri;
        int stream = rowOf(AudioItem.Source.STREAM);
        // A screen without a stream row skips the stream checks.
        if (stream != -1) {
            tap(stream);
            reconnect();
            assertEquals(CacheItem.CacheItemState.STREAMING, cache.getStatus(item(stream).uri));
        }
        // Starting the remote row stops the stream. After reconnecting, the stream's state reads
        // STOPPED while the remote one reads PLAYING.
        tap(remote);
        reconnect();
        assertEquals(CacheItem.CacheItemState.PLAYING, cache.getStatus(uri));
        if (stream != -1) {
            assertEquals(CacheItem.CacheItemState.STOPPED, cache.getStatus(item(stream).uri));
        }
        activity.findViewById(R.id.pause).performClick();
        host.settle();
        reconnect();
        assertEquals(CacheItem.CacheItemState.PAUSED, cache.getStatus(uri));

        context(11, remote);
        reconnect();
        assertTrue(cache.isCached(uri));
        // The file is removed behind the service's back, so only the cache task's check after
        // reconnecting can mark the item as not cached.
        assertTrue(new File(cache.getPath(uri)).delete());
        reconnect();
        assertFalse(cache.isCached(uri));
    }

    private void open() {
        controller = Robolectric.buildActivity(screen.activity).setup();
        activity = controller.get();
        host.settle();
    }

    /** Stops and starts the screen: it binds the cache service again, which runs its cache task. */
    private void reconnect() {
        controller.pause().stop().restart().resume();
        host.settle();
    }

    private void context(int group, int position) {
        select(group, position);
        host.settle();
    }

    /** Hands the screen a context item of the group for the row, as its menu would. */
    private void select(int group, int position) {
        // The row travels as the item id and the action as the group id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void tap(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A measure and layout at a fixed size make the RecyclerView bind its visible rows, so the
        // tapped row has a view holder.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    private AudioItem item(int position) {
        return adapter().getItem(position);
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** The first row of the source, or -1 when the screen has none. */
    private int rowOf(AudioItem.Source source) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (item(i).source == source) return i;
        }
        return -1;
    }
}
