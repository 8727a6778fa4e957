/*
 * Runs the playlist life cycle on every screen marked expandable. setUp finds the manager class by
 * appending _PlaylistManager to the activity name and names the file after the screen. Each test
 * starts the activity, settles the host, and reads the manager's broadcasts, which are cleared
 * after every read. Results are compared with the adapter's titles, the titles loaded back from
 * the saved file, and the item titles in the feed file. Manager methods are found by reflection
 * and invoked statically with the application as their argument.
 */
package com.callevio.rja3nabdinefhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Playlists on every expandable screen: its list goes through its PlaylistManager (load, expand,
 * save), the options menu's refresh, and the save on leaving the screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistTest {
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private final Screen screen;
    private Host host;
    /**
     * Resolved by name in setUp; status() and flag() call its static methods.
     */
    private Class<?> manager;
    private String file;

    public PlaylistTest(Screen screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> rows = new ArrayList<>();
        for (Screen screen : Screen.ALL) {
            if (screen.expandable) rows.add(new Object[]{screen});
        }
        return rows;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        manager = Class.forName(screen.activity.getName() + "_PlaylistManager");
        // The file name is the screen's toString followed by _playlist.json.
        file = screen + "_playlist.json";
    }

    @Test
    public void firstStartExpandsTheFeedShowsItsEpisodesAndSavesThem() throws Exception {
        Activity activity = start().get();
        // A first start finds no file, so the manager reports NOT_FOUND, expands the feed and
        // saves, in that order. The feed titles must be among the laid-out rows, and the saved
        // file must match the adapter.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                managerBroadcasts());
        assertTrue(rowsOnScreen(activity).containsAll(feedTitles()));
        assertEquals(listed(activity), savedTitles());
        assertStatusAtRest(PlaylistStatus.SAVED);
    }

    @Test
    public void laterStartLoadsAFreshListAndExpandsAStaleOne() throws Exception {
        // This first start creates and saves the file; its broadcasts are read only to clear them.
        start().pause().stop().destroy();
        host.settle();
        managerBroadcasts();

        ActivityController<? extends Activity> second = start();
        // A second start soon afterwards loads the saved list and saves it again without
        // expanding.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertEquals(savedTitles(), listed(second.get()));
        second.pause().stop().destroy();
        host.settle();
        managerBroadcasts();

        File saved = host.app.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The saved timestamp is moved back by DAY_MILLIS plus a minute. The test expects that to
        // exceed the screen's maximum age, so the third start finds the list STALE and expands
        // again.
        json.put("timestamp", System.currentTimeMillis() - DAY_MILLIS - 60000);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                managerBroadcasts());
    }

    @Test
    public void refreshShowsTheSpinnerWhileExpandingUntilTheListIsReplacedOrTheFeedFails() throws Exception {
        Activity activity = start().get();
        managerBroadcasts();
        MenuItem refresh = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar))
                .getMenu().findItem(R.id.refresh);
        AudioItem before = adapter(activity).getItem(0);

        // The spinner is the refresh item's expanded action view. It shows as soon as the item is
        // clicked and is gone once the host has settled.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        // assertNotSame requires the adapter to hold a new item object, not just equal titles.
        assertNotSame(before, adapter(activity).getItem(0));
        assertEquals(listed(activity), savedTitles());

        // The feed is unreachable: its requests go through a proxy that answers 502 Bad Gateway.
        // While the manager waits for it, it is expanding and the spinner shows.
        List<Object> whileExpanding = new ArrayList<>();
        // Port 0 lets the system choose a free port. The gateway thread accepts one connection and
        // reads the request headers up to the blank line. It then records the status, the
        // expanding flag and the spinner while the manager is still waiting, and only afterwards
        // answers 502.
        try (ServerSocket proxy = new ServerSocket(0)) {
            Thread gateway = new Thread(() -> {
                try (Socket connection = proxy.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    // readLine returns null at the end of the stream. That would throw here, and
                    // the exception would be recorded below.
                    while (!request.readLine().isEmpty()) { }
                    whileExpanding.add(status());
                    whileExpanding.add(flag("isExpanding"));
                    whileExpanding.add(refresh.isActionViewExpanded());
                    connection.getOutputStream().write(
                            "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                    .getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    // Any failure is added to the list, so the assertion on the list shows it.
                    whileExpanding.add(e);
                }
            });
            gateway.start();
            // The JVM's standard HTTP proxy properties send the feed request to the local socket.
            // nonProxyHosts is emptied so that even local hosts go through the proxy.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            System.setProperty("http.nonProxyHosts", "");
            try {
                shadowOf(activity).clickMenuItem(R.id.refresh);
                host.settle();
            } finally {
                // Cleared in finally so that a failed refresh does not leave later tests routed to
                // a closed socket.
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
                System.clearProperty("http.nonProxyHosts");
            }
            // Waits at most 20 s for the gateway. join also makes the thread's additions to the
            // plain ArrayList visible here before they are checked.
            gateway.join(20000);
        }
        assertEquals(Arrays.asList(PlaylistStatus.EXPANDING, true, true), whileExpanding);
        assertFalse(refresh.isActionViewExpanded());
        // A failed expansion sends only ERROR with ERROR_EXPANDING and no save, and the spinner is
        // hidden again.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), managerBroadcasts());
        assertStatusAtRest(PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void leavingTheScreenSavesTheList() throws Exception {
        ActivityController<? extends Activity> controller = start();
        // The file is deleted so the check below can only pass if leaving the screen saved the
        // list again.
        host.app.deleteFile(file);
        managerBroadcasts();

        // Pause and stop, without destroy, must be enough to bring about the save.
        controller.pause().stop();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), managerBroadcasts());
        assertEquals(listed(controller.get()), savedTitles());
        assertStatusAtRest(PlaylistStatus.SAVED);
    }

    private ActivityController<? extends Activity> start() {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.activity).setup();
        host.settle();
        return controller;
    }

    /** The manager's broadcasts since the last call: action, and ":" + its status extra if any. */
    private List<String> managerBroadcasts() {
        // Broadcasts with no action, or without this screen's prefix, are skipped. Each kept one
        // is its action after the prefix, followed by a colon and the status, for example
        // PLAYLIST_NOT_LOADED:NOT_FOUND.
        String prefix = "com.callevio.rja3nabdinefhg." + screen + ".PlaylistManager.broadcast.";
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().startsWith(prefix)) {
                String status = intent.getStringExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.STATUS");
                sent.add(intent.getAction().substring(prefix.length()) + (status != null ? ":" + status : ""));
            }
        }
        // Clearing the shadow's list makes each call return only what came after the previous one,
        // so no count needs to be kept.
        shadowOf(host.app).clearBroadcastIntents();
        return sent;
    }

    private static AudioListAdapter adapter(Activity activity) {
        return (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** The titles of the screen's list. */
    private static List<String> listed(Activity activity) {
        AudioListAdapter adapter = adapter(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getItem(i).title);
        return titles;
    }

    /** The titles of the rows on screen. */
    private static List<String> rowsOnScreen(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private List<String> savedTitles() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, file);
        Playlist saved = loader.getPlaylist(host.app);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < saved.size(); i++) titles.add(saved.getItem(i).title);
        return titles;
    }

    /** The episode titles of the stand-in server's podcast feed. */
    private static List<String> feedTitles() throws Exception {
        // The feed is read relative to the working directory. The lazy regex takes the first title
        // in each item, and that title must sit on one line, since the dot does not match
        // newlines.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/server/www/feed.xml")), StandardCharsets.UTF_8);
        Matcher item = Pattern.compile("<item>\\s*<title>(.*?)</title>").matcher(feed);
        List<String> titles = new ArrayList<>();
        while (item.find()) titles.add(item.group(1));
        return titles;
    }

    private void assertStatusAtRest(PlaylistStatus expected) throws Exception {
        assertEquals(expected, status());
        assertFalse(flag("isLoading"));
        assertFalse(flag("isSaving"));
        assertFalse(flag("isExpanding"));
    }

    /** The manager's readStatus (named getStatus in some managers). */
    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("readStatus", "getStatus");
    }

    /** The manager's isLoading/isSaving/isExpanding, or the *OrExpanding form it has instead. */
    private boolean flag(String name) throws Exception {
        return (Boolean) call(name, name + "OrExpanding");
    }

    /**
     * Names are tried in order, and the first declared method with a matching name wins, whatever
     * its parameters. It is invoked with a null receiver and the application as its only argument,
     * so it must be static and take one Context-compatible parameter. If nothing matches, the
     * error names the first name.
     */
    private Object call(String... names) throws Exception {
        for (String name : names) {
            for (Method method : manager.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    return method.invoke(null, (ContextWrapper) host.app);
                }
            }
        }
        throw new NoSuchMethodException(manager.getSimpleName() + "." + names[0]);
    }
}
