/*
 * Drives AudioCacheService with start intents named by the action prefix plus a verb, which Host
 * delivers to one shared instance. Each test then checks the item states, the cached files and the
 * broadcasts the service sends. The remote file is served from the stub server's directory, so its
 * length there is what a complete download must match.
 */
package com.callevio.rja3nabdinefhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** AudioCacheService's own intents, which no screen takes part in. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    private static final String ACTION = "com.callevio.rja3nabdinefhg.AudioCache.action.";
    private static final String FROM_URI = "com.callevio.rja3nabdinefhg.extra.FROM_URI";
    private static final String FILENAME = "com.callevio.rja3nabdinefhg.extra.FILENAME";
    private static final String REMOTE = "http://localhost:8765/audio/remote.wav";

    private final Host host = new Host();
    /**
     * Taken from the Host so that intents sent through send() reach this same instance.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    @Test
    public void downloadIntentFetchesTheFileOnceAndDeleteIntentRemovesIt() {
        send("DOWNLOAD", REMOTE);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getStatus(REMOTE));
        File file = new File(cache.getPath(REMOTE));
        assertEquals(new File("stubs/server/www/audio/remote.wav").length(), file.length());

        // A second download of a cached file is not fetched again. The service answers with an
        // ALREADY_IN_CACHE broadcast naming the URI.
        send("DOWNLOAD", REMOTE);
        Intent answer = lastBroadcast("com.callevio.rja3nabdinefhg.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(REMOTE, answer.getStringExtra(FROM_URI));

        send("DELETE", REMOTE);
        assertFalse(file.exists());
        // Deleting returns the item to READY rather than dropping it.
        assertEquals(CacheItem.CacheItemState.READY, cache.getStatus(REMOTE));
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void aDownloadThatIsNotAudioEndsInErrorWithoutAFile() {
        String page = "http://localhost:8765/7.html";
        // The status page is not audio, so the download ends in ERROR, leaves no file, and
        // broadcasts the URI with a non-empty message.
        send("DOWNLOAD", page);
        assertEquals(CacheItem.CacheItemState.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getPath(page)).exists());
        assertFalse(cache.isCached(page));
        Intent error = lastBroadcast("com.callevio.rja3nabdinefhg.AudioCache.broadcast.ERROR");
        assertEquals(page, error.getStringExtra("com.callevio.rja3nabdinefhg.extra.FILE"));
        assertFalse(error.getStringExtra("com.callevio.rja3nabdinefhg.extra.ERROR_MESSAGE").isEmpty());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillRemovesTheFile() {
        send("DOWNLOAD", REMOTE);
        File file = new File(cache.getPath(REMOTE));
        // deleteCachedFile answers true at once. The file is expected to go only when the
        // background work runs, which here is after onDestroy, and a DELETED broadcast still
        // follows.
        assertTrue(cache.deleteCachedFile(REMOTE));
        cache.onDestroy();
        host.settle();
        assertFalse(file.exists());
        assertEquals(REMOTE, lastBroadcast("com.callevio.rja3nabdinefhg.AudioCache.broadcast.DELETED").getStringExtra(FROM_URI));
    }

    @Test
    public void aSavedCacheComesBackInANewServiceAndSwitchCacheKeepsEachFileApart() {
        cache.switchCache("first.dat");
        host.settle();
        send("DOWNLOAD", REMOTE);
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(FILENAME, "saved.dat"));
        host.settle();
        // This service is built outside the Host, so start intents routed through Host would miss
        // it. Its onStartCommand is therefore called directly.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(FILENAME, "saved.dat"), 0, 1);
        host.settle();
        assertTrue(fresh.isCached(REMOTE));
        assertEquals(cache.getPath(REMOTE), fresh.getPath(REMOTE));

        // Each cache file keeps its own entries: under second.dat the URI is unknown, and
        // switching back to first.dat brings it back as cached.
        cache.switchCache("second.dat");
        host.settle();
        assertFalse(cache.contains(REMOTE));
        cache.switchCache("first.dat");
        host.settle();
        assertTrue(cache.isCached(REMOTE));
    }

    private void send(String action, String uri) {
        // The explicit component lets Host.deliver find the service class.
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class)
                .putExtra(FROM_URI, uri));
        host.settle();
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // The latest match is kept, since earlier steps may have sent the same action.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) last = sent;
        }
        assertTrue(action, last != null);
        return last;
    }
}
