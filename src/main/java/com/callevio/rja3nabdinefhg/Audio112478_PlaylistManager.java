package com.callevio.rja3nabdinefhg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} that loads and saves {@link Playlist}s, expands
 * {@link Playlist} items and broadcasts the result of operations.
 * </p>
 * <p>
 * The service has one status, stored in the shared preferences by
 * {@link #updateStatus}, so that other components can read it back.
 * </p>
 */
public class Audio112478_PlaylistManager
extends IntentService
{
    /**
     * Static, so it outlives any one service instance and stays readable through
     * getCurrentPlaylist while the process lives.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand runs on the main thread, while onHandleIntent and these
     * fields' users run on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and read on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * @see IntentService#IntentService
     */
    public Audio112478_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super ("Audio112478_PlaylistManager");
    }

    /**
     * Gets the current playlist as stored by the service.
     *
     * @return the last loaded or previously current playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return Audio112478_PlaylistManager.currentPlaylist;
    }

    /**
     * Tries to load the passed playlist file into a new {@link Playlist}.
     *
     * @param filename the name of the save file to load
     * @param maxage A playlist older than this is not loaded and the status
     * becomes STALE; pass zero or less to disable checking.
     * @return the new {@link Playlist}, or null if couldn't load
     */
    private Playlist loadPlaylist (String filename, long maxage) {
        Playlist loaded = null;

        this.playlistFile = new Playlist.PlaylistLoader();
        if (null != this.playlistFile) {
            try {
                // Taken before the load, so the time spent reading the file does not count towards
                // the playlist's age.
                long now = System.currentTimeMillis();
                this.playlistFile.load (this, filename);
                // A cancelled or failed load returns null and leaves the status unchanged,
                // normally still LOADING.
                if (!this.playlistFile.isCancelled()
                &&  !this.playlistFile.isFailed()) {
                    // Example with the default maxage of 86,400,000: a file stamped 25 hours ago
                    // has an age of 90,000,000, which is above maxage, so the status is STALE and
                    // null is returned. A timestamp in the future gives a negative age, which also
                    // counts as stale. A maxage of zero or less skips both checks.
                    long age = now - this.playlistFile.timestamp;
                    if (0 < maxage
                    &&  (maxage < age  ||  age < 0)) {
                        updateStatus (PlaylistStatus.STALE);
                    } else {
                        loaded = this.playlistFile.getPlaylist (this);
                        updateStatus (PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException notfnd) {
                updateStatus (PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus (PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Reads the status from the shared preferences, so it works from any component even when the
     * service is not running. Returns UNKNOWN if nothing was stored. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match the ones in updateStatus.
        SharedPreferences prefs = context.getSharedPreferences
                    ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains ("STATUS")) {
                status = PlaylistStatus.valueOf
                        (prefs.getString
                          ("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sets the current playlist as stored by the service.
     *
     * @param playlist the currently loaded or expanded playlist
     */
    static void setCurrentPlaylist (Playlist playlist) {
        Audio112478_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Tries to save the passed {@link Playlist} object to the passed filename.
     *
     * @param playlist the playlist to save
     * @param filename the filename to which to write the save file
     */
    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist, a null filename or an empty filename skips the save and goes straight
        // to ERROR_SAVING and an ERROR broadcast.
        if(playlist != null && filename != null && !"".equals(filename)){
            updateStatus (PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader (playlist);
            if (null == this.playlistFile) {
                return;
            }
            try {
                this.playlistFile.save (this, filename);
                updateStatus (PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // Returns here so that the error path below runs only for invalid arguments or an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (filename, null);
    }

    /**
     * Saves the passed status to the shared preferences and
     * stores it internally for easy readback.
     *
     * @param status the latest status to save
     */
    private void updateStatus (PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // This in-memory copy is what broadcastError, the NOT_LOADED broadcast and onDestroy read.
        this.status = status;

        prefs = getSharedPreferences
                ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager",
                 Context.MODE_PRIVATE);
        if (null != prefs) {
            editor = prefs.edit();
            if (null != editor) {
                editor.putString ("STATUS", status.name());
                // commit() writes synchronously. The stored status is therefore already visible to
                // readStatus when a broadcast sent after this call is received.
                editor.commit();
            }
        }
    }

    /**
     * @param filename the playlist filename, or null
     * @param playlistId the playlist id, or null
     */
    private void broadcastError (String filename, String playlistId) {
        // The STATUS extra comes from this.status, so callers must call updateStatus first. The
        // filename and id extras are added only when they are non-null.
        Intent broadcast = new Intent();
        broadcast.setAction ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra
          ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.STATUS",
           this.status.name());
        if (null != filename) {
            broadcast.putExtra
              ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME",
               filename);
        }
        if (null != playlistId) {
            broadcast.putExtra
              ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.PLAYLIST_ID",
               playlistId);
        }
        sendBroadcast (broadcast);
    }

    /**
     * @return true if expanding items in the current {@link Playlist}
     */
    static boolean isExpanding (ContextWrapper context) {
        return Audio112478_PlaylistManager.readStatus (context).equals
               (PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if currently loading or expanding
     */
    static boolean isLoading (ContextWrapper context) {
        PlaylistStatus status = readStatus (context);
        // EXPANDING counts as both loading and saving.
        return (status.equals (PlaylistStatus.LOADING)
        		||  status.equals (PlaylistStatus.EXPANDING));
    }

    /**
     * @return true if currently saving or expanding
     */
    static boolean isSaving (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status.equals(PlaylistStatus.SAVING)
                ||  status.equals (PlaylistStatus.EXPANDING));
    }

    /**
     * {@inheritDoc}
     *
     * Called when the service is first created. Does not check for an initialization
     * filename or immediately load a playlist. Also broadcasts nothing.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * {@inheritDoc}
     *
     * Cancels the current operation then destroys the service.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled. Only a read or a write during another status is
        // marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (null != this.playlistFile
            &&  (this.playlistFile.isReading()  ||  this.playlistFile.isWriting())) {
                this.playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (null != this.expander
        &&  (this.expander.isRunning()  ||  this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     *
     * Handles intents in a worker thread.
     *
     * @param intent the action may be one of LOAD (load given filename),
     * SAVE (save given filename), EXPAND (expand playlist items save or
     * don't save), CANCEL (the current operation)
     */
    @Override
    protected void onHandleIntent (Intent intent) {
        // Runs on the single worker thread, one intent at a time, in arrival order.
        Playlist playlist = null;
        String action;
        String filename;
        String playlistId;
        Intent broadcast;
        boolean savesAfterExpansion = false;

        if (null != intent) {
            action = intent.getAction();

            if ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.action.LOAD".equals (action)) {

                // Set before the extras are read, so readStatus reports LOADING for the whole
                // load.
                updateStatus (PlaylistStatus.LOADING);
                filename = intent.getStringExtra ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME");
                // The default is 24 hours = 86,400,000 ms. The int product fits below 2^31 and
                // widens to long.
                long threshold = intent.getLongExtra
                        ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                         +(24 /*hours*/ * 60 /*mins*/ * 60 /*sec*/ * 1000 /*millisecs*/));

                if (null != filename  &&  !"".equals (filename)) {
                    playlist = loadPlaylist (filename, threshold);
                    // A cancel is checked before the result is used. A playlist loaded before
                    // CANCEL arrived is dropped, and currentPlaylist is not replaced.
                    if (this.cancelled
                    ||  (null != this.playlistFile  &&  this.playlistFile.isCancelled())
                    ||  (null != this.expander      &&  this.expander.isCancelled())) {
                        updateStatus (PlaylistStatus.CANCELLED_LOADING);
                        broadcastError (filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            broadcast = new Intent();
                            broadcast.setAction ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast (broadcast);
                        }
                    } else {
                        // The STATUS extra tells the reasons apart: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed.
                        broadcast = new Intent();
                        broadcast.setAction ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast (broadcast);
                    }
                } else {
                    updateStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            } else if ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.action.EXPAND".equals (action)) {
                updateStatus (PlaylistStatus.EXPANDING);
                // EXPAND works on currentPlaylist, so it needs an earlier successful LOAD or
                // setCurrentPlaylist.
                playlist = currentPlaylist;
                if (null == playlist) {
                    updateStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                } else {
                    playlistId = playlist.id;
                    // Each of the four ids defaults to 0, which is never a valid resource id.
                    // getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra
                            ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra
                            ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra
                            ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra
                            ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename with SAVE_AFTER_EXPANDING set
                    // still requests a save, and savePlaylist then reports ERROR_SAVING.
                    savesAfterExpansion = (!"".equals (filename)
                                           &&  intent.getBooleanExtra
                                                 ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                  false));
                    if (this.cancelled) {
                        playlist = null;
                        updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                        return;
                    } else if ( null != playlist) {
                        Resources res = getResources();
                        if (null == res) {
                            playlist = null;
                        } else {
                            // Only the id and name go to the constructor. The remaining metadata
                            // is copied onto the expander below.
                            this.expander = new Playlist.PlaylistExpander (playlist.id, playlist.name);
                            if (null == this.expander) {
                                playlist = null;
                            } else {
                                String[] files = res.getStringArray (filesResId);
                                String[] titles = res.getStringArray (titlesResId);
                                String[] descriptions = res.getStringArray (descriptionsResId);
                                String[] trackTypes = res.getStringArray (trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.source = playlist.source;
                                this.expander.category = playlist.category;
                                this.expander.artwork = playlist.artwork;
                                playlist = this.expander.expand
                                  (files,
                                   titles,
                                   descriptions,
                                   trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion never replaces
                    // currentPlaylist.
                    if (null != this.expander  &&  this.expander.isCancelled()) {
                        updateStatus (PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    } else if (null != playlist) {
                        // The status order is EXPANDED, then the broadcast, then the optional
                        // save, which moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        updateStatus (PlaylistStatus.EXPANDED);
                        if (null != playlist) {
                            broadcast = new Intent();
                            broadcast.setAction ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory (Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast (broadcast);
                        }
                        if (savesAfterExpansion) {
                            savePlaylist (playlist, filename);
                        }
                    } else {
                        updateStatus (PlaylistStatus.ERROR_EXPANDING);
                        broadcastError (null, playlistId);
                    }
                }
            } else if ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.action.SAVE".equals (action)) {
                updateStatus (PlaylistStatus.SAVING);
                // A null currentPlaylist ends in ERROR_SAVING and an ERROR broadcast.
                playlist = currentPlaylist;
                filename = intent.getStringExtra ("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME");
                savePlaylist (playlist, filename);
            } else if ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.action.CANCEL".equals (action)) {
                //Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * Handles CANCEL at once, before the intent is queued for the worker thread.
     *
     * @param intent the action may be one of LOAD (load given filename),
     * SAVE (save given filename), EXPAND (expand playlist items save or
     * don't save), CANCEL (the current operation)
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        String action;

        if (null != intent) {
            action = intent.getAction();
            // Handled here on the main thread as soon as it arrives. In onHandleIntent it would
            // only run after the operation it is meant to stop had finished.
            if ("com.callevio.rja3nabdinefhg.Audio112478.PlaylistManager.action.CANCEL".equals (action)) {
                this.cancelled = true;
                if (null != this.playlistFile) {
                    this.playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (null != this.expander) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a running or pending
                // expander.
                stopSelf();
            }
        }

        // Still passed to IntentService, which queues the intent (CANCEL included) and returns its
        // restart mode.
        return  super.onStartCommand (intent, flags, startId);
    }
}
