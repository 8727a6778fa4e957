/*
 * Runs an audio list screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and AudioCacheService for downloads, and mirrors their state in a play/pause, seek bar
 * and title control strip. onCreate builds the playlist from resource arrays or asks
 * Audio112480_PlaylistManager to load or expand it, and the result comes back as a broadcast to
 * PlaylistManagerReceiver, which installs it and hands it to the playback service through
 * syncServicePlaylist. onStart binds both services and registers the three receivers, and onStop
 * reverses all of it. The playlist, audioService and cacheService fields are shared by every
 * callback, and shuffle and repeat modes live in a shared-preferences file. Once the cache service
 * connects, CacheSyncTask reconciles cache entries with files on disk and with what is playing.
 */
package com.callevio.rja3nabdinefhg;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is both the row click listener and the row context-menu callback of its
 * AudioListAdapter, because refreshPlaylistView passes this for both. It is also the click
 * listener of every button in the control strip, and onClick and onContextItemSelected route those
 * events to the services.
 */
public class Audio112480 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextListener {

    /**
     * Background pass that brings the cache service's per-URI records into line with the playlist,
     * the files on disk and the playback service. owner must be assigned before execute(), as
     * cacheConnection does, because doInBackground reads its fields without checking owner. It
     * returns true when any record was rewritten, so that onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist, cacheService and audioService fields are read from the
         * background thread. It is set in cacheConnection.onServiceConnected right before
         * execute().
         */
        Audio112480 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // makes onPostExecute leave the list alone.
            if (owner.playlist == null || owner.cacheService == null) {
                return false;
            }
            boolean changed = false;
            // Both policy flags are read once per run, so a change to either during the loop only
            // takes effect on the next sync.
            boolean keepCache = CachePolicy.isKeepCacheEnabled();
            boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
            // With a playback service bound, the first loop also fixes PLAYING, STREAMING and
            // PAUSED marks. Without one, the second loop only checks downloaded flags against the
            // files.
            if (owner.audioService != null) {
                // nowPlaying is true only when the service is playing from this activity's
                // playlist. Otherwise the item compared against each row is AudioItem.empty(), not
                // null, so isSameTrack always gets an object.
                boolean nowPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                AudioItem playingItem = nowPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = owner.playlist.size();
                // The loop also checks isCancelled(), so onStop's cancel(true) ends it early.
                // Records already changed stay changed.
                for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                    AudioItem item = owner.playlist.getItem(i);
                    // Null slots in the playlist are skipped.
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isItemPlaying = item.isSameTrack(playingItem);
                    // Only URIs the cache service already has records for are reconciled here. The
                    // status block further down runs for the playing item whether or not it has a
                    // record.
                    if (owner.cacheService.contains(uri)) {
                        CacheItem cacheItem = owner.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            // A download counts as present only when cached files are kept, the URI
                            // is non-null and non-empty, and a file exists at the cache path.
                            // Otherwise the downloaded flag is cleared, so unmounted storage also
                            // clears it.
                            boolean exists = keepCache &&
                                    (owner.cacheService != null && uri != null ? uri.length() > 0 &&
                                            (new File(owner.cacheService.getPath(uri))).exists() : false);
                            if (!exists) {
                                owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                        CacheItem.CacheItemState cacheState = cacheItem.state;
                        // A QUEUED record is turned into a real download only when auto-download
                        // is enabled and the item is downloadable and not a live source, so a
                        // queued live stream stays queued. Starting a download does not set
                        // changed.
                        if (autoDownload && cacheState == CacheItem.CacheItemState.QUEUED) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                owner.cacheService.download(item.uri, false, false);
                            }
                        } else if (cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) {
                            if (!nowPlaying || !isItemPlaying) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The track being played takes its mark from the live service: STREAMING or
                    // PLAYING while playing, depending on isStreaming(), or PAUSED when paused.
                    // Any other service state leaves the record as it is.
                    if (nowPlaying && isItemPlaying) {
                        if (owner.audioService.isPlaying()) {
                            if (owner.audioService.isStreaming()) {
                                owner.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                changed = true;
                            } else {
                                owner.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                changed = true;
                            }
                        } else if (owner.audioService.isPaused()) {
                            owner.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                int trackCount = owner.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (owner.cacheService.contains(uri)) {
                        CacheItem cacheItem = owner.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            boolean exists = keepCache &&
                                    (owner.cacheService != null && uri != null ? uri.length() > 0 &&
                                            (new File(owner.cacheService.getPath(uri))).exists() : false);
                            if (!exists) {
                                owner.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // This is true if any downloaded flag or status was written during this run.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // When the list did change, the whole adapter is notified, because the task does not
            // record which rows changed.
            if (!isCancelled()) {
                if (changed) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles broadcasts from the playback service. Every action is ignored unless the service's
     * playlist is this activity's playlist, so playback started from another screen does not touch
     * this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylistTrack()) {
                if ("com.callevio.rja3nabdinefhg.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.callevio.rja3nabdinefhg.extra.STATE");
                    // The STATE extra must hold the exact name of a PlaybackState constant. Enum
                    // valueOf throws on null and on any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Playing:
                            // Playing refreshes the seek bar, which also schedules the one-second
                            // progress polling, and shows the pause button. Blinking is stopped
                            // and the time is made visible, because the blink may have stopped on
                            // its invisible phase.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (Audio112480.this.blinkTask != null && currentTimeView != null) {
                                Audio112480.this.blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused starts blinking the current time through blinkTask.
                            updatePlayPauseButtons(false);
                            if (Audio112480.this.blinkTask != null) {
                                Audio112480.this.blinkTask.start();
                            }
                            break;
                        case Stopped:
                            // seekBar is set to null in onStop, so it is looked up again before
                            // being reset to 0.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (Audio112480.this.blinkTask != null && currentTimeView != null) {
                                Audio112480.this.blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no-track
                            // placeholder. For example, "Listening to X" becomes "", while the
                            // placeholder text stays.
                            if (Audio112480.this.statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing shows the service's now-playing text and the pause button
                            // before audio starts, and resets the position to 0:00 for the new
                            // track.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (Audio112480.this.blinkTask != null && currentTimeView != null) {
                                Audio112480.this.blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // After any state change the list is redrawn so each row reflects the new
                    // state. recyclerView is assigned in onCreate before any receiver is
                    // registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.callevio.rja3nabdinefhg.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0, so the bar jumps to the
                        // start. The same value is formatted by TimeFormat for the time label.
                        int position = intent.getIntExtra("com.callevio.rja3nabdinefhg.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.callevio.rja3nabdinefhg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.callevio.rja3nabdinefhg.extra.NOW_PLAYING_TEXT");
                    // A null or empty text shows the no-track placeholder. A real text is still
                    // replaced by "" when the service is stopped and the title is not the
                    // placeholder, which matches what the Stopped case does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState currentState = audioService.getPlaybackState();
                        if (currentState == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.callevio.rja3nabdinefhg.broadcast.ERROR".equals(action)) {
                    String errStr = intent.getStringExtra("com.callevio.rja3nabdinefhg.extra.ERROR_MESSAGE");
                    // An error message replaces the title only when the broadcast carries one.
                    if (errStr != null) {
                        setTrackTitle(errStr);
                    }
                }
            }
        }

    }

    /**
     * Handles results from the playlist manager service, which hands the playlist over through its
     * static getCurrentPlaylist() and not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares against the old
                // playlist. A service with no playlist counts as matching, so in both that case
                // and the case where it is playing the old copy, the service is switched to the
                // new one below.
                boolean servicePlayingThisPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's current shuffle and repeat choices instead of whatever was
                // stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio112480_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // The order matters. syncServicePlaylist carries the service's current index
                    // and playback state into the new list before refreshPlaylistView rebinds the
                    // adapter, because that may start track 0 when a refresh is pending.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED path writes the playlist back. The EXPANDED path relies on
                    // the SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                    savePlaylist();
                    if (servicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // When the service is paused on this playlist, blinking restarts, so the new
                    // list is shown in its paused state.
                    if (audioService != null && isPlayingPlaylistTrack() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio112480.this.blinkTask != null) {
                            Audio112480.this.blinkTask.start();
                        }
                    }
                }
            } else if ("com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, a fresh expansion from the
                // resource arrays is requested, and its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlayingThisPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio112480_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner is hidden whether or not an expanded playlist was available.
                hideRefreshAction();
            } else if ("com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
                    // ERROR_EXPANDING is acted on: it stops the spinner that expandPlaylist
                    // started, which no EXPANDED broadcast will stop.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callevio.rja3nabdinefhg.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * The one sync task started per cache-service connection. onStop cancels it and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Connection to AudioService. It is bound in onStart, and also in playTrackAt when not yet
     * bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the screen binds, for example after returning
            // to the app, starts the time blinking at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio112480.this.blinkTask != null) {
                    Audio112480.this.blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases for adopting a playlist. If the service has none or an empty one, it
                // takes this activity's playlist. If it holds the same playlist, the activity and
                // the adapter switch to the service's instance, so both share one object and its
                // current index. If it holds a different playlist, it is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // When a refresh is pending, the first track starts once the service is available,
                // and the flag is cleared so this happens only once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };
    /**
     * Connection to AudioCacheService, bound in onStart together with the player connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache is switched to this screen's data file before the sync task starts, so
            // every lookup in the task uses this screen's records.
            cacheService.switchCache("Audio112480_cache.dat");
            // Each connection replaces cacheTask with a new task, and onStop cancels the latest
            // one.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio112480.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }

    };

    // Toggles the current time view to make it blink while paused
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time's visibility. blinkVisible holds the state the next
            // tick will apply, so pause leaves the label alternating until one of the stop paths
            // calls stop() and forces it visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Assigned in onCreate and used without null checks in the receivers and click handlers.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * playButton, pauseButton, titleView, currentTimeView, totalTimeView and seekBar are looked up
     * lazily on first use. onStop clears titleView and seekBar so they are looked up again after
     * the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private Toast toast;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in playerConnection.onServiceConnected. onServiceDisconnected only clears serviceBound,
     * so this reference stays until onDestroy sets it to null.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True while a bind to the playback service is under way. onStart checks it so it does not
     * bind twice, and onStop clears it with serviceBound.
     */
    private boolean serviceStarting;

    /**
     * Set when the cache connection is made. Context-menu cache actions fall back to starting the
     * service with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheLoader;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean instanceRetained;
    /**
     * Whether the playlist comes from Audio112480_PlaylistManager (load, expand, save) rather than
     * straight from resources. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are present. onCreate
     * resets it to false.
     */
    private boolean refreshPending;

    private Playlist playlist;
    /**
     * -1 means unset. onCreate replaces it with ColorUtil's default, and it feeds the color-name
     * text used as the share fallback.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * Tints for active and inactive controls. applyTheme overwrites both, and the shuffle and
     * repeat indicators switch between them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The ringtone request kept across permission dialogs. The type is 1 to 3 and the index is a
     * playlist row, and -1 in both means nothing is pending. The type also serves as the
     * storage-permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Switches for the ringtone, notification, alarm and share entries of the row context menu and
     * the share action. All are true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Whether the refresh menu item stays in the options menu. It is set when the playlist is
     * expandable and survives recreation.
     */
    private boolean needRefreshAction;

    private boolean blinkVisible;
    /**
     * The last text given to setTrackTitle. The receivers compare it with the placeholder, and it
     * is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Stream URL whose last metadata lookup produced no info. A later info request for the same
     * URL skips the network lookup. It is written from the lookup callback and read when dialog 3
     * is prepared.
     */
    volatile String lastBadHtml;
    /**
     * trackInfoTask and trackInfoItem describe a lookup in flight, and the other trackInfo fields
     * hold what dialog 2 shows. All of them except the task are saved and restored across
     * recreation.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Display rotation recorded in onCreate. -1 means it could not be read.
     */
    private int lastRotation = -1;

    private static boolean trackingEnabled = true;
    /**
     * One checker shared by every instance, used by isParentReachable.
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();

    /**
     * Posts dialog changes from lookup callbacks back onto the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the playback position once a second. It reschedules itself only while the service
     * reports playing, so polling stops on its own after pause or stop. A position of -1 is put on
     * the bar unchanged while the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio112480.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio112480.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio112480.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu then starts the spinner.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Builds the "listening to" share text for one item. With a title it adds any album, artist
     * and year in brackets, then the URI for remote items. For example, title "Song", album "A",
     * no artist, year "1999" gives "Song (A, 1999)". Without a title only the URI is used, and
     * with no URI or a null item the formatted string gets "".
     */
    private String describeTrack(AudioItem item) {
        String audioText = "";
        if (item != null) {
            if (item.title == null || item.title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    audioText = item.uri;
                } else {
                    audioText = "";
                }
            } else {
                audioText = item.title;
                String albumStr = item.album;
                String artistStr = item.artist;
                String yearStr = item.year;
                boolean hasAlbum = albumStr != null && albumStr.length() > 0;
                boolean hasArtist = artistStr != null && artistStr.length() > 0;
                boolean hasYear = yearStr != null && yearStr.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    audioText = audioText + " (";
                    if (hasAlbum) {
                        audioText = audioText + albumStr;
                        if (hasArtist) {
                            audioText = audioText + ", " + artistStr;
                        }
                        if (hasYear) {
                            audioText = audioText + ", " + yearStr;
                        }
                    } else if (hasArtist) {
                        audioText = audioText + artistStr;
                        if (hasYear) {
                            audioText = audioText + ", " + yearStr;
                        }
                    } else if (hasYear) {
                        audioText = audioText + yearStr;
                    }
                    audioText = audioText + ")";
                }
                if (item.isRemote()) {
                    if (audioText.length() > 0) {
                        audioText = audioText + " ";
                    }
                    audioText = audioText + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, audioText);
    }

    /**
     * Second step of setting a ringtone, after WRITE_SETTINGS is granted. It records the request,
     * then either asks for the storage permission, with an explanation dialog when the system says
     * one is due, or runs setRingtone at once when the permission is already held.
     */
    private void startRingtoneWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog uses one listener for both buttons. OK requests the
                // permission and keeps the pending request for onRequestPermissionsResult. Cancel
                // or any other button clears it.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio112480.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap also drops the pending
                // request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request types: 1 ringtone, 2 notification sound, 3 alarm sound
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request ran directly, so the pending pair is reset and a later permission result
            // cannot replay it.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. period goes out as the maximum
     * age in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long period) {
        Intent playlistManagerIntent = new Intent("com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.action.LOAD",
                null, this, Audio112480_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME", "Audio112480_playlist.json");
        playlistManagerIntent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.MAX_AGE_MILLISECS", period);
        startService(playlistManagerIntent);
    }

    /**
     * Completion step of a track info lookup, called from the task listeners set up in
     * onPrepareDialog. It clears the in-flight markers first, so the progress dialog's cancel
     * handler finds no task. It then posts to the handler to replace progress dialog 3 with info
     * dialog 2, filled from the item and any ShoutcastInfo.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Lookup results are compared with ShoutcastInfo.empty() by reference, so only
                    // a result other than that shared empty object counts as real data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A song title from the stream goes below the item title after a blank
                        // line, for example "Station" + nl + nl + "Artist - Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // The listener summary is built from the info fields, one line each:
                        // online or offline, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast =
                                (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + nl + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always reset to empty here, so dialog 2 hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills
                    // dialog 2 only while it is true.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode through default, resets the shuffle icon and gives it the
     * inactive tint. SHUFFLE only changes the tint to the active color and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(icon);
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the playback service's playlist, then
     * to the indicator and preferences. The toast is shown only for a non-empty message, so menu
     * picks that pass null stay silent.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            // The service's list is not shuffled again when hasSameItems reports it matches the
            // local one, for example when it is the shared instance adopted in onServiceConnected
            // that shuffle() above already reordered.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean preserveShuffledList = false;
                if (playlist != null) {
                    preserveShuffledList = servicePlaylist.hasSameItems(playlist);
                }
                if (!preserveShuffledList) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        // The mode is stored by enum name in the shared file that getShuffleMode reads. commit()
        // writes it before returning.
        SharedPreferences prefs = getSharedPreferences("com.callevio.rja3nabdinefhg.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF, and any unlisted mode through default, shows the plain repeat icon with the inactive
     * tint. ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both with the
     * active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(Audio112480.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist directly, then
     * to the indicator and to preferences under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.callevio.rja3nabdinefhg.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows either play or pause. Pause is shown only when the caller asks for the playing look
     * and the service is on this playlist. Otherwise play is shown, even if another screen's
     * playlist is playing.
     */
    private void updatePlayPauseButtons(boolean togglePlayButton) {
        boolean isPlaying = togglePlayButton && isPlayingPlaylistTrack();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last URL whose lookup came back empty. A null
     * URL gives false, so dialog 3 then shows the empty info without a lookup.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * First step of setting a ringtone when the app cannot yet write system settings. After the
     * user confirms, the system write-settings screen for this package opens with request code 50,
     * and onActivityResult resumes the pending request from there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callevio.rja3nabdinefhg"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the playback service while keeping the service's place in
     * it. It does nothing without a service or a playlist, and it returns early, leaving the
     * service unchanged, when the service is playing some other playlist. PlaylistManagerReceiver
     * calls it after assigning the playlist field, so at that point playlist is newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist originalPlaylist = audioService.getPlaylist();
            if (originalPlaylist != null) {
                Playlist.clearHistory();
                if (!originalPlaylist.isEqualTo(playlist)) {
                    if (!originalPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the playing
                    // item. Otherwise the playing item is looked up in the new list, first as an
                    // item and then by URI. For example, a track played at index 2 of the old copy
                    // that now sits at index 4 makes 4 the current index, and an index that is not
                    // found is not applied.
                    int selectedIndex = originalPlaylist.getCurrentIndex();
                    if (selectedIndex == -1 || !AudioItem.isSameTrack(originalPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            selectedIndex = newPlaylist.indexOf(playingItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOf(playingItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The service's playback state is copied into the new list, so the rows show
                // playing or paused without waiting for a broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached for a service with no playlist too. startPosition is reset so the next play
            // starts from the beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick successive messages replace each other
     * instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * color becomes the active color. -1 means take the active color from the toolbar theme's
     * primary text color, and keep the previous color when there is no toolbar theme.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.toActiveColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is derived from the toolbar theme color
        // when the theme defines one. The shuffle and repeat indicators get the inactive tint, and
        // every other control gets the active one.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.toInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and the row is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has
     * telephony. It then passes the item, the playlist folder and the RingtoneManager type to
     * SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setRingtone(int itemPosition, int setWhat) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemPosition)) {
                    selectedItem = playlist.getItem(itemPosition);
                }
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(setWhat)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && setWhat == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callevio.rja3nabdinefhg.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.callevio.rja3nabdinefhg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_TYPE", setWhat);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(setWhat)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    /**
     * Starts playback of a row. The current index is set on the activity's playlist first, so the
     * service receives it with setPlaylist. The item itself comes from the adapter. Nothing starts
     * without a bound service.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.callevio.rja3nabdinefhg.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Clearing titleView makes the next updateSeekBar look the view up again and set
                // the title from the service's now-playing text.
                titleView = null;
                // Binds again when the connection was lost. Otherwise the seek bar is refreshed at
                // once for the new track.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Display name for a RingtoneManager type, used in error toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and the receivers'
     * placeholder checks still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Requests a rebuild of the playlist from the resource arrays. An empty playlist with this
     * screen's key, modes and owner class is placed in the manager's static slot, and the manager
     * fills it from the files, titles, descriptions and types arrays, then saves it because of
     * SAVE_AFTER_EXPANDING. The spinner shown here is hidden by PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio112480_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.key = "Audio112480/playlist_564716_550641_112480";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.playlistMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Audio112480_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio112480_track_files);
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio112480_track_titles);
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio112480_track_descriptions);
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio112480_track_types);
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME", "Audio112480_playlist.json");
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter, and later calls only give the existing adapter the new
     * playlist. The list then scrolls to the row saved by savePlaybackState, row 0 if none was
     * saved. That value lives in the activity-private preferences, not in the shared mode file.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio112480));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays track 0 only when the service is stopped, or is paused on a
            // different playlist. The flag is cleared only when both playlist and service exist,
            // so otherwise onServiceConnected gets another chance.
            if (refreshPending) {
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * The preference holds the enum name and defaults to OFF, so the value is non-null whenever
     * the preferences object exists, and the fallbacks to playlist, service or OFF apply only
     * without it. A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.callevio.rja3nabdinefhg.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default and
     * the same valueOf rule.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.callevio.rja3nabdinefhg.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Saves the first fully visible row as listIndex, with 0 when no row is fully visible, for
     * example while the list is empty. It also saves the playlist's playback state name and
     * current index. Nothing is written while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == RecyclerView.NO_POSITION) {
                itemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", itemPosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when a service and a playlist exist and the service's playlist isSameAs this one.
     * It does not look at whether audio is actually playing.
     */
    private boolean isPlayingPlaylistTrack() {
        boolean res = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned. From API 23 on
     * the system is asked each time.
     */
    private boolean canWriteSettings() {
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            res = Settings.System.canWrite(this);
        }
        return res;
    }

    /**
     * Treated as a phone unless the telephony manager reports PHONE_TYPE_NONE. A missing manager
     * also counts as a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Until the options menu has created refreshMenuItem, the request is kept in
     * startProgressWhenReady, which onCreateOptionsMenu checks after inflating.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later does not start a spinner that
     * should already be stopped.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar from the layout on every call, then enables it only while the service
     * is on this playlist. With a loaded track it sets the maximum to the duration, the position
     * and both time labels, shows the title when titleView has been reset, and starts progress
     * polling if playing. A position or duration of -1 shows 0:00.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylistTrack()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio112480.this.progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. The service seeks only when it is on this
                        // playlist, but the time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylistTrack()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play/pause buttons follow the service's live playing flag, subject to the
                // same this-playlist check inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager saves whatever is in its static slot, so the current playlist is placed there
     * before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.action.SAVE",
                null, this, Audio112480_PlaylistManager.class);
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME", "Audio112480_playlist.json");
        Audio112480_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int itemPosition) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (itemPosition >= 0) {
            playTrackAt(itemPosition);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
        if (playlist != null) {
            // Each entry's item id is the row position, and onContextItemSelected reads it back as
            // the row index. The ringtone entry is left out on devices without telephony, because
            // setRingtone would refuse it anyway.
            if (playlist.isValidIndex(position)) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    // The track info entry is only added when the row's item exists.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio112480_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // permission is checked again because the result code does not show whether it was
        // granted. When granted and a request is pending, the storage-permission step runs next.
        // Otherwise the request is dropped.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingType = -1;
                pendingIndex = -1;
            } else {
                if (pendingType != -1 && pendingIndex != -1) {
                    startRingtoneWithPermission(pendingType, pendingIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or at 0 without a playlist, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.callevio.rja3nabdinefhg.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.callevio.rja3nabdinefhg.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the list is redrawn, so nothing
                // starts playing.
                if (isPlayingPlaylistTrack()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylistTrack()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // preference, not on the playlist object, and confirms the change with a toast.
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    playlistMode = Playlist.PlaylistMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(playlistMode, message);
                } else {
                    playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(playlistMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the row index from onCreateItemContextMenu, and -1 goes to the
     * superclass. Groups 1 to 3 need WRITE_SETTINGS before the storage-permission step. Group 4
     * shares, 6 opens progress dialog 3 to look up track info, 11 to 19 act on the cache or
     * playback service for that row, and unknown groups go to the superclass unconsumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // The share text comes from describeTrack. An empty result is
                                // replaced by the "listening to" string with the theme color's
                                // display name.
                                String audioText = describeTrack(audioItem);
                                if (audioText.length() == 0) {
                                    audioText = getString(R.string.listening_to,
                                            ColorUtil.getDisplayName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // trackInfoItem tells onPrepareDialog(3) which item to look up.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Group 11 downloads with autoplay and group 12 without. Both skip
                            // items that are not downloadable and live sources. Without a bound
                            // cache service, a DOWNLOAD intent starts the service with the URI and
                            // the autoplay flag.
                            boolean downloadable = audioItem.isDownloadable();
                            boolean autoplay = true;
                            if (downloadable) {
                                boolean isStream = audioItem.source.isLive();
                                if (!isStream) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, autoplay);
                                    } else {
                                        Intent intent = new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.callevio.rja3nabdinefhg.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.callevio.rja3nabdinefhg.extra.AUTOPLAY", autoplay);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            boolean downloadable = audioItem.isDownloadable();
                            boolean autoplay = false;
                            if (downloadable) {
                                boolean isStream = audioItem.source.isLive();
                                if (!isStream) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, autoplay);
                                    } else {
                                        Intent intent = new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.callevio.rja3nabdinefhg.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.callevio.rja3nabdinefhg.extra.AUTOPLAY", autoplay);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs a bound cache service. There is no intent fallback
                        // here.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemIndex);
                    break;
                case 15:
                    playTrackAt(itemIndex);
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the row is the current track of the
                    // playlist the service is playing, and they reset startPosition and
                    // auto-resume first.
                    if (audioService != null && playlist != null) {
                        boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (nowPlaying && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (nowPlaying && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Group 18 restarts the row's progress. For the current playing track it
                        // seeks the service to 0 and also zeroes the cached progress. For any
                        // other row it only zeroes the cached progress, which needs the cache
                        // service. The list is redrawn only when something changed.
                        boolean needRefresh = false;
                        boolean nowPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (nowPlaying && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(itemIndex), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(itemIndex), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Without a bound cache service, deletion is sent as a DELETE intent
                            // with the row's URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.rja3nabdinefhg.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled in the switch counts as consumed, even when a check inside it
            // stopped the action.
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio112480_activity_title);
        // The control strip is inflated into the music_controls stub. With NO_ID as the inflated
        // id, the inflated root keeps its own id, which onToolbarSwatchReady looks up as
        // R.id.music_controls.
        ViewStub tempViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (tempViewStub != null) {
            tempViewStub.setLayoutResource(R.layout.music_controls);
            tempViewStub.setInflatedId(View.NO_ID);
            View inflatedView = tempViewStub.inflate();
            if (inflatedView == null) {
                tempViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ColorUtil.getDefaultColor(this);
        }
        boolean restoringTrackInfo = false;
        // These keys match those written in onSaveInstanceState, and restoringTrackInfo records
        // that a lookup or an info dialog was open before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file with a
        // maximum age of one day, or 0 while track info is being restored. A playlist that is not
        // expandable is built straight from the four resource arrays and shown at once.
        if (!Audio112480_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio112480_track_types,
                    R.array.Audio112480_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = !showingTrackInfo && !restoringTrackInfo ? AlarmManager.INTERVAL_DAY : 0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.key = "Audio112480/playlist_564716_550641_112480";
                Playlist.Builder resourceBuilder = playlistBuilder.withResources(this,
                        R.array.Audio112480_track_files,
                        R.array.Audio112480_track_titles,
                        R.array.Audio112480_track_descriptions,
                        R.array.Audio112480_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already loading or expanding, the result will arrive through the
            // receiver registered in onStart. A fresh start still works out whether the playlist
            // is expandable, and the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio112480_track_types,
                                R.array.Audio112480_track_files);
            }
            if (Audio112480_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdController.attach(this, adLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyTheme take the active color from the toolbar theme, and
        // onToolbarSwatchReady may apply a muted swatch color later.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 2 track info, 3 progress while getting track info
        Dialog dialog;
        switch (id) {
            // Dialog 2 keeps the inflated view in trackInfoView so onPrepareDialog can fill it. OK
            // and cancel both clear showingTrackInfo, so the dialog is not shown again after
            // recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running lookup and clears its markers.
                // removeDialog discards the dialog, so the next request creates it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the action bar with its icon. When sharing is disabled
        // it is removed from the menu.
        if (shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled, so its callback does not post a dialog to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            // The share text is built in priority order. First the service's now-playing text,
            // unless it is the placeholder, plus the URI of a remote current item. Then the
            // description of the playlist's current item. Last, the theme color name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                String colorName = ColorUtil.getDisplayName(this, themeColor);
                shareText = getString(R.string.listening_to, colorName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            consumed = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            consumed = true;
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            consumed = true;
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle menu picks leave consumed false, so the superclass also sees them.
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.goto_current_track) {
            // This always answers with the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and the playback state are saved each time the screen leaves the
        // foreground, and refreshPlaylistView restores the position later.
        savePlaybackState();
        instanceRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is true. Each
        // section with an empty or null value has its heading, divider and text hidden, and a
        // missing title shows the no-title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine!= null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine!= null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine!= null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is posted so it runs after the dialog's
                            // layout, when the description text has its final height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine!= null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a lookup for the item. A live source gets an HTTP metadata task
            // unless its URL is lastBadHtml. An asset gets an AssetTrackInfoTask on its file
            // descriptor. Anything else gets a LocalTrackInfoTask on its URI. Each one ends in
            // showTrackInfo.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                boolean isLive = trackItem.source.isLive();
                if (isLive) {
                    String streamUrl = trackItem.uri;
                    if (isNewBadHtml(streamUrl)) {
                        trackInfoItem = trackItem;
                        TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                            @Override
                            public void onUrlLookupComplete(TrackInfoTask task, Object result) {
                                ShoutcastInfo info = result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty();
                                // An empty result records the URL, so asking again for the same
                                // stream skips the network lookup.
                                if (info == ShoutcastInfo.empty()) {
                                    lastBadHtml = streamUrl;
                                }
                                showTrackInfo(trackItem, info);
                            }
                        };
                        HttpMetadataTask task = new HttpMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(streamUrl);
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = trackItem;
                    TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                        @Override
                        public void onUrlLookupComplete(TrackInfoTask task, Object result) {
                            ShoutcastInfo info = result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty();
                            showTrackInfo(trackItem, info);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            AssetFileDescriptor fd;
                            String audioFile = trackItem.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                            String assetSubDir = playlist != null ? playlist.folder : null;
                            if (assetSubDir != null && !"".equals(assetSubDir)) {
                                audioFile = assetSubDir + "/" + audioFile;
                            }
                            fd = getAssets().openFd(audioFile);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entries for the stored shuffle and repeat modes are checked, with any
        // unlisted repeat mode shown as off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                int toCheckId = playlistMode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem toCheck = shuffleMenu.findItem(toCheckId);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int toCheckId = 0;
                switch (repeatMode) {
                    case OFF:
                        toCheckId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        toCheckId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        toCheckId = R.id.repeat_mode_all;
                        break;
                    default:
                        toCheckId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem toCheck = repeatMenu.findItem(toCheckId);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request codes are ringtone types 1 to 3, because startRingtoneWithPermission uses
        // the type as the code. Only the first grant result is checked, and the row comes from
        // pendingIndex.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, whether it was granted or denied.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, ads resume and the manager's status is read. An
        // EXPANDED status triggers a new expansion, and a SAVED one loads the file with a one-day
        // maximum age.
        if (playlistExpandable) {
            AdController.resume();
            PlaylistStatus status = Audio112480_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        return;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here must match the ones onCreate reads. The dialog's scroll offset is captured
        // only while the info dialog is showing, and otherwise the previous value of
        // trackInfoScrollY is not written.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound in the same guard, so an in-flight player bind also skips the
        // cache bind. Extra PLAYER_TYPE 0 is sent with the start action.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.callevio.rja3nabdinefhg.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.callevio.rja3nabdinefhg.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when none is held, and onStop unregisters it and clears
        // the field, so every start has one registration.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.callevio.rja3nabdinefhg.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.callevio.rja3nabdinefhg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.callevio.rja3nabdinefhg.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.callevio.rja3nabdinefhg.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.callevio.rja3nabdinefhg.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.callevio.rja3nabdinefhg.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Runs before the service connects on a fresh start, which leaves the seek bar disabled
        // until onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio112480_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before unbinding, so its loop stops reading the cache
        // service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and the spinner is
        // stopped because the receivers that would stop it are now unregistered.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // -1 means no vibrant swatch, and the control strip keeps its background. The muted color
        // goes to applyTheme, where -1 falls back to the toolbar theme's color.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(mutedColor);
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
        return;
    }

}
