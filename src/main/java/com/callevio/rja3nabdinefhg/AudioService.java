/*
 * Runs one MediaPlayer for the service's whole life and plays Playlist tracks through it.
 * onStartCommand turns each action into play, pause, stop or a skip; play resets the player, sets
 * the data source and prepares asynchronously, and onPrepared and onCompletion carry playback on
 * from there. The state, the prepared flag and playerItem change together, and setState mirrors
 * every state into the playlist and broadcasts it.
 */
package com.callevio.rja3nabdinefhg;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. The screens bind with the START action and
 * drive playback with the PLAY, PAUSE, STOP, PREV and NEXT actions; every change is reported
 * through the STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR
 * broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared; a pause in that time moves
     * straight to Paused.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.callevio.rja3nabdinefhg.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.callevio.rja3nabdinefhg.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.callevio.rja3nabdinefhg.audio.action.STOP";
    private static final String ACTION_PREV = "com.callevio.rja3nabdinefhg.audio.action.PREV";
    private static final String ACTION_NEXT = "com.callevio.rja3nabdinefhg.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.callevio.rja3nabdinefhg.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.callevio.rja3nabdinefhg.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.callevio.rja3nabdinefhg.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.callevio.rja3nabdinefhg.extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.callevio.rja3nabdinefhg.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.callevio.rja3nabdinefhg.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.callevio.rja3nabdinefhg.extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = "com.callevio.rja3nabdinefhg.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.callevio.rja3nabdinefhg.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.callevio.rja3nabdinefhg.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.callevio.rja3nabdinefhg.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.callevio.rja3nabdinefhg.broadcast.ERROR";

    /**
     * Offset in ms at which the next new play starts. It is used, and set back to 0, when the
     * track is prepared.
     */
    public int startPosition;

    /**
     * Created in onCreate and released in onDestroy; in between it is only reset, never replaced.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from each start intent, keeping the last value when the extra is absent, and only sent
     * back out with STATE_CHANGED.
     */
    private int playerType;
    /** The track the player holds, from the start of its preparation until stop or error. */
    private AudioItem playerItem;
    /** True once the player has prepared playerItem. */
    private boolean prepared;
    private boolean autoResume;
    /** The track last paused or stopped, and the position it was left at. */
    private AudioItem resumeItem;
    /**
     * Read by play only when autoResume is on and the same track is played again; onCompletion
     * clears resumeItem, so a track that ran to its end never resumes at its old position.
     */
    private int resumePosition;

    //********************************
    // Actions
    //********************************

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    //********************************
    // Playlist and playback control
    //********************************

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Copies the current state in, so a playlist set during playback reports it at once.
        if (playlist != null) playlist.playbackState = state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * When true, a new play of the track that was last paused or stopped starts where it was
     * left; when false, every new play starts at startPosition.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Moves the prepared track to ms and broadcasts POSITION_CHANGED. Without a prepared track
     * nothing happens.
     */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            sendBroadcast(intent);
        }
    }

    //********************************
    // Now-playing queries
    //********************************

    /**
     * A track is prepared: playing or paused.
     */
    public boolean hasTrack() {
        // A preparation that was paused has prepared false, so it does not count.
        return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : getString(R.string.no_track);
    }

    /**
     * The track the player holds; without one, the current item of the playlist (null when none).
     */
    public AudioItem getCurrentItem() {
        if (playerItem != null) return playerItem;
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    //********************************
    // Repeat and shuffle modes
    //********************************

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    //********************************
    // State
    //********************************

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.source.isLive();
    }

    /**
     * Duration in ms of the prepared track, -1 when unknown (no track, or a live stream).
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Position in ms in the prepared track, -1 when there is none.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    //********************************
    // Service overrides
    //********************************

    @Override
    public void onCreate() {
        super.onCreate();
        // The listeners are set once here, for the one player that every track uses.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            if (playlist != null) {
                // The index falls back from the extra to the playlist's current index and then to
                // 0; for example, an intent without the extra while no current index is valid
                // plays index 0, and play returns at once if getItem gives no item there.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (!playlist.isValidIndex(index)) index = playlist.getCurrentIndex();
                if (!playlist.isValidIndex(index)) index = 0;
                // mayResume is true only here, so only an explicit PLAY continues a paused track
                // instead of reloading it.
                play(index, true);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // The playlist moves its own current index first, and skipTo then works from that
                // index.
                playlist.previous();
                skipTo(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                skipTo(playlist.getCurrentIndex());
            }
        }
        // The START action (com.callevio.rja3nabdinefhg.audio.action.START) only binds, so it
        // needs nothing here.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // prepared is cleared along with it, so getPosition, getDuration and seekTo no longer
        // touch the released, nulled player.
        player.release();
        player = null;
        prepared = false;
        playerItem = null;
        state = PlaybackState.Stopped;
        // The state is set directly rather than through setState, so a dying service broadcasts no
        // STATE_CHANGED.
        if (playlist != null) playlist.playbackState = state;
        super.onDestroy();
    }

    //********************************
    // MediaPlayer listeners
    //********************************

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek comes before start, so playback begins at the offset, and clearing
        // startPosition makes it apply to this preparation only; for example, an auto-resume at
        // 42000 ms seeks there once.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        // A pause that came while preparing keeps the track paused at its start.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track that ends is no longer resumable, so a later play of it does not jump back to
        // where it was paused.
        if (AudioItem.isSameTrack(resumeItem, playerItem)) resumeItem = null;
        int index = -1;
        if (playlist != null) {
            // The playlist picks the next index; -1 afterwards, or no playlist at all, ends
            // playback through stop.
            playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
            index = playlist.getCurrentIndex();
        }
        if (index == -1) {
            stop();
        } else {
            // mayResume is false, so play never takes its paused-track shortcut after a track
            // ends.
            play(index, false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    //********************************
    // Playback
    //********************************

    /**
     * Plays the track at index and makes it the playlist's current track. With mayResume, the
     * paused track resumes instead of starting again.
     */
    private void play(int index, boolean mayResume) {
        // A null item leaves the state, the player and the current index untouched.
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        // The current index moves before loading, so screens and getCurrentItem see the new track
        // even if opening it fails.
        playlist.setCurrentIndex(index);

        // Resuming needs a prepared player holding the same track; a pause made while preparing
        // has prepared false, so the track is loaded again.
        if (mayResume && state == PlaybackState.Paused && prepared
                && AudioItem.isSameTrack(item, playerItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        if (autoResume && AudioItem.isSameTrack(item, resumeItem)) {
            // For example, track A paused at 42000 ms and later played anew gives startPosition
            // 42000, which onPrepared seeks to.
            startPosition = resumePosition;
        }
        // reset returns the player to the idle state that setDataSource needs, whatever it was
        // doing; prepared stays false until onPrepared, so no call touches the unprepared player.
        player.reset();
        prepared = false;
        // It is set before the broadcasts below, so STATE_CHANGED and the now-playing text name
        // this track rather than the old one.
        playerItem = item;
        try {
            if (item.isAsset()) {
                // Asset paths join the playlist folder and the uri: folder music with uri a.mp3
                // gives music/a.mp3, while a null or empty folder uses the uri alone.
                String path = (playlist.folder == null || playlist.folder.length() == 0)
                        ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns, whether it succeeded or
                    // threw.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // Opening failures stop playback and send ERROR, so Preparing is never broadcast for
            // this track.
            fail("Cannot play " + item.title + ": " + e.getMessage());
            return;
        }
        // These broadcasts go out before prepareAsync, so receivers see Preparing and the new
        // track before onPrepared can report Playing.
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(text);
        player.prepareAsync();
    }

    /**
     * Plays the track that previous or next moved to. While stopped no audio starts: the track
     * only becomes the current one, and STATE_CHANGED lets the screens mark its row.
     */
    private void skipTo(int index) {
        // While stopped, playerItem is null, so the STATE_CHANGED sent here carries the playlist's
        // new current item.
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else {
            // Paused counts as not stopped, so a skip while paused loads the new track and starts
            // it playing.
            play(index, false);
        }
    }

    private void pause() {
        // Only a playing or preparing track can pause; in Paused or Stopped nothing happens and
        // nothing is broadcast.
        if (state == PlaybackState.Playing) {
            player.pause();
            // The position is read after the player pauses, so it is where playback actually
            // halted.
            rememberPosition();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // No player call is needed here: onPrepared sees Paused and leaves the track
            // unstarted.
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position must be kept before reset, which drops the prepared track.
        rememberPosition();
        player.reset();
        prepared = false;
        playerItem = null;
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops after a player error or a data source that cannot be opened. The ERROR broadcast goes
     * after STATE_CHANGED, so a screen that blanks its title on Stopped still shows the message.
     */
    private void fail(String message) {
        player.reset();
        prepared = false;
        playerItem = null;
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Keeps the position of the prepared track for a later auto-resume. Live streams have none.
     */
    private void rememberPosition() {
        // prepared implies that playerItem is set, because play sets playerItem before preparing
        // and every place that clears it also clears prepared.
        if (prepared && !playerItem.source.isLive()) {
            resumeItem = playerItem;
            resumePosition = player.getCurrentPosition();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        AudioItem item = getCurrentItem();
        if (item != null) intent.putExtra(EXTRA_CURRENT_ITEM, item);
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Receivers must list the DEFAULT category in their filters, because an intent matches
        // only filters that hold all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
