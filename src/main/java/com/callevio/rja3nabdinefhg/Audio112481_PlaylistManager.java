/*
 * Loads, expands and saves one playlist on the worker thread of an IntentService, handling queued
 * intents one at a time and reporting each outcome by broadcast. onHandleIntent dispatches on the
 * action. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a fuller
 * playlist from four string-array resources through a PlaylistExpander, optionally saving it
 * afterwards. SAVE writes the current playlist to a file. The result lives in a static field
 * shared across the package, while each step records its status in a volatile field and in private
 * SharedPreferences, which the static helpers read. CANCEL is acted on in onStartCommand on the
 * main thread, before queueing, by flagging the running loader or expander.
 */
package com.callevio.rja3nabdinefhg;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio112481_PlaylistManager extends IntentService {

    /**
     * Request actions; only LOAD, EXPAND and SAVE do work in onHandleIntent, while CANCEL takes
     * effect in onStartCommand as soon as it is delivered.
     */
    public static final String ACTION_LOAD =
            "com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME =
            "com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.callevio.rja3nabdinefhg.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.callevio.rja3nabdinefhg.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.callevio.rja3nabdinefhg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.callevio.rja3nabdinefhg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.callevio.rja3nabdinefhg.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.callevio.rja3nabdinefhg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Result broadcasts are sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED carry EXTRA_STATUS
     * holding the name of the status at send time.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS =
            "com.callevio.rja3nabdinefhg.PlaylistManager.extra.STATUS";
    /**
     * Private preferences file whose PREF_STATUS key holds the name of the last status written by
     * setStatus.
     */
    public static final String PREFS_NAME =
            "com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    // The current playlist
    private static volatile Playlist currentPlaylist = null;
    /**
     * Plain accessors on the volatile field, so a playlist stored by the worker thread is visible
     * to callers on other threads without locking.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist _playlist) {
        currentPlaylist = _playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is mapped
     * back with valueOf, matching the name() written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper _contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                _contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS)) {
            String statusStr = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * These checks read the persisted status rather than the instance field, so code outside a
     * running service instance can ask what it is doing.
     */
    static boolean isLoadingOrExpanding(ContextWrapper _contextWrapper) {
        PlaylistStatus status = readStatus(_contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper _contextWrapper) {
        PlaylistStatus status = readStatus(_contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper _contextWrapper) {
        PlaylistStatus status = readStatus(_contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Loader and expander are created on the worker thread but read by onDestroy and
     * onStartCommand on the main thread, hence volatile; playlistLoader is replaced by both
     * loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio112481_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio112481_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a write in progress is not
        // cancelled on shutdown; reads and non-saving writes are flagged CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent _intent) {
        Intent broadcastIntent;
        String action, filename, playlistId;
        Playlist playlist = null;
        boolean saveAfterExpanding;

        // IntentService can hand a null intent here, in which case nothing is done.
        if (_intent != null) {
            action = _intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work so isLoadingOrExpanding reports true at once.
                setStatus(PlaylistStatus.LOADING);
                filename = _intent.getStringExtra(EXTRA_FILENAME);
                // One day by default
                long maxAge = _intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // An empty or missing name fails immediately; broadcastError omits the filename
                // extra when it is null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist returns a playlist only when fresh and has already stored
                    // FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading and overrides any result; the
                    // service-wide flag also covers a cancel that arrived before the loader
                    // existed.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting, so receivers of
                            // PLAYLIST_LOADED can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // The status sent explains the failure. For example, with the default
                        // one-day limit a two-day-old file gives STALE. A loader that reports
                        // failure without throwing leaves the status at LOADING.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String[] files, titles, descriptions, types;
                Resources res;
                // Expansion works on the shared playlist, so a LOAD must have succeeded first or
                // setCurrentPlaylist must have been called; otherwise ERROR_EXPANDING is broadcast
                // with no ids.
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Only the service-wide flag is checked before starting, and the method
                    // returns early without touching the shared playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else if ((playlist != null) && ((res = getResources()) != null)) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            // A missing extra gives id 0, which names no resource, so
                            // getStringArray throws Resources.NotFoundException.
                            filesResId = _intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                            titlesResId = _intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                            descriptionsResId = _intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                            trackTypesResId = _intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            types = res.getStringArray(trackTypesResId);
                            // The expander is built from id and name only, so the remaining
                            // metadata is copied from the current playlist before expanding.
                            playlistExpander.category = playlist.category;
                            playlistExpander.description = playlist.description;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.source = playlist.source;
                            playlist = playlistExpander.expand(files, titles, descriptions, types).getPlaylist();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel delivered through onStartCommand or onDestroy while expand ran
                    // discards the result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is stored and broadcast before the optional save, which then
                        // moves the status on to SAVING, SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        filename = _intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes the empty-string test, so with the flag set
                        // savePlaylist receives null and broadcasts ERROR_SAVING.
                        saveAfterExpanding = (!"".equals(filename)
                                && _intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; a null playlist or an empty name ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = _intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand().
            }
        }
    }

    //////// Privates //////////

    /**
     * Load the playlist from the named file
     *
     * @param _filename The name of the file to load for this playlist
     * @param _maxAgeMillisecs The maximum age of the file, or 0 for any age
     */
    private Playlist loadPlaylist(String _filename, long _maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started rather than from when the read finished.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, _filename);
                // A cancelled or failed load leaves the status unchanged and returns null.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = timeNow - playlistLoader.timestamp;
                    // A limit of zero or less accepts any age. Otherwise the timestamp must not be
                    // in the future and must be within the limit. For example, a limit of
                    // 86,400,000 and an age of 90,000,000 gives STALE, and no playlist is
                    // returned.
                    if ((_maxAgeMillisecs <= 0) || ((age >= 0) && (age <= _maxAgeMillisecs))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the specified playlist to a file
     * @param _playlist The list of tracks.
     * @param _filename The file name.
     */
    private void savePlaylist(Playlist _playlist, String _filename) {
        // saved stays false for a null playlist, a null or empty name, or an IOException, and all
        // of these go through the single error path below.
        boolean saved = false;
        if ((_playlist != null) && (_filename != null) && !"".equals(_filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader lets a CANCEL in onStartCommand flag this save, though
            // onDestroy skips it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(_playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, _filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, _filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioE) {
                    ioE.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(_filename, null);
        }
    }

    /**
     * The field is updated first and then committed synchronously, so a readStatus call right
     * after this returns sees the new value; commit blocks the calling thread, normally the
     * worker.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, _status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first, as every caller in this class
     * does.
     */
    private void broadcastError(String _filename, String _playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (_filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, _filename);
        }
        if (_playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, _playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Handles a cancel request at once, before any queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent _intent, int _flags, int _startId) {
        // Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL
        // reach an operation that onHandleIntent is still running. The intent is still passed to
        // super, which queues it, and the CANCEL branch in onHandleIntent does nothing.
        if ((_intent != null) && ACTION_CANCEL.equals(_intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(_intent, _flags, _startId);
    }
}
