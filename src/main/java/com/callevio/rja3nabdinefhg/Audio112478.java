/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks download and per-track cache state. onCreate either
 * builds the playlist straight from string-array resources or, when those resources describe an
 * expandable list, asks Audio112478_PlaylistManager to load or expand it and then waits for that
 * service's broadcasts in PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop unbinds and unregisters them. Buttons and list clicks send intents to the
 * audio service, whose broadcasts update the seek bar, title and buttons. Shuffle and repeat modes
 * persist in a private preferences file.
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
 * Acts as the click listener for every transport button and as both item listeners of
 * AudioListAdapter, so row taps arrive in onItemClick and long presses in onCreateItemContextMenu
 * with the row's playlist position.
 */
public class Audio112478 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextListener {

    //********************************
    // Constants
    //********************************

    private final static String PREF_REPEAT_MODE               = "REPEAT_MODE";
    /**
     * Both preference keys store an enum constant's name() in the preferencesFilename file;
     * setRepeatMode and setPlaylistMode write them and getSavedRepeatMode and getSavedPlaylistMode
     * parse them back with valueOf, so the stored text must match a constant name exactly.
     */
    private final static String PREF_PLAYLIST_MODE             = "PLAYLIST_MODE";
    /**
     * Used as the builder key both when onCreate builds the list from resources and when
     * expandPlaylist prepares the list for the manager service, so the two paths produce playlists
     * that carry the same key.
     */
    private final static String PLAYLIST_ID                    = "Audio112478/playlist_564716_550641_112478";
    /**
     * The same file name is sent with the LOAD, EXPAND and SAVE requests, so the manager service
     * reads back exactly what it last wrote.
     */
    private final static String PLAYLIST_FILENAME              = "Audio112478_playlist.json";
    /**
     * Named preferences file for the shuffle and repeat modes; it is separate from the
     * activity-private getPreferences store that savePlaybackPosition and setupRecyclerAdapter use
     * for the list position.
     */
    private static final String preferencesFilename            = "com.callevio.rja3nabdinefhg.AudioActivity";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so the track-info dialog,
     * its scroll offset, the status text and the refresh-spinner flags survive a configuration
     * change.
     */
    private static final String TRACK_INFO_TITLE_KEY           = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY           = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY          = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY            = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY       = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY     = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY         = "TrackInfoScrollY";
    private static final String TRACK_INFO_GETTING_INFO_KEY    = "GettingTrackInfo";
    private static final String TRACK_INFO_SHOWING_KEY         = "ShowingTrackInfo";
    private static final String STATUS_TEXT_KEY                = "StatusText";
    private static final String TRACK_INFO_LAST_KEY            = "LastBad7Html";
    /**
     * Restores a spinner start that was requested before the options menu existed, so
     * onCreateOptionsMenu can still start it after recreation.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY  = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY        = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE         = "PlaylistIsExpandable";
    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult matches it and then resumes the pending ringtone request held in
     * pendingRequestCode and pendingItemIndex.
     */
    private final static int REQUEST_WRITE_SETTINGS             = 50;

    /**
     * Keys in the activity's own preferences written by savePlaybackPosition; PLAYLIST_INDEX is
     * the first fully visible row, which setupRecyclerAdapter scrolls back to.
     */
    private final static String PLAYLIST_INDEX                 = "listIndex";
    private final static String PLAYLIST_TRACK                 = "currentTrack";
    private final static String PLAYLIST_STATE                 = "playerState";

    /**
     * Context menu group ids; onCreateItemContextMenu puts the playlist position in the item id,
     * so onContextItemSelected switches on the group and takes the track index from getItemId.
     */
    private final static int CONTEXT_GROUP_SET_RINGTONE        = 1;
    private final static int CONTEXT_GROUP_SET_NOTIFICATION    = 2;
    private final static int CONTEXT_GROUP_SET_ALARM           = 3;
    private final static int CONTEXT_GROUP_SHARE               = 4;
    private final static int CONTEXT_GROUP_TRACK_INFO          = 6;
    private final static int CONTEXT_GROUP_DOWNLOAD            = 11;
    private final static int CONTEXT_GROUP_DOWNLOAD_PLAY       = 12;
    private final static int CONTEXT_GROUP_CANCEL_DOWNLOAD     = 13;
    private final static int CONTEXT_GROUP_PLAY_TRACK          = 14;
    private final static int CONTEXT_GROUP_STREAM_TRACK        = 15;
    private final static int CONTEXT_GROUP_PAUSE_TRACK         = 16;
    private final static int CONTEXT_GROUP_STOP_TRACK          = 17;
    private final static int CONTEXT_GROUP_RESET_POSITION      = 18;
    private final static int CONTEXT_GROUP_DELETE_FILE         = 19;

    /**
     * These values serve both as the pendingRequestCode and as the runtime-permission request
     * code, so onRequestPermissionsResult can map each back to a RingtoneManager type (1 to
     * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM).
     */
    private final static int REQUEST_SET_RINGTONE              = 1;
    private final static int REQUEST_SET_NOTIFICATION          = 2;
    private final static int REQUEST_SET_ALARM                 = 3;

    /**
     * Ids for the managed dialogs: opening the progress dialog makes onPrepareDialog start the
     * metadata lookup, and the lookup's completion replaces it with the track-info dialog.
     */
    private final static int DIALOG_TRACK_INFO                 = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS        = 3;

    //********************************
    // Private static fields
    //********************************

    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    //********************************
    // Private fields
    //********************************

    private Playlist playlist;
    private CacheLoader cacheTask;
    /**
     * Background pass that reconciles cache entries with files and player state; started each time
     * the cache service connects and cancelled in onStop.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Primary toolbar color reported by onToolbarSwatchReady and used as the background of the
     * inflated music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved in the bundle and compared with the no_track
     * string so a stopped player does not clear the placeholder.
     */
    private String statusText;
    /**
     * View inflated for DIALOG_TRACK_INFO; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset, so it stays valid only while that dialog exists.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved on rotation and reapplied when the dialog is
     * prepared; showTrackInfoDialog resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts written by fillTrackInfo and shown by onPrepareDialog; an empty or null
     * value hides the matching heading, line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a lookup is pending, and it is saved as
     * a Parcelable so a recreated activity still knows which item the progress dialog belongs to.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfoDialog clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup gave empty info; isNewErrorHtml skips a new HTTP
     * lookup for that same URI. Declared volatile so a write made by one thread is visible to
     * others.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfoDialog posts the dialog until the user presses OK or
     * cancels it; onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Re-fetched on every updateSeekBar and set to null in onStop, so the progress runnable and
     * receivers stop touching the bar once the activity is stopped.
     */
    private SeekBar seekBar;
    /**
     * Cached because updatePlayPauseButtons swaps the visibility of these two buttons on every
     * state change.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Tracks whether cacheConnection is bound, so onStop unbinds it only once.
     */
    private boolean cacheServiceBound;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
     * and the flag is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; showRefreshAction falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was requested before the menu existed; onCreateOptionsMenu consumes it,
     * and hideRefreshAction and showRefreshAction clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resources describe a list that the manager service must load or expand;
     * it gates the save in onStop and the refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the audio service are
     * available, in setupRecyclerAdapter or playerConnection; onCreate sets it to false.
     */
    private boolean pendingExpand;
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A pending ringtone request (type code and playlist position), kept while the user visits the
     * write-settings screen or answers the permission prompt; -1 in either field means no request
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Filled from the binder in playerConnection and set to null in onDestroy; binding is
     * asynchronous, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * One Toast is reused so that rapid shuffle or repeat toggles replace the visible message
     * instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and for enabled indicators; unselectedColor tints inactive
     * indicators. applyToolbarColors recomputes both from the toolbar theme or the swatch.
     */
    private int selectedColor = 0xDFFFFFFF;
    private int unselectedColor = 0xDFFFFFFF;
    /**
     * serviceBindRequested keeps onStart from binding again while a bind is already in flight;
     * serviceBound becomes true only once playerConnection connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches that decide which context menu items appear and whether their handlers run.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is forced into the action bar; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareInActionBar = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created during construction, so it posts to the thread that built the activity; the dialog
     * calls go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    /**
     * -1 means unset; onCreate replaces it with ColorUtil's default, and its display name fills
     * the share text when nothing better is known.
     */
    int accentColor = -1;

    //********************************
    // Overridden methods
    //********************************

    @Override
    protected String getActivityTitleForAnalytics() {
        // Activity title as reported to analytics, taken from the same string resource as the
        // toolbar title.
        return getString(R.string.Audio112478_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the recycler view, because onCreate uses it without a
        // null check.
        setContentView(R.layout.audio_main);
    }

    //********************************
    // Public methods
    //********************************

    @Override
    public void onClick(View view) {
        // Dispatches by view id; transport actions are sent as intents addressed to the bound
        // service's own class, so nothing happens while audioService is still null.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands the activity's list to the service before playing, so the service
                    // plays what is shown; with no playlist the track index falls back to 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.callevio.rja3nabdinefhg.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.callevio.rja3nabdinefhg.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop are plain action intents; the service decides what they mean for
                // its current track.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list the service moves to the previous track;
                // otherwise only the activity's current index moves and the list is redrawn, which
                // changes the highlight without starting playback.
                if (isPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as prev: with the service on this list it advances playback,
                // otherwise Playlist.advance with MANUAL moves the shown current index only.
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the persisted mode rather than the playlist field, so the button
                // follows what was last saved; for example a saved SEQUENTIAL turns into SHUFFLE
                // with the shuffle-on toast.
                if (getSavedPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    String shuffleOn = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, shuffleOn);
                } else {
                    final String seqOn = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,seqOn);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
                // the saved mode; a saved ONE_TRACK therefore becomes ALL_TRACKS.
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions (RecyclerView reports -1 for no position) are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the menu only for a valid playlist index; each item's id is the position, which
        // onContextItemSelected reads back as the track index.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices that report a phone type, matching
                // the check in startSetRingtoneService.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_GROUP_SET_NOTIFICATION, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_GROUP_SET_ALARM, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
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
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if the permission is now granted the pending request
     * continues with the storage permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle the results of sending an Intent via startActivityForResult
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Reset because permission was not granted
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // getItemId carries the playlist position; an item id of -1 is handed to the superclass
        // untouched.
        boolean result = false;
        final int index = item.getItemId();

        if (index != -1) {
            result = true;
            switch (item.getGroupId()) {
                // Play and stream items both go through playTrackAt, which also decides the index
                // from the adapter.
                case CONTEXT_GROUP_PLAY_TRACK:
                    playTrackAt(index);
                    break;
                case CONTEXT_GROUP_STREAM_TRACK:
                    playTrackAt(index);
                    break;
                case CONTEXT_GROUP_PAUSE_TRACK: {
                        // Pauses only when the service is on this same list and the chosen row is
                        // its current track; the start position is set to 0 and auto-resume turned
                        // off before the pause intent is sent.
                        if (audioService != null) {
                            if (playlist != null) {
                                if (playlist.isSameAs(audioService.getPlaylist())) {
                                    if (playlist.isCurrentIndex(index)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoResume(false);
                                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                null, this, audioService.getClass());
                                        startService(pauseIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Stop follows the same guards as pause: same list and current row only.
                case CONTEXT_GROUP_STOP_TRACK: {
                        if (audioService != null) {
                            if (playlist != null) {
                                if (playlist.isSameAs(audioService.getPlaylist())) {
                                    if (playlist.isCurrentIndex(index)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoResume(false);
                                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                                null, this, audioService.getClass());
                                        startService(stopIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // If the row is the service's current track, playback seeks to 0 and the cached
                // progress is cleared; for any other row only the cached progress is cleared. Both
                // branches sit inside the audioService check, and the list redraws only if
                // something was reset.
                case CONTEXT_GROUP_RESET_POSITION: {
                        boolean positionReset = false;
                        if (audioService != null) {
                            if (playlist != null) {
                                if (playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        String uri = playlist.uriAt(index);
                                        audioCacheService.setProgress(uri, 0);
                                    }
                                    positionReset = true;
                                } else if (audioCacheService != null) {
                                    String uri = playlist.uriAt(index);
                                    audioCacheService.setProgress(uri, 0);
                                    positionReset = true;
                                }
                                if (positionReset) {
                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Ringtone, notification and alarm share one chain: write-settings permission
                // first (skipped where canWriteSettings is true), then storage permission, then
                // startSetRingtoneService.
                case CONTEXT_GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_SET_ALARM, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM, index);
                        }
                    }
                    break;
                // Stores the item, then shows the progress dialog; onPrepareDialog for that dialog
                // starts the lookup for gettingTrackInfoItem.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Cache a reference for the dialog
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // The text comes from describeTrack; if it is empty the generic listening-to text
                // with the accent color's display name is used instead.
                case CONTEXT_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ColorUtil.getDisplayName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only downloadable, non-live items are fetched. With the cache service bound the
                // download is requested directly; otherwise a DOWNLOAD intent starts the service
                // so the request is handled once it runs.
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // The service isn't ready but request the download anyway, so it will start
                                // when ready.
                                Intent intent = new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.rja3nabdinefhg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callevio.rja3nabdinefhg.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as the download item but with the opposite AUTOPLAY extra and the opposite
                // last argument in the direct call.
                case CONTEXT_GROUP_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                // The service isn't ready but request the download anyway, so it will start
                                // when ready.
                                Intent intent = new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.rja3nabdinefhg.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callevio.rja3nabdinefhg.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing is sent.
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file directly when bound, or sends a DELETE intent to start
                // the cache service otherwise.
                case CONTEXT_GROUP_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.rja3nabdinefhg.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups this activity does not define are left to the superclass.
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first so setContentView has supplied the layout before any
        // findViewById below.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio112478_activity_title);

        // Inflates the music controls into the stub; NO_ID leaves the inflated root with the id
        // from its own layout instead of renaming it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The fields are filled only if still null, so buttons already cached by
        // updatePlayPauseButtons are reused.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Fixed size lets the RecyclerView skip relayout of itself when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed only while unset, so a value already present is kept.
        if (accentColor == -1) {
            accentColor = ColorUtil.getDefaultColor(this);
        }

        // haveSavedTrackInfo is true when a lookup was pending or the dialog was open; it later
        // decides the playlist's maximum age.
        boolean haveSavedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            lastBadHtml = savedInstanceState.getString(TRACK_INFO_LAST_KEY);
            gettingTrackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_GETTING_INFO_KEY);
            haveSavedTrackInfo = (gettingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the restored status text back on the title view, which also refreshes
            // statusText itself.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared on every creation; the shown code never leaves it set from a previous instance.
        pendingExpand = false;
        // If the manager service is not already loading, decide now whether the list must be
        // expanded; while it is loading, its broadcasts will deliver the list instead.
        if (!Audio112478_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio112478_track_types, R.array.Audio112478_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist in the PlaylistManager service, then expand the playlist
                long maxAge = (!showingTrackInfo && !haveSavedTrackInfo) ? AlarmManager.INTERVAL_DAY : 0L;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built synchronously from the resource arrays
                // with the saved modes, and the adapter is attached at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = PLAYLIST_ID;
                builder = builder.withResources(this,
                        R.array.Audio112478_track_files,
                        R.array.Audio112478_track_titles,
                        R.array.Audio112478_track_descriptions,
                        R.array.Audio112478_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.playlistMode = getSavedPlaylistMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupRecyclerAdapter();
            }
        } else {
            // While the manager is still loading, only a fresh start recomputes the flags; a
            // recreation keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio112478_track_types, R.array.Audio112478_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner if an expansion is already running; if the menu is not built yet
            // this only sets startProgressWhenReady.
            if (Audio112478_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 tells applyToolbarColors to derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the progress dialog is recreated after removeDialog, and the info
        // dialog keeps its view in trackInfoView for onPrepareDialog.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so the next showDialog builds
                // a fresh one; with no task running the cancel leaves the dialog registered.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task that's retrieving data
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                    // The inflated view is kept in a field because onPrepareDialog fills it and
                    // onSaveInstanceState reads its scroll position.
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog either way clears showingTrackInfo, so the dialog
                            // is not restored after a rotation.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then keeps or removes the share and refresh items according to the
        // flags.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its own icon; when sharing is off the
        // item is removed from the menu.
        if (shareInActionBar) {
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

        // The refresh item exists only for expandable lists; a spinner request made before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Start the progress indicator if it was requested before the menu existed
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false to the superclass's three-argument overload together with the inflater and
        // menu.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup so its listener does not post a dialog for a destroyed
        // activity; the pending item and service reference are dropped as well.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share: {
                    // With a track in the service, the share text is the listening-to string with
                    // the now-playing text (unless that text is the no_track placeholder),
                    // followed by the URI for remote items.
                    String text = "";
                    String description = null;
                    if (audioService != null && audioService.hasTrack()) {
                        description = audioService.getNowPlayingText();
                        if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, description);
                        // Get more details if available
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (text.length() > 0) text += " ";
                            text += audioItem.uri;
                        }
                    } else {
                        // Without a service track, the activity's current item is described
                        // instead, provided an index is selected.
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                AudioItem audioItem = playlist.getCurrentItem();
                                text = describeTrack(audioItem);
                            }
                        }
                    }
                    // Fallback when nothing describable was found: the listening-to text with the
                    // accent color's display name.
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                                ColorUtil.getDisplayName(this, accentColor));
                    }
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(i);
                }
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // Stores the list position first, then asks the manager service to rebuild the list.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                result = true;
                break;
            // Shuffle menu items leave result false, so the superclass also receives the
            // selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            // Repeat items act, and report handled, only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // This item only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        super.onPause();
        savePlaybackPosition();
        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called by the framework before each showDialog, so every time a dialog is displayed it
        // is refilled from the current fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is true and the view was inflated; otherwise
                // the dialog keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the no-title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Format the artist information, if artist information is found
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Format the album information, if album information is found
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Format the year information, if year information is found
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Format the shoutcast information, if shoutcast information is found
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Format the description information, if description information is found
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out its
                            // content; before layout there is no content height to scroll within.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Picks a lookup by source: live streams use an HTTP metadata task, assets use an
                // AssetFileDescriptor task and anything else a task on the URI string.
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // Internet radio, see if the address needs to be checked
                        if (isNewErrorHtml(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;
                            TrackInfoTaskListener httpCompletionListener =
                                    new TrackInfoTaskListener() {
                                        @Override
                                        public void onUrlLookupComplete(TrackInfoTask task, Object result) {
                                            // A result that is not ShoutcastInfo becomes the empty
                                            // info; receiving the empty instance marks this URI so
                                            // the next request for it is not sent again.
                                            ShoutcastInfo info = result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty();
                                            if (info == ShoutcastInfo.empty()) {
                                                // Remember the address so it isn't queried again
                                                lastBadHtml = audioItem.uri;
                                            }
                                            showTrackInfoDialog(audioItem, info);
                                        }
                                    };
                            HttpMetadataTask httpTask = new HttpMetadataTask(httpCompletionListener);
                            trackInfoTask = httpTask;
                            httpTask.execute(audioItem.uri);
                        } else {
                            // Use the empty object
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // A file, local or Internet, get the metadata.
                        gettingTrackInfoItem = audioItem;
                        TrackInfoTaskListener localCompletionListener =
                                new TrackInfoTaskListener() {
                                    @Override
                                    public void onUrlLookupComplete(TrackInfoTask task, Object result) {
                                        ShoutcastInfo info = result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty();
                                        showTrackInfoDialog(audioItem, info);
                                    }
                                };
                        // The asset path joins the playlist folder and the item URI; for example
                        // folder "music" and URI "a.mp3" give "music/a.mp3", while a null or empty
                        // folder leaves "a.mp3".
                        if (audioItem.isAsset()) {
                            // It's an asset in the APK
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(localCompletionListener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist.folder;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException ie) {
                                ie.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // It's a file outside the APK
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(localCompletionListener);
                            trackInfoTask = localTask;
                            localTask.execute(audioItem.uri);
                        }
                    }
                } else {
                        // With no item to look up, the progress dialog is removed through the
                        // handler, after the current showDialog call has returned.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle menu
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubMenu = shuffle.getSubMenu();
            if (shuffleSubMenu != null) {
                int id = getSavedPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        // Update the repeat menu
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubMenu = repeat.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Defaults to the off entry; the switch picks the entry for each of the three
                // repeat modes.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user granted permission to write the ringtone.
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                } // else the permission was not granted, so do nothing
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user granted permission to write the notification sound.
                    startSetRingtoneService(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                } // else the permission was not granted, so do nothing
                break;
            }
            case REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The user granted permission to write the alarm sound.
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                } // else the permission was not granted, so do nothing
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset the request
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdController.resume();

            PlaylistStatus status = Audio112478_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // The playlist was previously expanded, so expand the list again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The playlist was previously loaded, so load it again if it is older than a day
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause sets the flag back to
        // false.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when present, and the dialog's scroll offset is captured
        // only while the info dialog is shown.
        AudioItem audioItem = gettingTrackInfoItem;
        if (audioItem != null) outState.putParcelable(TRACK_INFO_GETTING_INFO_KEY, audioItem);
        outState.putString(TRACK_INFO_LAST_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        // The player type is re-read on every start, so a preference change is picked up when
        // returning to the screen.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested keeps a second onStart from binding again before playerConnection
        // has connected; the audio and cache services are bound together.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.callevio.rja3nabdinefhg.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.callevio.rja3nabdinefhg.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if the field is null, and onStop
        // unregisters it and sets the field back to null, so registrations are paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callevio.rja3nabdinefhg.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callevio.rja3nabdinefhg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callevio.rja3nabdinefhg.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callevio.rja3nabdinefhg.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callevio.rja3nabdinefhg.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callevio.rja3nabdinefhg.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service may have connected; in that case the seek bar is simply disabled
        // until playerConnection calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes an expandable list back through the manager unless a save is already in progress.
        if (playlistExpandable && !Audio112478_PlaylistManager.isSaving(this)) savePlaylist();

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinds only what actually connected; resetting serviceBindRequested lets the next
        // onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next updateSeekBar and setTrackTitle look the views up again;
        // updateSeekBar also refreshes the title whenever trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //********************************
    // Private methods
    //********************************

    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) text += ", " + artist;
                        if (haveYear) text += ", " + year;
                    } else if (haveArtist) {
                        text += artist;
                        if (haveYear) text += ", " + year;
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                // Use the address instead
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Reads the stored name from the preferences file with OFF as the default, so a first run
     * gives OFF and a stored "ALL_TRACKS" gives ALL_TRACKS.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferencesFile = getSharedPreferences(preferencesFilename, MODE_PRIVATE);
        if (preferencesFile != null) {
            mode = Playlist.RepeatMode.valueOf(preferencesFile.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as the repeat mode, defaulting to SEQUENTIAL when nothing has been stored.
     */
    private Playlist.PlaylistMode getSavedPlaylistMode() {
        Playlist.PlaylistMode mode = null;

        SharedPreferences preferencesFile = getSharedPreferences(preferencesFilename, MODE_PRIVATE);
        if (preferencesFile != null) {
            mode = Playlist.PlaylistMode.valueOf(preferencesFile.getString(PREF_PLAYLIST_MODE,
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Looks the view up lazily and writes the time only if the view exists in the current layout.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Applies the mode to the service and the activity playlist, updates the indicator, stores it
     * with a synchronous commit, then shows the message if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the mode so it can be restored
        SharedPreferences preferencesFile = getSharedPreferences(preferencesFilename, MODE_PRIVATE);
        if (preferencesFile != null) {
            SharedPreferences.Editor editor = preferencesFile.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The pause button is shown only when playback is reported and the service holds this list;
     * for example a playing service on another list still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // If nothing is playing, ignore the playing flag
        boolean showPause = false;
        if (isPlaying) showPause = isPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current icon, while SEQUENTIAL also resets the icon to the shuffle
     * drawable before tinting it inactive.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Selects the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; ONE_TRACK and
     * ALL_TRACKS are tinted selected, OFF unselected.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * cache service reports for it.
     */
    private boolean isCachedFile(String uri) {
        boolean result =
            audioCacheService != null &&
            uri != null && uri.length() > 0 &&
            new File(audioCacheService.getPath(uri)).exists();
        return result;
    }

    /**
     * False for a null URL; otherwise true whenever it differs from lastBadHtml, so with nothing
     * recorded every non-null URL counts as new.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True when the service is bound and holds this same list; it does not check the playback
     * state, so a paused or stopped service on this list also counts.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a user grant, checked here; earlier releases
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else  {
            // Older versions don't need this permission
            return true;
        }
    }

    /**
     * A missing telephony service is treated as a phone being present; otherwise PHONE_TYPE_NONE
     * means no telephony.
     */
    private boolean hasTelephony() {
        boolean hasPhone = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            // Without a telephony service, assume a phone is available
            hasPhone = true;
        } else {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * A -1 color takes the toolbar theme's active color when a toolbar theme attribute exists, and
     * otherwise keeps the current selectedColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // Use the color of the toolbar theme, if there is one
            int resid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                this.selectedColor = ThemeUtils.toActiveColor(ThemeUtils.getThemeColor(this, resid));
            }
        } else {
            this.selectedColor = color;
        }

        // The inactive color starts equal to the active one and is replaced by the theme's
        // inactive variant only when a toolbar theme exists.
        this.unselectedColor = selectedColor;
        int resid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            this.unselectedColor = ThemeUtils.toInactiveColor(ThemeUtils.getThemeColor(this, resid),
                    this.selectedColor);
        }

        // Play, pause, previous, next and the time labels take the active color, while the shuffle
        // and repeat indicators start with the inactive one.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(selectedColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(selectedColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(selectedColor);
        }
    }

    /**
     * Registers a playlist holding only the key, modes and owner as the manager's current list,
     * then sends the resource ids so the service fills it, saves the result to PLAYLIST_FILENAME
     * and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio112478_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        // Set the common parameter
        builder.key = PLAYLIST_ID;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.playlistMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio112478_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the playlist feed-specific parameters
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio112478_track_files);
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio112478_track_titles);
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio112478_track_descriptions);
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio112478_track_types);

        // Save the results for next time
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Request expansion of the playlist in a service
        startService(intent);

        // Initialize the refresh action
        showRefreshAction();
    }

    private void hideRefreshAction() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Sends a LOAD request with the file name and the maximum age in milliseconds; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.action.LOAD", null,
                this, Audio112478_PlaylistManager.class);
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Moves the activity's current index, then plays only when the adapter has an item at that
     * index and the service is bound; it binds if not yet bound, otherwise refreshes the seek bar.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.callevio.rja3nabdinefhg.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes the next updateSeekBar pull the new now-playing
            // text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the request first because every later step (rationale dialog, permission callback)
     * reads pendingRequestCode and pendingItemIndex rather than these arguments.
     */
    private void requestStoragePermissionThenSet(int requestCode, int selectedIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = selectedIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog explains it first; OK asks for the
            // permission and cancel or the negative button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        msg,
                        new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio112478.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset the request
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // The callback method gets the result of the request.
            }
        } else {
            // The permission has already been granted. Just set the ringtone now.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    startSetRingtoneService(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset the request
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Stores the pending request, then explains the need; OK opens this package's write-settings
     * screen and onActivityResult continues the chain on return.
     */
    private void requestWriteSettings(int requestCode, int selectedIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = selectedIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                msg,
                new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send Intent with ActivityResult that checks if the
                                // user has given permission.
                                Intent permIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:com.callevio.rja3nabdinefhg"));
                                startActivityForResult(permIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset the request
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    //
    // Hands a newly loaded playlist to the audio service. When the service is on the same
    // list, the track that it is on is kept as the current track of the new list.
    //

    private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist; the service's old list
        // decides whether the current track can be carried over.
        if (audioService != null  && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Clears the Playlist class's shared history before the index is mapped onto the
                // new list.
                Playlist.clearHistory();

                // When isEqualTo reports that the service already holds this activity's current
                // list, the index mapping is skipped. The playback state is still copied below.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to keep the current track
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // When the old index is unset or no longer points at the service's current
                    // item, the item is looked up in the new list, first as an item and then by
                    // its URI; -1 leaves the new list's index unchanged.
                    if (oldIndex == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(oldIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            oldIndex = newPlaylist.indexOf(audioItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }

                // Copy the playback state of the service into the list
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Set the new list in the service
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The first fully visible row is stored, or 0 when none is fully visible; the state and
     * current index are added only when a playlist exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startIndex == -1) {
                startIndex = 0;
            }

            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_INDEX, startIndex);
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(PLAYLIST_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The static current playlist is set before the SAVE request, so the manager saves this list
     * and does not reload another.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.action.SAVE", null, this,
                Audio112478_PlaylistManager.class);

        // Set the filename parameter
        intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Record the playlist as the static playlist so there won't be a reload
        Audio112478_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String msg,
                                          DialogInterface.OnClickListener clickListener,
                                          DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With the menu built the spinner starts now; otherwise the request is stored for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Empty or null messages are ignored; the shared Toast has its text replaced and is shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Needs mounted external storage, a valid non-live item and, for the ringtone type, telephony;
     * each failure shows its own message instead of starting SetRingtoneService.
     */
    private void startSetRingtoneService(int selectedIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(selectedIndex)) {
                    audioItem = playlist.getItem(selectedIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The playlist folder travels with the item, alongside the ringtone
                            // type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.callevio.rja3nabdinefhg.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.callevio.rja3nabdinefhg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text even when the view is absent, so a later lookup or a saved bundle still has
     * it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter the first time and only swaps the playlist afterwards, then scrolls to
     * the saved row.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter.OnItemClickListener clickListener = this;
                AudioListAdapter.OnItemContextListener contextListener = this;
                recyclerView.setAdapter(new AudioListAdapter(
                        this, clickListener, contextListener, playlist,
                        R.layout.audio_list_row_audio112478));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt(PLAYLIST_INDEX, 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // A pending expansion plays the first track when the service is stopped, or paused on
            // a different list, and is then cleared.
            if (pendingExpand && playlist != null && audioService != null) {
                boolean havePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !havePlaylist)) {
                    // Play the first audio track
                    playTrackAt(0);
                }

                pendingExpand = false;
            }
        }
    }

    /**
     * The activity list is reshuffled every time SHUFFLE is chosen; the service's list gets the
     * same mode.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String msg) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // Only shuffle if the list doesn't already match the activity's playlist
            if (mode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // Updates the indicator, then stores the mode with a synchronous commit so the next
        // getSavedPlaylistMode reads it.
        updateShuffleIndicator(mode);

        // Save the mode so it can be restored
        SharedPreferences preferencesFile = getSharedPreferences(preferencesFilename, MODE_PRIVATE);
        if (preferencesFile != null) {
            SharedPreferences.Editor editor = preferencesFile.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Clears the pending lookup at once, then through the handler swaps the progress dialog for
     * the filled info dialog with its scroll reset to the top.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * For stream info the title gains the song title after a blank line, and the status section
     * lists online state, listeners, peak, maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String sep = System.getProperty("line.separator");
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String description = shoutcastInfo.getSongTitle();
            if (description.length() > 0) {
                trackInfoTitle = audioItem.title + sep + sep + description;
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast =
                (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
                getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + sep +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + sep +
                getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + sep +
                getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are set empty here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The bar is enabled only when the service holds this list; the maximum is the track duration
     * and a position or duration of -1 is shown as "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Schedules progressUpdater a second later; it keeps rescheduling itself only
                    // while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is on this list; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) audioService.seekTo(progress);
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    //********************************
    // Classes
    //********************************

    final class CacheStateTask extends AsyncTask {

        /**
         * Set by cacheConnection right after construction and before execute.
         */
        Audio112478 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepDownloads = CachePolicy.isKeepCacheEnabled();
                boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playlistIsPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another list, an empty item is used as the current
                    // track, so no row is treated as playing.
                    AudioItem current = playlistIsPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // The loop checks isCancelled each pass, so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackPlaying = item.isSameTrack(current);
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Clear the downloaded flag unless downloads are kept and the
                                    // file still exists
                                    if (!(keepDownloads && this.activity.isCachedFile(uri))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // Handle track state
                                CacheItem.CacheItemState state = cacheItem.state;
                                if (resumeQueued && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        // Queue the track again
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                        && (!playlistIsPlaying || !trackPlaying)) {
                                    // Reset the state because it will be restored in the next step if necessary
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set the state of the current track
                            if (playlistIsPlaying && trackPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.contains(uri)
                                    && this.activity.audioCacheService.getItem(uri).downloaded
                                    && !(keepDownloads && this.activity.isCachedFile(uri))) {
                                this.activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object rc) {
            // The list is redrawn only for a finished, uncancelled run that changed something.
            Boolean changed = (Boolean) rc;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callevio.rja3nabdinefhg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this activity's list, so another list's
     * playback does not move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean handleBroadcast = isPlaylistPlaying();
            if (handleBroadcast) {
                if ("com.callevio.rja3nabdinefhg.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.callevio.rja3nabdinefhg.extra.STATE");
                    // The STATE extra must be a PlaybackState constant name for valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing: shows the now-playing text and the pause button, stops the
                        // blink and resets the bar and time to zero.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Stopped: resets bar and time and shows play; the title is cleared unless
                        // it already shows the no-track placeholder.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing: updateSeekBar sets the maximum and starts the one-second
                        // updates, and the blink stops with the time visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: the current time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) progressBlinker.start();
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so the row highlighting follows
                    // the service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.callevio.rja3nabdinefhg.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and time only while a seek bar is attached.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.callevio.rja3nabdinefhg.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.callevio.rja3nabdinefhg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newStatusText = intent.getStringExtra("com.callevio.rja3nabdinefhg.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string; while the service is
                    // stopped and the title shows real text, the new text is replaced by an empty
                    // one.
                    if (newStatusText != null && newStatusText.length() != 0) {
                        // Don't show the text of a stopped player
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            newStatusText = "";
                        }
                    } else {
                        newStatusText = getString(R.string.no_track);
                    }
                    setTrackTitle(newStatusText);
                } else if ("com.callevio.rja3nabdinefhg.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.callevio.rja3nabdinefhg.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Applies the manager service's results: a loaded or expanded list replaces the activity list,
     * a missing list triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the list shown before the swap: the service's list is replaced
                // when it has none or holds the same list.
                boolean replaceServiceList = false;
                if (audioService != null) {
                    replaceServiceList =
                            audioService.getPlaylist() == null ||
                                            audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();

                Playlist newPlaylist = Audio112478_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved modes override whatever the loaded list carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncPlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Save the playlist to ensure consistent data
                    savePlaylist();

                    if (replaceServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this list, the time starts blinking again.
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist doesn't exist on the device, so create it
                expandPlaylist();
            } else if ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, without the extra save (expansion already saves)
                // and with the spinner stopped afterwards.
                boolean replaceServiceList = false;
                if (audioService != null) {
                    replaceServiceList =
                            audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();

                Playlist newPlaylist = Audio112478_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncPlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getSavedPlaylistMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (replaceServiceList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: the spinner stops. The status must be a
                // PlaylistStatus constant name.
                String status = intent.getStringExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(status);
                    switch (errorCode) {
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

    //********************************
    // Connections
    //********************************

    //
    // Blinks the current time while playback is paused
    //

    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        // Each call flips the current time between visible and invisible; nothing happens while
        // the view has not been looked up.
        @Override
        public void run() {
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
     * Starts false; it is read only when the blink runnable runs, after construction has finished.
     */
    private boolean blinkVisible = false;

    //
    // Updates the seek bar once a second while playing
    //

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        // A -1 position is passed to the bar as is; ProgressBar clamps progress
                        // into its range, and the label shows "0:00".
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    //
    // Connection to the audio service
    //

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder, and the service is reached through its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marking the binding done lets playTrackAt and onStop know the connection exists; the
            // seek bar and blink state then follow the service's state.
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Update the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with items is taken over only when it is the same list as the
                // activity's, so its current index and state show here; an empty or missing
                // service list is replaced by the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Only take over the service's list if it is the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist, so give it the one shown in the UI
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Complete the playlist expansion by playing the first audio track
                if (pendingExpand) {
                    playTrackAt(0);
                    pendingExpand = false;
                }
            }

            // Make sure the indicators match the saved modes
            updateShuffleIndicator(getSavedPlaylistMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    //
    // Connection to the audio cache service
    //

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at this screen's cache file before the state pass runs, so
            // the pass reads this playlist's entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio112478_cache.dat");
            // A new pass starts on every connection and holds this activity in its activity field.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio112478.this;
            cacheStateTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the binding flag so onStop does not unbind a connection that has already
            // dropped.
            cacheServiceBound = false;
            cacheTask = null;
        }
    };
}
