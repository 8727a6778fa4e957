/*
 * Drives the playback controls of each screen from Screen.parameters(). Tests click buttons, tap
 * rows and choose menu items, and the host settles after every action. Then the AudioService's
 * state (playing, paused, position, current item, modes) is compared with what the screen shows.
 * openScreen creates a fresh Host and opens the activity before looking up the service. Rows are
 * reached only after the list has been laid out at 720x1280.
 */
package com.callevio.rja3nabdinefhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Playback: play, pause, stop, previous, next, seek, shuffle, repeat, share, go to current track. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * The screen under test, one per parameter row; the runner names each run after it.
     */
    private final Screen screen;
    private Host host;
    /**
     * Kept so the shuffle and repeat test can take the activity through pause, stop and destroy
     * before opening a new one.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioService player;

    public PlaybackTest(Screen screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Screen.parameters();
    }

    @Before
    public void openScreen() {
        host = new Host();
        open();
        player = host.service(AudioService.class);
    }

    @Test
    public void playButtonAndRowTapPlayAndTheControlsFollow() {
        click(R.id.play);
        assertPlaying(0);
        // The total time label and the seek bar maximum are both checked against
        // Host.TRACK_MILLIS. Advancing by 1000 ms must then show 0:01 and move the bar to at least
        // 1000.
        assertEquals(TimeFormat.format(Host.TRACK_MILLIS), text(R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, seekBar().getMax());
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar().getProgress() >= 1000);

        // rowOf starts at 1, so the chosen URL row is never row 0. Tapping it switches tracks, and
        // row 0 must lose its activated state.
        int other = rowOf(AudioItem.Source.URL, 1);
        tap(other);
        assertPlaying(other);
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pauseResumeAndStopByButtonAndMenu() {
        tap(0);
        host.advance(1000);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());

        click(R.id.play);
        assertPlaying(0);
        // Resuming must continue from where the pause stopped, so the position is still at least
        // the 1000 ms already played.
        assertTrue(player.getPosition() >= 1000);

        click(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));

        // Play after stop starts playback again, and the options-menu stop must act exactly like
        // the button.
        click(R.id.play);
        assertTrue(player.isPlaying());
        menu(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void previousAndNextMoveTheServiceWhilePlayingAndOnlyTheRowOtherwise() {
        // With no track in the service, the test expects two presses of next to land on row 1 and
        // prev to go back to row 0. Only the activated row moves; the service gets no track.
        click(R.id.next);
        click(R.id.next);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());
        assertFalse(player.hasTrack());

        // Once row 0 is playing, next and prev change the playing track itself.
        tap(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void seekBarSeeksAndTheTimeBlinksWhilePaused() {
        tap(0);
        SeekBar bar = seekBar();
        // The listener is called directly with fromUser true, as a drag would call it, because a
        // click cannot move a SeekBar. The position must then be exactly 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals(2000, player.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        // While paused, the current time blinks: its visibility flips after 500 ms and flips back
        // after another 500 ms, whatever state it started in.
        View time = view(R.id.time_current);
        int first = time.getVisibility();
        host.advance(500);
        assertNotEquals(first, time.getVisibility());
        host.advance(500);
        assertEquals(first, time.getVisibility());

        // After resuming, the blinking stops and the time stays visible.
        click(R.id.play);
        host.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatShowToastsAndIndicatorsAndAreSavedAcrossARestart() {
        ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
        // The color filters are compared as plain objects. The off state is captured before any
        // change and must return when the mode is turned off.
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertToast(R.string.audio_shuffle_is_on);
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(shuffleOff, shuffle.getColorFilter());
        // Shuffle is left on so the reopened screen can show that it was kept.
        menu(R.id.shuffle_mode_on);

        ImageView repeat = (ImageView) view(R.id.indicator_repeat);
        Object repeatOff = repeat.getColorFilter();
        // Each tap moves repeat one step through a cycle of current song, all songs, then off, and
        // each step shows its own toast.
        click(R.id.indicator_repeat);
        assertToast(R.string.repeating_current_song);
        assertNotEquals(repeatOff, repeat.getColorFilter());
        click(R.id.indicator_repeat);
        assertToast(R.string.repeating_all_songs);
        click(R.id.indicator_repeat);
        assertToast(R.string.repeat_is_off);
        assertEquals(repeatOff, repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        // The activity is torn down completely and a new one is built on the same Host. The modes
        // can therefore only come from what was saved.
        controller.pause().stop().destroy();
        open();
        Menu options = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the checked items reflect the restored modes
        // before they are read.
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        // The modes are stored by enum name under PLAYLIST_MODE and REPEAT_MODE, in preferences
        // named after AudioActivity.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void theServiceFollowsShuffleAndRepeatAtTheEndOfATrack() {
        // Each case advances one track length plus 500 ms, so the current track has surely ended.
        int last = adapter().getItemCount() - 1;
        menu(R.id.repeat_mode_single);
        tap(0);
        host.advance(Host.TRACK_MILLIS + 500);
        assertPlaying(0);

        // With repeat all, the end of the last track wraps round to row 0.
        menu(R.id.repeat_mode_all);
        tap(last);
        host.advance(Host.TRACK_MILLIS + 500);
        assertPlaying(0);

        // With repeat off, the end of the last track stops the service.
        menu(R.id.repeat_mode_off);
        tap(last);
        host.advance(Host.TRACK_MILLIS + 500);
        assertTrue(player.isStopped());

        // With shuffle and repeat all, last+1 track ends must visit every track once. For example,
        // 5 rows must give 5 distinct URIs after 5 tracks. This relies on each row having its own
        // URI.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        tap(0);
        Set<String> played = new HashSet<>();
        for (int i = 0; i <= last; i++) {
            assertTrue(player.isPlaying());
            played.add(player.getCurrentItem().uri);
            host.advance(Host.TRACK_MILLIS + 500);
        }
        assertEquals(last + 1, played.size());
    }

    @Test
    public void shareSendsWhatPlaysTheMarkedTrackOrTheRowAndGoToCurrentTrackToasts() {
        // Next with nothing playing only marks row 0, and share then sends that row's title.
        // startsWith allows for whatever follows the title.
        click(R.id.next);
        menu(R.id.share);
        assertTrue(sharedText().startsWith("Listening to " + adapter().getItem(0).title));

        int remote = rowOf(AudioItem.Source.URL, 0);
        AudioItem item = adapter().getItem(remote);
        // The context entry shares the row it was opened on, not the marked or playing track, and
        // sends the title followed by the URI.
        activity.onContextItemSelected(TrackInfoTest.contextEntry(activity, remote, R.string.audio_context_menu_share));
        host.settle();
        assertEquals("Listening to " + item.title + " " + item.uri, sharedText());

        // Once the remote row plays, the menu's share sends the playing track in the same form.
        tap(remote);
        menu(R.id.share);
        assertEquals("Listening to " + item.title + " " + item.uri, sharedText());

        menu(R.id.goto_current_track);
        assertToast(R.string.no_current_track);
    }

    private void open() {
        // setup runs create, start, resume and making the activity visible. Settling then lets
        // queued work finish before the test looks.
        controller = Robolectric.buildActivity(screen.activity).setup();
        activity = controller.get();
        host.settle();
    }

    private void assertPlaying(int index) {
        // Checks the service, the play and pause buttons, the title label and the row together, so
        // a lag in any of them fails the test.
        AudioItem item = adapter().getItem(index);
        assertTrue(player.isPlaying());
        assertTrue(item.isSameTrack(player.getCurrentItem()));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(item.title, text(R.id.track_title));
        assertTrue(row(index).isActivated());
    }

    private void assertToast(int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent from the queue, so each call reads the next
        // share. If nothing was started it returns null, and the next line throws.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private android.content.SharedPreferences modes() {
        return activity.getSharedPreferences("com.callevio.rja3nabdinefhg.AudioActivity", Context.MODE_PRIVATE);
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.recycler);
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) recycler().getAdapter();
    }

    /** The first row of the source at or after from. */
    private int rowOf(AudioItem.Source source, int from) {
        // Throws AssertionError if no row from from onward has the source, for example when there
        // is no URL track after row 1.
        for (int i = from; i < adapter().getItemCount(); i++) {
            if (adapter().getItem(i).source == source) return i;
        }
        throw new AssertionError("no " + source + " track");
    }

    private View row(int index) {
        RecyclerView recycler = recycler();
        // The list is laid out at 720x1280 on every call, because findViewHolderForAdapterPosition
        // returns null for positions that are not laid out. The next line would then throw.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 1280);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private void tap(int index) {
        // performClick runs the row's click listener directly. Settling then lets the service and
        // screen react before any check.
        row(index).performClick();
        host.settle();
    }

    private void click(int id) {
        view(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // clickMenuItem goes through the activity's own options-item handling, like a real menu
        // selection.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }
}
