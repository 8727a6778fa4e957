/*
 * Shows a list of audio tracks with transport, shuffle and repeat controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloads and per-track
 * cache state. An expandable playlist is loaded, expanded or saved by Audio112479_PlaylistManager,
 * which receives and returns the Playlist object through its static slot and reports results as
 * broadcasts; other playlists are built directly from resource arrays. Player broadcasts update
 * the seek bar, time labels, buttons and title only while the service plays this playlist.
 * Long-pressing a row offers sound settings, sharing and track info, and the sound actions step
 * through settings and storage permissions.
 */
package com.callevio.rja3nabdinefhg;

import android.Manifest;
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.callevio.rja3nabdinefhg.AudioService.PlaybackState;
import com.callevio.rja3nabdinefhg.CacheItem.CacheItemState;
import com.callevio.rja3nabdinefhg.Playlist.AdvanceReason;
import com.callevio.rja3nabdinefhg.Playlist.PlaylistExpander;
import com.callevio.rja3nabdinefhg.Playlist.PlaylistMode;
import com.callevio.rja3nabdinefhg.Playlist.PlaylistOrigin;
import com.callevio.rja3nabdinefhg.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Services and the three receivers are bound and registered in onStart and released in onStop, so
 * every use of audioService or cacheService allows null before a connection arrives. The displayed
 * playlist and the service's playlist can be different objects. onServiceConnected adopts the
 * service's object when both are the same list. The playlist broadcasts hand the new displayed
 * object to the service, so after either step they share state.
 */
public class Audio112479 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextListener {
    // ==========================================================
    // Constants
    // ==========================================================
    private static final String SAVED_STATE_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Context menu group ids. onCreateItemContextMenu stores the action in the group id and the
     * row position in the item id, and onContextItemSelected reads both back the same way.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_DELETE_FROM_STORAGE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_ALL = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;

    /**
     * Pending action codes. They are kept in requestCode and also passed as the runtime permission
     * request code, so onRequestPermissionsResult can switch on these same values.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION = 2;
    private static final int ACTION_SET_ALARM = 3;

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills before each
     * showing.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Named preferences file that holds the shuffle and repeat modes. The list index and the
     * playback snapshot go to getPreferences instead, which is a separate file.
     */
    private static final String PACKAGE_NAME = "com.callevio.rja3nabdinefhg";
    private static final String ACTIVITY_PREFS_NAME = PACKAGE_NAME + ".AudioActivity";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREF_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Cache file name given to switchCache when the cache service connects, so it becomes the
     * active cache for this screen.
     */
    private static final String FILENAME_PRIVATE_CACHE = "Audio112479_cache.dat";

    /**
     * Delay between progressUpdater runs; with 1000 the seek bar and current-time label advance
     * once a second while playing.
     */
    private static final int SEEK_UPDATE_INTERVAL_MS = 1000;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product is computed in int and fits
     * because it is below Integer.MAX_VALUE, 2,147,483,647; it is then widened to long.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;

    /**
     * Bundle keys for the track info dialog and for a lookup that was running when the state was
     * saved.
     */
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle keys for the text fields the track info dialog shows, plus its scroll offset.
     */
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the title text and the two refresh action flags.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Empty title used when playback stops. It is checked against the no_track string so the
     * stopped state does not overwrite that text.
     */
    private static final String NO_TRACK_PRESENT = "";

    // ==========================================================
    // Fields
    // ==========================================================

    private static boolean loggingEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();

    /**
     * Displayed playlist. It is null until onCreate builds it or PlaylistManagerReceiver delivers
     * one, so most callers check for null.
     */
    private Playlist playlist;
    /**
     * Pending sound action (an ACTION_ code) and the row it applies to, held across the settings
     * screen and the permission dialogs. A value of -1 in both means nothing is pending.
     */
    private int requestCode = -1;
    private int itemPosition = -1;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the one on
     * screen.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors overwrites both from the toolbar theme or from the
     * swatch color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Blink phase for progressAnimator, flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler created with the activity on the main thread; lookup callbacks use it to post dialog
     * changes.
     */
    private final Handler handler = new Handler();
    /**
     * Color theme used for the share fallback text; -1 until onCreate fills in the default.
     */
    int colorTheme = -1;

    // List view
    protected RecyclerView recyclerView;
    /**
     * Linear list layout; savePlaylistState reads the first fully visible row from it and
     * refreshList scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu is built and when the
     * refresh action is removed; in that case showRefreshAction defers through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    // Private cache
    private AudioCacheService cacheService;
    private CacheLoader cacheServiceConnection;
    /**
     * Background pass started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheServiceBound;

    // Player service
    private AudioService audioService;
    /**
     * serviceBinding marks a bind request already made, so onStart does not bind again while the
     * connection is pending. onStop resets both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text put into the title view. It is saved in the bundle and compared with the no_track
     * string by the stopped-state handling.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflated when DIALOG_TRACK_INFO is created, then reused by onPrepareDialog to fill the
     * dialog and by onSaveInstanceState to read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents are kept in fields so onSaveInstanceState can save them and
     * onPrepareDialog can refill a dialog that the system has re-created.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Running lookup and the item it is for. gettingTrackItem is saved in the bundle so a restored
     * progress dialog can restart the lookup.
     */
    TrackInfoTask trackInfoTask;
    AudioItem gettingTrackItem;

    /**
     * URL of the last live stream whose lookup returned ShoutcastInfo.empty(). The next request
     * for that URL shows the dialog without a new fetch. The field is volatile so a write made on
     * one thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * Set when the refresh progress should show but the menu item does not exist yet.
     * onCreateOptionsMenu starts the progress once it has found the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while a configuration change retains the instance; onPause clears it.
     */
    private boolean retainingInstance;

    /**
     * When set, the next refreshList or service connection starts playback at track 0 and then
     * clears the flag. onCreate resets it to false on every creation.
     */
    private boolean pendingSync;

    /**
     * True when the resource playlist must go through the playlist manager to be loaded or
     * expanded.
     */
    private boolean playlistExpandable;

    /**
     * Switches for the context menu entries and for the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // ==========================================================
    // Private methods
    // ==========================================================
    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected, a playlist is shown and the service's playlist
        // is the same list. This check gates most UI updates that come from the service.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The stored mode wins, and an unset preference reads as SEQUENTIAL. valueOf throws
     * IllegalArgumentException when the stored text is not a constant name. Only a null
     * preferences object falls through to the displayed playlist, then to the service, then to
     * SEQUENTIAL.
     */
    private PlaylistMode getShuffleMode() {
        PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = PlaylistMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as both the stored default and the final
     * default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Completes a live-stream lookup. It clears the running task and item, then posts to the main
     * handler because the caller is a lookup callback. The posted code swaps the progress dialog
     * for the info dialog and fills the fields that onPrepareDialog reads.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        final Handler mainHandler = handler;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog rather than dismissing it means the next lookup
                    // builds a new one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // ShoutcastInfo.empty() is compared by identity as the "no details" marker. In
                    // that case only the title and description are shown.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Details go on separate lines. The song title is set apart from the item
                        // title by a blank line: item title, separator, separator, song title.
                        String lineSep = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // online is a numeric flag; any nonzero value reads as online.
                        String status = info.online != 0 ?
                                getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        // One line for each figure: status, current and unique listeners, peak,
                        // maximum and bitrate, each formatted through its string resource.
                        trackInfoShoutcast = status + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // A stream has no artist, album or year tags, so these are cleared and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A newly shown dialog starts at the top; only a restored dialog uses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Builds the share text: the title, then album, artist and year in parentheses joined by ", ",
     * then the URI for remote items. Example: title "Intro", album "Demo", artist "Band", no year,
     * not remote gives "Intro (Demo, Band)". With no title the text is the URI alone, and with a
     * null item it is an empty string. Every case is wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String selectedText = "";

        if (item != null) {
            String selectedTrack = item.title;
            if (selectedTrack != null && selectedTrack.length() > 0) {
                String album = item.album, artist = item.artist, year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // hasPreviousMetadata decides whether the next part needs the ", " separator in
                // front of it.
                if (hasAlbum || hasArtist || hasYear) {
                    selectedTrack += " (";
                    boolean hasPreviousMetadata = false;

                    if (hasAlbum) {
                        selectedTrack += album;
                        hasPreviousMetadata = true;
                    }

                    if (hasArtist) {
                        if (hasPreviousMetadata) {
                            selectedTrack += ", " + artist;
                        } else {
                            selectedTrack += artist;
                            hasPreviousMetadata = true;
                        }
                    }

                    if (hasYear) {
                        if (hasPreviousMetadata) {
                            selectedTrack += ", " + year;
                        } else {
                            selectedTrack += year;
                        }
                    }

                    selectedTrack += ")";
                }

                // Remote items add their address after a space, so the shared text includes the
                // stream's location.
                if (item.isRemote()) {
                    if (selectedTrack.length() > 0) {
                        selectedTrack += " ";
                    }
                    selectedTrack += item.uri;
                }

                selectedText = selectedTrack;
            } else {
                // Without a title the URI is the only usable text; an empty URI leaves the text
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    selectedText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, selectedText);
    }

    /**
     * Returns false for the URL of the last failed lookup and for a null URL, so both skip the
     * network fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the URL's local path and checks that the file exists. Returns
     * false when the cache service is not connected or the URL is empty.
     */
    private boolean isFileInCache(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Records the text in statusText before touching the view, so the text is saved even when the
     * view is missing. The view is looked up lazily because onStop and playTrackAt clear the
     * stored reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looked up lazily like the title view; does nothing when the layout lacks the view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Ignores null and empty messages. A single Toast is created with empty text on first use and
     * reused afterwards.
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
     * Applies the mode to the displayed playlist and to the service's playlist, reshuffling for
     * SHUFFLE. It then updates the indicator and stores the mode with a synchronous commit. The
     * toast appears only for non-empty text; the options menu passes null, the indicator button
     * passes a message.
     */
    private void setShuffleMode(PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;

            // shuffle the service playlist unless it matches the displayed one
            if (mode == PlaylistMode.SHUFFLE) {
                // With no displayed playlist there is nothing to match against, so the service
                // playlist is always reshuffled.
                boolean needShuffle = playlist != null ? !servicePlaylist.hasSameItems(playlist) : true;
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator is updated before saving, so the button reflects the change even when the
        // preferences are unavailable.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE tints the icon with activeColor. Any other mode restores the plain icon and tints it
     * with inactiveColor.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same flow as setShuffleMode but without reordering. The service takes the mode through
     * setRepeatMode, while the displayed playlist gets the field directly.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and the other modes show the plain repeat icon.
     * ONE_TRACK and ALL_TRACKS end up tinted with activeColor and OFF with inactiveColor.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pause shows only when playback is on and the service is on this playlist; otherwise play
     * shows. So a service playing another list still offers play here. Exactly one of the two
     * buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An argument of -1 means no swatch color: activeColor is then derived from the toolbar
     * theme's background, and stays unchanged if the theme attribute is missing. Any other value
     * is used directly. inactiveColor starts equal to activeColor and is toned against the theme
     * background when the theme is available.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                int bgColor = ThemeUtils.getThemeColor(this, styleId);
                activeColor = ThemeUtils.toActiveColor(bgColor);
            }
        } else {
            activeColor = toolbarColor;
        }
        // Shuffle and repeat are tinted inactive below; their update methods retint them for the
        // current mode.
        inactiveColor = activeColor;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            int bgColor = ThemeUtils.getThemeColor(this, styleId);
            inactiveColor = ThemeUtils.toInactiveColor(bgColor, activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Older versions have no such runtime check,
     * so this returns true.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Remembers the pending action, then offers to open the system write-settings screen for this
     * package. The result returns to onActivityResult with request code 50. Cancel, the negative
     * button or dismissing the dialog clears the pending action.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.requestCode = requestCode;
        this.itemPosition = position;

        String rationale = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intentRequestChange = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than a
                        // general list.
                        intentRequestChange.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(intentRequestChange, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio112479.this.requestCode = -1;
                        Audio112479.this.itemPosition = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio112479.this.requestCode = -1;
                Audio112479.this.itemPosition = -1;
            }
        };

        showConfirmDialog(rationale, listener, cancelListener);
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
         new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
                listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Stores the action and row first. Without WRITE_EXTERNAL_STORAGE it requests the permission,
     * showing a rationale dialog first when the system says one is due. When the permission is
     * already held it runs setRingtone at once and clears the pending state. A granted request
     * continues in onRequestPermissionsResult, with the action code as request code.
     */
    private void checkStoragePermissionAndSet(int requestCode, int position) {
        this.requestCode = requestCode;
        this.itemPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String rationale = getString(R.string.file_save_permission_request);

            // A negative answer in the rationale dialog clears the pending action without
            // requesting the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter because the answer
                                // comes later; the field still holds the action unless a cancel
                                // has cleared it.
                                ActivityCompat
                                        .requestPermissions(
                                                Audio112479.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio112479.this.requestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio112479.this.requestCode = -1;
                                Audio112479.this.itemPosition = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio112479.this.requestCode = -1;
                        Audio112479.this.itemPosition = -1;
                    }
                };

                showConfirmDialog(rationale, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Each action maps to a RingtoneManager type. An unknown code does nothing but still
            // clears the pending state.
            switch (requestCode) {
                case ACTION_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_SET_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_SET_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.requestCode = -1;
            this.itemPosition = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as phone service. PHONE_TYPE_NONE means the device has no
     * voice radio, which hides and blocks the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type, that the device has phone service.
     * Each failure shows a long toast giving the reason. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        boolean hasSdCard = Environment.MEDIA_MOUNTED.equals(state);

        if (hasSdCard) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream has no fixed file that could become a sound, so all three
                    // types refuse it.
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.callevio.rja3nabdinefhg.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent
                                .putExtra("com.callevio.rja3nabdinefhg.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        serviceIntent.putExtra(
                                "com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Updates the seek bar and the current time, then reposts itself every SEEK_UPDATE_INTERVAL_MS
     * while the service is playing. Once playback stops the chain ends until bindSeekBar posts it
     * again. It also ends when seekBar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seek = audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormat.format(seek));
                    } else {
                        seekBar.setProgress(seek);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the next run to that view's message queue.
                        seekBar.postDelayed(progressUpdater, SEEK_UPDATE_INTERVAL_MS);
                    }
                }
            }
        }
    };

    /**
     * Blinks the current time while paused; each tick switches the view between visible and
     * invisible. Code that stops the blink sets the view back to VISIBLE, because the stop may
     * come during the invisible phase.
     */
    private BlinkController progressAnimator = new BlinkController(
            new Runnable() {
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
     * Runs when the player service binds. It keeps the service, wires the seek bar, starts the
     * pause blink and reconciles playlists. If the service holds a non-empty playlist that is the
     * same list, the activity adopts the service's object so both share state. If the service
     * holds nothing, it receives ours. In both cases playback starts at position 0 with
     * auto-resume off.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            bindSeekBar();

            // A service already paused when this screen binds shows the blinking time at once.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (progressAnimator != null) {
                    progressAnimator.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service playlist that is a different list is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist takes ours, so the play button works
                    // without further setup.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Cleared after playTrackAt so the start happens once per request.
                if (pendingSync) {
                    playTrackAt(0);
                    pendingSync = false;
                }
            }

            // Refreshed after the playlists are reconciled, so the indicators match the modes now
            // in effect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects this screen's cache file, then starts a CacheSyncTask that brings the
     * cache entries in line with the playlist and the player. switchCache runs first so the task
     * works against that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef
                    .get();
            cacheServiceBound = true;
            cacheService.switchCache(FILENAME_PRIVATE_CACHE);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio112479.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceConnection = null;
        }
    };

    /**
     * Moves the playlist cursor. If the adapter returns an item and the service is bound, it hands
     * the playlist to the service and starts the play action with TRACK_INDEX. With no service
     * connected nothing plays, but the cursor still moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which shows the same playlist; an invalid position
        // yields no item and no playback.
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.callevio.rja3nabdinefhg.extra.TRACK_INDEX", position);

            startService(intent);

            // Forgets the title view so bindSeekBar reads the now-playing text again for the new
            // track.
            trackTitleView = null;

            // Binding here covers a play request made before onStart's bind has completed; when
            // already bound, only the seek bar is refreshed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * Looks up the seek bar on every call and enables it only when the service plays this
     * playlist; otherwise it disables it. When enabled it copies the duration, position and total
     * time from the service and wires a listener.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                int seek;
                // Without a track the bar is reset to 0 and the time labels keep their text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    seek = audioService.getPosition();

                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormat.format(seek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    seek = audioService.getDuration();
                    if (seek != -1) {
                        setTotalTimeText(TimeFormat.format(seek));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second update chain; progressUpdater keeps it going while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, SEEK_UPDATE_INTERVAL_MS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener seeks only for user drags and only while this playlist is playing,
                // but it updates the time label during any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static slot before starting the SAVE intent, so
     * the manager finds it when it runs. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.action.SAVE", null,
                this, Audio112479_PlaylistManager.class);
        intent.putExtra(
                "com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME",
                "Audio112479_playlist.json");
        // Must come before startService, since the manager reads the playlist from this slot.
        Audio112479_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the LOAD intent for the same JSON file, with maxAge passed as MAX_AGE_MILLISECS. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.action.LOAD", null,
                this, Audio112479_PlaylistManager.class);
        intent.putExtra(
                "com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME",
                "Audio112479_playlist.json");
        intent.putExtra(
                "com.callevio.rja3nabdinefhg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist with the fixed key, the owner class and the current modes, hands it
     * to the manager, and sends the resource ids of the four track arrays so the manager can fill
     * it. SAVE_AFTER_EXPANDING asks the manager to write the result to the JSON file. The refresh
     * progress shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio112479_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same key as the playlist built from resources in onCreate.
        builder.key = "Audio112479/playlist_564716_550641_112479";
        builder.origin = PlaylistOrigin.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio112479_PlaylistManager.setPlaylist(builder.build());

        int trackFilesArrayResId = R.array.Audio112479_track_files;
        int trackTitlesArrayResId = R.array.Audio112479_track_titles;
        int trackDescriptionsArrayResId = R.array.Audio112479_track_descriptions;
        int trackTypesArrayResId = R.array.Audio112479_track_types;

        intent.putExtra(
                "com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILES_RES_ID",
                trackFilesArrayResId);
        intent.putExtra(
                "com.callevio.rja3nabdinefhg.PlaylistManager.extra.TITLES_RES_ID",
                trackTitlesArrayResId);
        intent.putExtra(
                "com.callevio.rja3nabdinefhg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                trackDescriptionsArrayResId);
        intent.putExtra(
                "com.callevio.rja3nabdinefhg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                trackTypesArrayResId);

        intent.putExtra(
                "com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME",
                "Audio112479_playlist.json");
        // Because of this flag, the PLAYLIST_EXPANDED handler does not call savePlaylist itself.
        intent.putExtra(
                "com.callevio.rja3nabdinefhg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise points the existing adapter at the current
     * playlist. It then scrolls to the row saved by savePlaylistState, or 0 if none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio112479));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The index comes from getPreferences, the same file savePlaylistState writes, not
            // ACTIVITY_PREFS_NAME.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt(PREFS_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // With pendingSync set, it starts track 0 when the service is stopped, or paused on
            // another playlist. It clears the flag whether or not playback started.
            if (pendingSync && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist
                        .isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                pendingSync = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playlist's playback state name and
     * current index, in getPreferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list; it is stored as 0.
            if (index == -1) {
                index = 0;
            }

            // commit writes synchronously, so the values are on disk before onPause returns.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PREF_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the view when the item exists and always clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // ==========================================================
    // Inner classes
    // ==========================================================
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to player broadcasts only while the service plays this screen's playlist;
         * broadcasts for another playlist are ignored. STATE_CHANGED updates the title, buttons,
         * blink and seek bar for the new state and redraws the list. POSITION_CHANGED moves the
         * bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Evaluated once per broadcast against the current service playlist.
            boolean isOurState = isPlayingThisPlaylist();

            if (isOurState) {
                if ("com.callevio.rja3nabdinefhg.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String state = intent
                            .getStringExtra("com.callevio.rja3nabdinefhg.extra.STATE");

                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // otherwise.
                    switch (PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button early and resets the progress to 0:00
                        // for the incoming track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (progressAnimator != null && currentTimeView != null) {
                                progressAnimator.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (progressAnimator != null && currentTimeView != null) {
                                progressAnimator.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Blanks the title unless it already reads the no_track text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle(NO_TRACK_PRESENT);
                            }

                            break;

                        // Rebinding picks up the new duration and restarts the update chain.
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);

                            if (progressAnimator != null && currentTimeView != null) {
                                progressAnimator.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (progressAnimator != null) {
                                progressAnimator.start();
                            }
                            break;
                    }

                    // Rows are redrawn so they reflect the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.callevio.rja3nabdinefhg.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.callevio.rja3nabdinefhg.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.callevio.rja3nabdinefhg.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlayingText = intent
                            .getStringExtra("com.callevio.rja3nabdinefhg.extra.NOW_PLAYING_TEXT");
                    // A non-empty text is still blanked when the player is stopped and the title
                    // is not no_track, the same rule as the Stopped case. An empty or missing text
                    // becomes no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null
                                && audioService.getPlaybackState() == PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = NO_TRACK_PRESENT;
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.callevio.rja3nabdinefhg.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                    // no update needed
                } else if ("com.callevio.rja3nabdinefhg.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent
                            .getStringExtra("com.callevio.rja3nabdinefhg.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. LOADED and EXPANDED replace the displayed
         * playlist and reconcile it with the service. NOT_LOADED falls back to expanding from
         * resources. An ERROR with ERROR_EXPANDING status hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares against the old displayed
                // playlist. It is true when the service has no playlist or is on that list.
                boolean servicePlaylistActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSameAs(playlist));

                // keep the current repeat and shuffle modes for the new playlist
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();

                // Reads the playlist the manager left in its static slot.
                Playlist newPlaylist = Audio112479_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // The new playlist takes the stored modes rather than whatever it was saved
                    // with.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // The labelled block lets the not-this-playlist case break out before the new
                    // playlist is handed to the service.
                    update_playlist: {
                        if (audioService != null && newPlaylist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.clearHistory();
                                boolean equalPlaylist = servicePlaylist
                                        .isEqualTo(playlist);
                                // A service playlist that is the same list but not equal to this
                                // one has its current index carried over. An equal one skips that
                                // matching, but it still takes the player state and is replaced
                                // below.
                                if (!equalPlaylist) {
                                    boolean thisPlaylist = servicePlaylist
                                            .isSameAs(newPlaylist);
                                    if (thisPlaylist) {
                                        int oldIndex = servicePlaylist
                                                .getCurrentIndex();

                                        // Example: if the service's index 3 still holds the item
                                        // it is playing, index 3 is kept. If the service has moved
                                        // off that index, its current item is searched in the new
                                        // list, first as an item, then by URI. A result of -1
                                        // leaves the new list's index unchanged.
                                        boolean samePosition = oldIndex != -1
                                                && AudioItem.isSameTrack(
                                                        servicePlaylist
                                                                .getItem(oldIndex),
                                                        audioService.getCurrentItem());

                                        if (!samePosition) {
                                            // find the current track in the new
                                            // playlist
                                            AudioItem songItem = audioService
                                                    .getCurrentItem();
                                            if (songItem != null) {
                                                oldIndex = newPlaylist
                                                        .indexOf(songItem);

                                                if (oldIndex == -1) {
                                                    // fall back to matching the url
                                                    oldIndex = newPlaylist
                                                            .indexOf(songItem.uri);
                                                }
                                            } else {
                                                oldIndex = -1;
                                            }
                                        }

                                        // Skips an index past the end of a shorter new list, and
                                        // skips -1.
                                        if (newPlaylist
                                                .isValidIndex(oldIndex)) {
                                            newPlaylist.setCurrentIndex(oldIndex);
                                        }
                                    } else {
                                        // not this playlist
                                        break update_playlist;
                                    }
                                }
                                // The new list carries the player's current state; an equal list
                                // reaches this step without the index matching.
                                newPlaylist.playbackState = audioService
                                        .getPlaybackState();
                            }

                            // Also reached when the service has no playlist; in that case the new
                            // list is handed over without any matching.
                            audioService.setPlaylist(newPlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    // Refreshes first so the adapter shows the new list before the indicators are
                    // updated and the list is saved.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager with the stored modes
                    // applied.
                    savePlaylist();

                    // Uses the flag taken before the swap, so a service that was on the old
                    // displayed list also receives the new one, even when the block above broke
                    // out.
                    if (servicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Rewires the seek bar to the new object and restarts the blink if the service
                    // is paused on this playlist.
                    bindSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (progressAnimator != null) {
                                progressAnimator.start();
                            }
                        }
                    }
                }
            } else if ("com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // There is no saved list to load, so the list is built from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED but without saving here, since the expand
                // request already asked the manager to save.
                boolean servicePlaylistActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSameAs(playlist));

                // keep the current repeat and shuffle modes for the new playlist
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio112479_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    update_playlist: {
                        if (audioService != null && newPlaylist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.clearHistory();
                                boolean equalPlaylist = servicePlaylist
                                        .isEqualTo(playlist);
                                if (!equalPlaylist) {
                                    boolean thisPlaylist = servicePlaylist
                                            .isSameAs(newPlaylist);
                                    if (thisPlaylist) {
                                        int oldIndex = servicePlaylist
                                                .getCurrentIndex();

                                        boolean samePosition = oldIndex != -1
                                                && AudioItem.isSameTrack(
                                                        servicePlaylist
                                                                .getItem(oldIndex),
                                                        audioService.getCurrentItem());

                                        if (!samePosition) {
                                            // find the current track in the new
                                            // playlist
                                            AudioItem songItem = audioService
                                                    .getCurrentItem();
                                            if (songItem != null) {
                                                oldIndex = newPlaylist
                                                        .indexOf(songItem);

                                                if (oldIndex == -1) {
                                                    // fall back to matching the url
                                                    oldIndex = newPlaylist
                                                            .indexOf(songItem.uri);
                                                }
                                            } else {
                                                oldIndex = -1;
                                            }
                                        }

                                        if (newPlaylist
                                                .isValidIndex(oldIndex)) {
                                            newPlaylist.setCurrentIndex(oldIndex);
                                        }
                                    } else {
                                        // not this playlist
                                        break update_playlist;
                                    }
                                }
                                newPlaylist.playbackState = audioService
                                        .getPlaybackState();
                            }

                            audioService.setPlaylist(newPlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do here...
            } else if ("com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String extra = intent
                        .getStringExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // Only ERROR_EXPANDING gets a reaction. The STATUS extra must name a
                    // PlaylistStatus constant, or valueOf throws.
                    switch (PlaylistStatus.valueOf(extra)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered for the ringtone service's two result actions; both are received and get no
         * UI reaction.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here...
            } else if ("com.callevio.rja3nabdinefhg.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here...
            }
        }
    }

    // ==========================================================
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do here...
        }
    }

    // ==========================================================
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist and
         * services through this reference from its background thread.
         */
        Audio112479 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every playlist item and stops early if cancelled. It clears the downloaded flag
         * when the file should not be kept, starts queued auto downloads, marks stale playing
         * entries as STOPPED, and stamps the current track with the player's state. Returns
         * Boolean true when any entry changed, so onPostExecute redraws the list.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = CachePolicy.isKeepCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                String url;

                if (activity.audioService != null) {
                    boolean isMyPlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());

                    // When another playlist is playing, the current song is AudioItem.empty(), so
                    // isSameTrack matches no row.
                    AudioItem currentSong = isMyPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; !isCancelled() && i < count; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;

                            boolean isCurrentTrackItem = item
                                    .isSameTrack(currentSong);

                            // Items with no cache entry only get the current-track stamping below.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(url);

                                // check if we need to evict item from cache
                                if (cacheItem.downloaded
                                        && !(keepCache && activity.isFileInCache(url))) {
                                    // The downloaded flag survives only when keep-cache is on and
                                    // the file still exists. Keep-cache off, or keep-cache on with
                                    // the file deleted, both clear it.
                                    activity.cacheService.setDownloaded(
                                            url, false);
                                    changed = true;
                                }

                                CacheItemState state = cacheItem.state;
                                // Downloads start only for QUEUED entries of downloadable,
                                // non-live items. The call matches the DOWNLOAD menu action, whose
                                // download-and-play twin differs only in the last argument.
                                if (autoDownload
                                        && state == CacheItemState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item
                                                .source
                                                .isLive()) {
                                            activity.cacheService
                                                    .download(
                                                            item.uri,
                                                            false, false);
                                        }
                                    }
                                } else if ((state == CacheItemState.PLAYING || state == CacheItemState.STREAMING)
                                        && (!isMyPlaylist || !isCurrentTrackItem)) {
                                    // item is stale in cache
                                    activity.cacheService.setStatus(url,
                                            CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }

                            // mark the current track with the player's state
                            if (isMyPlaylist && isCurrentTrackItem) {
                                // Overrides any status set above for the current track: STREAMING
                                // or PLAYING while playing, PAUSED when paused, and no change when
                                // stopped.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService
                                            .isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService
                                        .isPaused()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the eviction rule applies.
                    int count = activity.playlist.size();
                    for (int i = 0; !isCancelled() && i < count; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).downloaded
                                    && !(keepCache && activity.isFileInCache(url))) {
                                activity.cacheService.setDownloaded(
                                        url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground; a cancelled task leaves the list alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // ==========================================================
    // Protected methods
    // ==========================================================
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio112479_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Request code 50 is the write-settings screen. If writing is now allowed and an action is
     * pending, it continues to the storage step; otherwise the pending action is dropped. Other
     * request codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && this.itemPosition != -1) {
                    checkStoragePermissionAndSet(this.requestCode,
                            this.itemPosition);
                }
            } else {
                this.requestCode = -1;
                this.itemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the displayed playlist to the service and plays from its current index, or from 0
     * without a playlist. Pause and stop go straight to the service. Prev and next drive the
     * service only when it plays this playlist; otherwise they just move the displayed playlist's
     * cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands over this screen's playlist, so pressing it switches a
                        // service that is playing another list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.callevio.rja3nabdinefhg.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.callevio.rja3nabdinefhg.extra.PLAYER_TYPE", 0);

                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // Without a connected service playing this list, previous only moves the local
                    // cursor, which the next play request starts from.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Switches between the two modes and shows a toast naming the new one.
                    if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                    // each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Adds entries only for a valid row. Each entry's group is its action and its item id is the
     * row, which onContextItemSelected decodes. Track info needs a non-null item, and the ringtone
     * entry also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
            int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position. An id of -1 and any unknown group go to super. Each known
     * group returns true even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm follow one path: the storage step directly when
                // settings can be written, otherwise the write-settings request first.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(ACTION_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(ACTION_SET_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(ACTION_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(ACTION_SET_NOTIFICATION, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(ACTION_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(ACTION_SET_ALARM, position);
                        }
                    }
                    break;

                // Shares the row's now-playing text as plain text; a missing playlist or item
                // shows an error toast instead.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String nowPlaying = "";

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                nowPlaying = buildNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ColorUtil.getDisplayName(this, colorTheme));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Stores the item and opens the progress dialog; onPrepareDialog starts the lookup
                // for gettingTrackItem.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_PLAY:
                    playTrackAt(position);
                    break;

                case CONTEXT_MENU_PLAY_ALL:
                    playTrackAt(position);
                    break;

                // Pause and stop act only on the row that is the service's current track in this
                // playlist. They reset the start position and turn auto-resume off before sending
                // the action.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null) {
                        boolean isPlayingThisTrack = playlist != null
                                && playlist.isSameAs(audioService
                                        .getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null ) {
                        boolean isPlayingThisTrack = playlist != null
                                && playlist.isSameAs(audioService
                                        .getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;

                // The download entries use the bound cache service when present; otherwise they
                // start it with a DOWNLOAD intent carrying FROM_URI and AUTOPLAY. Live streams and
                // items that are not downloadable are skipped.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false,
                                            true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.callevio.rja3nabdinefhg.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.callevio.rja3nabdinefhg.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.callevio.rja3nabdinefhg.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false,
                                            false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.callevio.rja3nabdinefhg.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.callevio.rja3nabdinefhg.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.callevio.rja3nabdinefhg.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Needs the bound cache service and calls cancelDownload for the row's URI.
                case CONTEXT_MENU_DELETE_FROM_STORAGE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case CONTEXT_MENU_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.callevio.rja3nabdinefhg.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.callevio.rja3nabdinefhg.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // When the row is the playing track, the player seeks to 0 and the cache's saved
                // progress is reset; for any other row only the saved progress is reset. Rows
                // redraw only when something changed.
                case CONTEXT_MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        boolean isPlayingThisTrack = playlist.isSameAs(audioService
                                .getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isPlayingThisTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(position), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the controls, list and colors, restores the dialog and title state, then obtains the
     * playlist. If the manager is already loading or expanding, it waits for that broadcast. An
     * expandable playlist is loaded from the saved JSON, and any other is built straight from the
     * resource arrays. Service binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio112479_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the shared music controls; with NO_ID the inflated root keeps the id from
            // its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }


        // setHasFixedSize lets the list skip resizing itself when its rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorTheme == -1) {
            colorTheme = ColorUtil.getDefaultColor(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the dialog text fields and flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            // A saved item means a track info lookup was running. The system re-shows managed
            // dialogs after a restore, and onPrepareDialog then restarts the lookup.
            gettingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // Puts the saved title back before any service broadcast can replace it.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState
                    .getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_EXPANDABLE);
        }

        // Each creation starts without a pending playback sync.
        pendingSync = false;

        // Avoids starting a second load while one is running. Only a fresh start computes
        // expandability here; a restore keeps the saved flags.
        if (Audio112479_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Audio112479_track_types, R.array.Audio112479_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio112479_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Audio112479_track_types, R.array.Audio112479_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An age of 0 is passed while a track info dialog is shown or being restored, and
                // one day otherwise.
                long maxAge = showingTrackInfo || restoringTrackInfo ? 0L : PLAYLIST_MAX_AGE_MILLISECONDS;
                loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio112479/playlist_564716_550641_112479";
                // Same key as expandPlaylist. Titles, descriptions and types come from arrays that
                // run parallel to the file array.
                builder = builder.withResources(this, R.array.Audio112479_track_files, R.array.Audio112479_track_titles, R.array.Audio112479_track_descriptions, R.array.Audio112479_track_types);
                builder.origin = PlaylistOrigin.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // An argument of -1 makes applyThemeColors derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once; later showDialog calls reuse it until removeDialog drops
     * it. Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
     * request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel does nothing when no lookup is running, for example after an
                        // asset failed to open.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK or back clears showingTrackInfo, so a later save no longer marks the dialog
                // as shown.
                dialog =
                         new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items. The refresh item is remembered only when
     * needRefreshAction is set, and a deferred progress request is replayed now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction comes from onCreate or the bundle, so this runs with the value known
        // at menu creation.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the service and item references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text plus the remote URI. Without a service track it
     * uses the displayed playlist's current item. With neither, it uses a listening_to text with
     * the color theme's display name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if (songTitle != null && songTitle.length() > 0
                            && !songTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote items add their URI after a space, as buildNowPlayingText does for
                    // rows.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist
                                .getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ColorUtil.getDisplayName(this, colorTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            // Saves the scroll position first, then rebuilds the list from resources through the
            // manager.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            // The shuffle entries leave handled false, so the result also comes from super.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and the playback snapshot on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For DIALOG_TRACK_INFO it fills the title and each optional
     * section, hiding heading, divider and text when the value is empty. For
     * DIALOG_GETTING_TRACK_INFO it starts the lookup for gettingTrackItem according to its source:
     * live streams fetch HTTP metadata, assets read tags from an asset file descriptor, and others
     * read tags from the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            // An empty title shows track_has_no_title rather than a blank line.
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album, year, stream and description sections share one pattern:
                    // all three views show only when the text is non-empty.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = gettingTrackItem;

                if (item != null) {
                    if (item.source.isLive()) {
                        // A URL whose last lookup returned no details skips the fetch and shows
                        // the title and description at once.
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackItem = item;

                            TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                                @Override
                                public void onUrlLookupComplete(TrackInfoTask task, Object result) {
                                    // Any result other than a ShoutcastInfo counts as no details,
                                    // and the URL is remembered so the next request skips the
                                    // fetch.
                                    ShoutcastInfo info = result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty();
                                    if (info == ShoutcastInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            HttpMetadataTask metadataTask = new HttpMetadataTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackItem = item;

                        TrackInfoTaskListener callback = new TrackInfoTaskListener() {
                            @Override
                            public void onUrlLookupComplete(TrackInfoTask task, Object result) {
                                // If the tag read did not return an AudioItem, the item's own
                                // fields are used.
                                AudioItem tags = result instanceof AudioItem ? (AudioItem) result : item;
                                String title = tags.title, artist = tags.artist, album = tags.album, year = tags.year;
                                // Clears the running lookup before swapping dialogs, so a cancel
                                // on the closing progress dialog finds no task.
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                trackInfoTitle = title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;

                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;

                                // An asset inside a folder is opened by its joined path: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3". A null or empty
                                // folder opens the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                assetTask.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                // If the asset cannot be opened, no info dialog follows. The
                                // lookup state is cleared and the progress dialog is removed
                                // through the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                Handler mainHandler = handler;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                            trackInfoTask = localTask;
                            localTask.execute(item.uri);
                        }
                    }
                } else {
                    // Nothing to look up, for example a restored dialog with no saved item, so the
                    // progress dialog is removed.
                    Handler mainHandler = handler;
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaylistMode mode = getShuffleMode();
                int id = mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes here are the ACTION_ values from checkStoragePermissionAndSet. A granted
     * first result runs setRingtone for the saved row, and a denial does nothing. The pending
     * action is cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.itemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.itemPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.itemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        this.requestCode = -1;
        this.itemPosition = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed. EXPANDED status triggers
     * a new expansion and SAVED a reload with the one-day age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdController.resume();

            PlaylistStatus status = Audio112479_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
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

    /**
     * Marks a configuration-change retain; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the dialog fields, the refresh flags and the title so
     * onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO,
                    gettingTrackItem);
        }

        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the dialog's ScrollView only while the dialog is shown;
        // otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY,
                startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(SAVED_STATE_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and cache services once per start. It registers the three receivers unless
     * they are already registered, and wires the seek bar with any service already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both bindings share this guard, so the cache service is bound only when the player is
        // neither bound nor being bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.callevio.rja3nabdinefhg.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.callevio.rja3nabdinefhg.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.callevio.rja3nabdinefhg.broadcast.STATE_CHANGED");
            filter.addAction("com.callevio.rja3nabdinefhg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callevio.rja3nabdinefhg.broadcast.POSITION_CHANGED");
            filter.addAction("com.callevio.rja3nabdinefhg.broadcast.TRACK_CHANGED");
            filter.addAction("com.callevio.rja3nabdinefhg.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callevio.rja3nabdinefhg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Wires the bar with any service already known; onServiceConnected wires it again once
        // binding completes.
        bindSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache pass, unbinds both services, unregisters the receivers and drops view
     * references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save during a save or expansion avoids starting a second request against
        // the same file.
        if (playlistExpandable) {
            if (!Audio112479_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next bindSeekBar and setTrackTitle look up the views again, and so a
        // pending progressUpdater run finds no bar and ends the chain.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbarColor of -1 means there is no toolbar color, and the controls keep their
     * background; any other value becomes the controls' background. The status bar color is passed
     * on as the active color, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        LinearLayout musicControls;
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
