/*
 * Opens the info dialog from a row's context menu and checks what each screen shows for local
 * files, remote files and streams. It also checks that cancelling the progress dialog cancels the
 * lookup, and that the dialog survives activity recreation. Its static helpers find tracks by
 * AudioItem.Source, build a row's real context menu, and read views from the latest AlertDialog;
 * RingtoneTest and StreamInfoTest reuse them. StreamInfoTest also reuses start(), trackInfo() and
 * controller through an instance, which is why those are not private.
 */
package com.callevio.rja3nabdinefhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Track info from the context menu, for streams and files. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Joins the lines the dialog's text views show, so expected strings match on any platform.
     */
    static final String SEP = System.getProperty("line.separator");
    /** The screens whose code shows a file's tags (title, artist, album, year); the others show its title. */
    private static final List<String> SHOWS_TAGS = Arrays.asList("Audio112479", "Audio112481");

    private final Screen screen;
    private Host host;
    /**
     * Package-private so StreamInfoTest can reach the activity, and replaced with a new instance
     * by recreate() in openInfoDialogComesBackAfterRecreation.
     */
    ActivityController<? extends Activity> controller;

    public TrackInfoTest(Screen screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screen.parameters();
    }

    @Before
    public void start() {
        host = new Host();
        controller = Robolectric.buildActivity(screen.activity).setup();
        host.settle();
    }

    @Test
    public void assetAndRemoteFileShowWhatTheScreenShowsForFiles() throws IOException {
        Activity activity = controller.get();
        boolean showsTags = SHOWS_TAGS.contains(screen.toString());
        // The device's part: the files' tags, an asset keyed by its place in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (AudioItem.Source source : new AudioItem.Source[]{AudioItem.Source.ASSET, AudioItem.Source.URL}) {
            int position = positionOf(activity, source);
            // A screen without a track of this source skips it.
            if (position < 0) continue;
            AudioItem file = item(activity, position);
            // A remote file's tags are keyed by its URI string; an asset's are replaced below with
            // its descriptor, offset and length.
            DataSource data = DataSource.toDataSource(file.uri);
            if (source == AudioItem.Source.ASSET) {
                try (AssetFileDescriptor afd = activity.getAssets().openFd(screen + "/" + file.uri)) {
                    data = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged " + source);
            ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            // Only the year is shown, so this date must appear as "2008".
            ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
            trackInfo(source);
            // Tag-showing screens take the title from the file's tags, and the others take it from
            // the list item.
            assertEquals(showsTags ? "Tagged " + source : file.title, text(R.id.title_text));
            assertEquals(file.description, text(R.id.description_text));
            if (showsTags) {
                assertEquals("Artist", text(R.id.artist_text));
                assertEquals("2008", text(R.id.year_text));
                // No album tag was registered, so its view must be hidden.
                assertEquals(View.GONE, infoDialog().findViewById(R.id.album_text).getVisibility());
            } else {
                assertEquals(View.GONE, infoDialog().findViewById(R.id.artist_text).getVisibility());
            }
            // Closes this dialog before the next source opens its own.
            infoDialog().dismiss();
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Activity activity = controller.get();
        int position = positionOf(activity, lookedUp());
        List<Runnable> lookups = new ArrayList<>();
        // Queued tasks are kept in the list instead of running, so the lookup stays pending while
        // the progress dialog shows.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add); // the lookup has not answered yet
        activity.onContextItemSelected(contextEntry(activity, position, R.string.audio_context_menu_track_info));
        // Fetched by reflection from the activity's field, since only a task that is held there
        // can be checked after cancelling.
        TrackInfoTask task = runningTask(activity);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.cancel();
        // Runs the held lookups only after cancelling, so their results arrive for a task that is
        // already cancelled.
        lookups.forEach(Runnable::run);
        host.settle();
        assertTrue(task.isCancelled());
        // No later dialog was opened, so the cancelled lookup never showed an info dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void openInfoDialogComesBackAfterRecreation() {
        AudioItem.Source source = lookedUp();
        trackInfo(source);
        // For a stream the detail to compare is the status text, and for a remote file its
        // description.
        int details = source == AudioItem.Source.STREAM ? R.id.shoutcast_text : R.id.description_text;
        String title = text(R.id.title_text);
        String shown = text(details);
        Dialog before = infoDialog();
        controller.recreate();
        host.settle();
        // Recreation must show a new dialog instance with the same title and detail text.
        assertTrue(infoDialog() != before && infoDialog().isShowing());
        assertEquals(title, text(R.id.title_text));
        assertEquals(shown, text(details));
    }

    /** The screen's live stream, or its remote file when it has no stream. */
    private AudioItem.Source lookedUp() {
        // Chooses the source whose lookup runs in the background, as the cancel and recreation
        // tests need.
        boolean stream = positionOf(controller.get(), AudioItem.Source.STREAM) >= 0;
        return stream ? AudioItem.Source.STREAM : AudioItem.Source.URL;
    }

    /** Picks "Track info" for the first track of that source and waits until the info dialog shows. */
    AudioItem trackInfo(AudioItem.Source source) {
        Activity activity = controller.get();
        int position = positionOf(activity, source);
        // Fails at once when the screen has no track of this source, rather than with a -1
        // position.
        assertTrue(position >= 0);
        activity.onContextItemSelected(contextEntry(activity, position, R.string.audio_context_menu_track_info));
        host.settle();
        assertTrue(infoDialog().isShowing());
        return item(activity, position);
    }

    static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when the latest dialog is still a progress dialog or not an AlertDialog.
        assertTrue(dialog instanceof AlertDialog);
        return dialog;
    }

    static String text(int id) {
        return ((TextView) infoDialog().findViewById(id)).getText().toString();
    }

    private static TrackInfoTask runningTask(Activity activity) throws IllegalAccessException {
        // getDeclaredFields reads only fields declared by the activity's own class, and returns
        // the first field of that type it meets.
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType() == TrackInfoTask.class) {
                field.setAccessible(true);
                return (TrackInfoTask) field.get(activity);
            }
        }
        throw new AssertionError("no TrackInfoTask field");
    }

    static AudioItem item(Activity activity, int position) {
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** @return the position of the screen's first track of that source, or -1 */
    static int positionOf(Activity activity, AudioItem.Source source) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // Linear scan, so the first matching row wins and -1 means none.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (item(activity, i).source == source) return i;
        }
        return -1;
    }

    /** Builds the row's context menu as its long press does; returns the entry with that title, or null. */
    static MenuItem contextEntry(Activity activity, int position, int titleRes) {
        // Fills a ContextMenuBuilder through the activity's OnItemContextListener, so the entries
        // depend on the device state at the time of the call.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((AudioListAdapter.OnItemContextListener) activity).onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their title text, and null is returned when the current state
            // leaves the entry out, as RingtoneTest checks.
            if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) return menu.getItem(i);
        }
        return null;
    }
}
