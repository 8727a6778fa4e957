/*
 * Tests the Audio112478_PlaylistManager service through its intents alone. send builds an action
 * intent under the manager's prefix and turns name/value pairs into typed extras. It then starts
 * the service, settles the host, and returns only the manager's broadcasts sent since the previous
 * call. screenList opens Audio112478 once and takes the list it handed to AudioService. Tests pass
 * that list to the manager with the static setCurrentPlaylist before saving or expanding, and read
 * the stored result back with readStatus.
 */
package com.callevio.rja3nabdinefhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlists at the manager level: Audio112478_PlaylistManager's own intents, delivered by the host,
 * on the list that the screen builds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions append action.NAME to this prefix, and broadcasts append broadcast.NAME.
     */
    private static final String PM = "com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.";
    /**
     * Extra names use this prefix, which, unlike PM, has no screen name in it.
     */
    private static final String EXTRA = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.";
    private static final String FILE = "Audio112478_playlist.json";

    private final Host host = new Host();
    /**
     * How many broadcasts have already been returned, so each send reports only new ones. The
     * shadow's list is never cleared here.
     */
    private int broadcastsSeen;

    /** Starts the manager with this action and extras, lets the host deliver it, returns its broadcasts. */
    private List<String> send(String action, Object... extras) {
        Intent intent = new Intent(PM + "action." + action, null, host.app, Audio112478_PlaylistManager.class);
        // Extras alternate name and value. For example, "FILENAME", FILE, "MAX_AGE_MILLISECS",
        // 86400000L gives a string extra and a long extra. A value of any other type is cast to
        // Boolean, which throws if it is not one, and an odd count runs past the array's end.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof String) intent.putExtra(EXTRA + extras[i], (String) value);
            else if (value instanceof Long) intent.putExtra(EXTRA + extras[i], (long) (Long) value);
            else if (value instanceof Integer) intent.putExtra(EXTRA + extras[i], (int) (Integer) value);
            else intent.putExtra(EXTRA + extras[i], (boolean) (Boolean) value);
        }
        host.app.startService(intent);
        host.settle();
        List<String> sent = new ArrayList<>();
        List<Intent> all = shadowOf(host.app).getBroadcastIntents();
        for (Intent broadcast : all.subList(broadcastsSeen, all.size())) {
            // Broadcasts from other senders are skipped. Each kept one becomes its name after
            // broadcast., followed by a space and the STATUS extra if present, for example
            // PLAYLIST_NOT_LOADED NOT_FOUND.
            if (!broadcast.getAction().startsWith(PM)) continue;
            String name = broadcast.getAction().replace(PM + "broadcast.", "");
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            sent.add(status == null ? name : name + " " + status);
        }
        broadcastsSeen = all.size();
        return sent;
    }

    /** The list that Audio112478 builds at its start and hands to the player; the screen is closed again. */
    private Playlist screenList() {
        ActivityController<Audio112478> screen = Robolectric.buildActivity(Audio112478.class).setup();
        host.settle();
        // The screen is closed before the list is read, and the list returned is the one
        // AudioService holds.
        screen.pause().stop().destroy();
        return host.service(AudioService.class).getPlaylist();
    }

    private PlaylistStatus status() {
        return Audio112478_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void saveThenLoadWithinTheMaxAgeNotFoundAndStale() throws Exception {
        // Loading before anything was saved reports NOT_FOUND, both in the broadcast and in the
        // stored status.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", send("LOAD", "FILENAME", FILE).toString());
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        Playlist saved = screenList();
        // The mode and current index are changed so the load must restore more than just the
        // items.
        saved.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        saved.setCurrentIndex(2);
        Audio112478_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("[PLAYLIST_SAVED]", send("SAVE", "FILENAME", FILE).toString());
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current list first ensures the values checked next come from the file.
        Audio112478_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day, so the file saved a moment ago counts as fresh.
        assertEquals("[PLAYLIST_LOADED]", send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 86400000L).toString());
        Playlist loaded = Audio112478_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Audio112478", loaded.folder);
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Audio112478_PlaylistManager.isLoading(host.app));

        // Sleeping 20 ms makes the file older than the 10 ms maximum age, so the same load now
        // reports STALE.
        Thread.sleep(20);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 10L).toString());
        assertEquals(PlaylistStatus.STALE, status());
    }

    @Test
    public void expandKeepsPlainTracksThenSaves() throws Exception {
        Playlist list = screenList();
        Audio112478_PlaylistManager.setCurrentPlaylist(list);
        // With SAVE_AFTER_EXPANDING true, the manager broadcasts expanded and then saved. The list
        // must come out equal to what went in, and so must the file read back with PlaylistLoader.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send("EXPAND",
                "FILES_RES_ID", R.array.Audio112478_track_files, "TITLES_RES_ID", R.array.Audio112478_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio112478_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio112478_track_types,
                "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true).toString());
        assertTrue(Audio112478_PlaylistManager.getCurrentPlaylist().isEqualTo(list));
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(Audio112478_PlaylistManager.isSaving(host.app) || Audio112478_PlaylistManager.isExpanding(host.app));
        Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
        file.load(host.app, FILE);
        assertTrue(file.getPlaylist(host.app).isEqualTo(list));
    }

    @Test
    public void cancelMakesTheQueuedLoadAndExpandReportCancelled() {
        Audio112478_PlaylistManager.setCurrentPlaylist(screenList());
        // CANCEL and a bare EXPAND are only started, not settled, so send's settle delivers them
        // together with LOAD. The expand and the load then both report cancelled, in that order.
        host.app.startService(new Intent(PM + "action.CANCEL", null, host.app, Audio112478_PlaylistManager.class));
        host.app.startService(new Intent(PM + "action.EXPAND", null, host.app, Audio112478_PlaylistManager.class));
        assertEquals("[ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING]", send("LOAD", "FILENAME", FILE).toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void theOtherManagersReportACancelledExpandOnce() {
        Playlist list = screenList();
        Audio112479_PlaylistManager.setPlaylist(list);
        Audio112480_PlaylistManager.setCurrentPlaylist(list);
        Audio112481_PlaylistManager.setCurrentPlaylist(list);
        // Each of the other three managers uses its own action prefix and is addressed by
        // component name. Each must send exactly one status, CANCELLED_EXPANDING.
        for (String screen : new String[]{"Audio112479", "Audio112480", "Audio112481"}) {
            String prefix = "com.callevio.rja3nabdinefhg." + screen + ".PlaylistManager.";
            ComponentName manager = new ComponentName(host.app, "com.callevio.rja3nabdinefhg." + screen + "_PlaylistManager");
            // Marks where this manager's broadcasts begin, since earlier passes of the loop leave
            // theirs in the list.
            int before = shadowOf(host.app).getBroadcastIntents().size();
            host.app.startService(new Intent(prefix + "action.CANCEL").setComponent(manager));
            host.app.startService(new Intent(prefix + "action.EXPAND").setComponent(manager));
            host.settle();
            List<String> sent = new ArrayList<>();
            List<Intent> all = shadowOf(host.app).getBroadcastIntents();
            for (Intent broadcast : all.subList(before, all.size())) {
                if (broadcast.getAction().startsWith(prefix)) sent.add(broadcast.getStringExtra(EXTRA + "STATUS"));
            }
            assertEquals(screen, "[CANCELLED_EXPANDING]", sent.toString());
        }
    }
}
