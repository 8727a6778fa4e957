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
 * A service that loads, saves and expands playlists in a background thread.
 * Playlists are kept as private files of the app. Calling startService will
 * launch the service and send one of several possible actions.
 * <ul>
 * <li>
 * {@link #ACTION_LOAD} will load a playlist from private file by passing
 * Intent extra {@link #EXTRA_FILENAME} and possibly extra
 * {@link #EXTRA_MAX_AGE_MILLISECS}. The playlist is not loaded if
 * the file doesn't exist or the file is older than {@link #EXTRA_MAX_AGE_MILLISECS},
 * which is a day by default.
 * </li>
 * <li>
 * {@link #ACTION_SAVE} will save the current playlist to the private file
 * by passing Intent extra {@link #EXTRA_FILENAME}. There is only
 * one {@link #currentPlaylist}, which starts out <code>null</code>, so make sure to set
 * {@link #currentPlaylist} before starting the service. If {@link #EXTRA_FILENAME}
 * is <code>null</code> or empty or if {@link #currentPlaylist} is <code>null</code>, an
 * error is broadcast.
 * </li>
 * <li>
 * {@link #ACTION_EXPAND} will expand the current playlist and then save it
 * if intent extra {@link #EXTRA_SAVE_AFTER_EXPANDING} is <code>true</code>.
 * </li>
 * <li>
 * {@link #ACTION_CANCEL} will cancel currently running service by setting
 * flag {@link #cancelled} and stopping any running loader or expander.
 * </li>
 * </ul>
 */
public class Audio112479_PlaylistManager extends IntentService {
	/**
	 * Load a playlist file.
	 */
	static final String ACTION_LOAD = "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.action.LOAD";
	/**
	 * Save the current playlist.
	 */
	static final String ACTION_SAVE = "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.action.SAVE";
	/**
	 * Expand the current playlist.
	 */
	static final String ACTION_EXPAND = "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.action.EXPAND";
	/**
	 * Broadcast that a playlist has been saved to a private file in
	 * internal storage. Extra {@link #EXTRA_FILENAME} will contain the private 
	 * filename.
	 */
	static final String ACTION_PLAYLIST_SAVED = "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast that a playlist has been loaded into {@link #currentPlaylist}.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast that a playlist was not loaded into {@link #currentPlaylist}.
	 * This could happen if the file didn't exist or it was too old as
	 * determined by extra {@link #EXTRA_MAX_AGE_MILLISECS}
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast that current playlist has just been expanded. Extra
	 * {@link #EXTRA_PLAYLIST_ID} will contain the playlist ID.
	 */
	static final String ACTION_PLAYLIST_EXPANDED = "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast that loading, saving or expanding a playlist failed or was
	 * cancelled. Extra {@link #EXTRA_FILENAME} may contain the private filename
	 * and extra {@link #EXTRA_PLAYLIST_ID} the playlist ID.
	 */
	static final String ACTION_ERROR = "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.broadcast.ERROR";
	/**
	 * Cancel current running service.
	 */
	static final String ACTION_CANCEL = "com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager.action.CANCEL";
	/**
	 * String extra of the name of a playlist file stored as a private file in
	 * internal storage.
	 */
	static final String EXTRA_FILENAME = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME";
	/**
	 * Extra boolean flag indicating whether to save the playlist after
	 * expanding. If true, and extra {@link #EXTRA_FILENAME} is not empty, 
	 * the expanded playlist is saved to a private file in internal storage only
	 * if the playlist expands properly.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum age of file allowed to load as determined
	 * when an action of type {@link #ACTION_LOAD} is received.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The current loaded or expanded playlist. 
	 */
	private static volatile Playlist currentPlaylist;

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Initial status is UNKNOWN.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads the last status saved in the shared preferences.
	 * @param context Context used to open the shared preferences.
	 * @return The saved status, or UNKNOWN if none was saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The status is kept in shared preferences so other components can ask for it without
		// binding to the service. The stored string must be a PlaylistStatus constant name, as
		// written by setStatus, or valueOf throws IllegalArgumentException.
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				"com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			String statusStr = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			savedStatus = PlaylistStatus.valueOf(statusStr);
    	}
		return savedStatus;
	}

	/**
	 * These checks read the persisted status, so they reflect the last setStatus call from any
	 * instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = getStatus(context);
    	return (savedStatus == PlaylistStatus.LOADING ||
    			savedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = getStatus(context);
    	return (savedStatus == PlaylistStatus.SAVING ||
    			savedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = getStatus(context);
    	return (savedStatus == PlaylistStatus.EXPANDING);
	}

	public Audio112479_PlaylistManager() {
		super("Audio112479_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write can finish. Loading is cancelled
		// through the loader state, and any expander that is running or waiting is stopped.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isReading() || loader.isWriting())) {
			loader.state = 
					Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			boolean saveAfterExpanding = false;
			long maxAgeMillis;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load playlist
				setStatus(PlaylistStatus.LOADING);
				Playlist loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms. This fits in an int
				// before it is widened to long.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				// With a null or empty name nothing is opened. The error broadcast then carries no
				// filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// let any listening activities know that playlist is loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a load that succeeded and was
							// not cancelled.
							currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// let any listening activities know that playlist was
						// not found, stale or could not be read
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing was loaded: STALE,
						// NOT_FOUND or ERROR_LOADING. It is FRESH if the loader returned null.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(broadcastIntent);
					}
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// save the current playlist
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist checks for a null playlist and a null or empty filename itself, and
				// broadcasts ERROR_SAVING in those cases.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				// expand the current playlist; also are we supposed to save it after expanding?
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field so a setPlaylist call during expansion
				// does not change which playlist is expanded.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;

					String playlistID = playlist.id;

					// Each ID must name a string-array resource, because getStringArray is called
					// on all four; 0 is not a valid resource ID.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saving can be requested with no name;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// Stored in the field so a CANCEL handled in onStartCommand or
							// onDestroy can stop this expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);

								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								expandedPlaylist = 
										expander.
											expand(files, titles, descriptions, trackTypes).
											getPlaylist();
							}
						}
					}
					else {
						expandedPlaylist = null;
					}
					// Cancellation takes priority over any result the expander returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null) {
						// EXPANDED is set and broadcast before any save, so the status then moves
						// on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							// extra EXTRA_PLAYLIST_ID contains playlist ID
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// finish the saving part
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
		// intent arrives. onHandleIntent runs queued intents one at a time, so it would only see
		// CANCEL after the current work had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = 
						Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (expander != null) expander.cancel();
			// stopSelf() without a start ID ends the service even while other intents are still
			// queued.
			stopSelf();
		}
		// The CANCEL intent is still queued, and it does nothing when it reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Try to load playlist only if file exists and is fresh enough.
	 * @param filename The filename of the private playlist file.
	 * @param maxAgeMillis The maximum interval (in milliseconds) between current
	 * system time and the timestamp saved in filename.
	 * @return A loaded Playlist or null if file doesn't exist or is too old;
	 * {@link #status} will also have been set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {

					// A negative age means timestamp is later than now, and such a file is
					// treated as stale. When maxAgeMillis is 0 or less, no age check is made. For
					// example, with a limit of 86,400,000 a file modified 90,000,000 ms ago is
					// STALE.
					final long fileAgeMillis = now - loader.timestamp;
					if (maxAgeMillis > 0 && 
							(fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// FRESH is set even if load returns null; the caller then broadcasts
						// NOT_LOADED.
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Save the current playlist to a new or existing private playlist file.
	 * @param playlist The playlist to save; cannot be null.
	 * @param filename String name of new or existing private playlist file; cannot be null
	 * or empty.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so a cancel can reach the loader. onDestroy does not cancel it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// extra EXTRA_FILENAME contains saved filename
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(broadcastIntent);
					// Returning here skips the shared error path below, which every failed check
					// and every IOException reaches.
					return;
				} catch (final IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Write current status to a shared preference in the application's
	 * private data directory.
	 * @param newStatus The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is also updated because broadcastError and onDestroy read it. commit writes
		// synchronously, so getStatus sees the new value as soon as this returns.
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(
			"com.callevio.rja3nabdinefhg.Audio112479.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast that loading, saving or expanding a playlist failed or was
	 * cancelled, so any interested activities can clean up the progress
	 * dialog if necessary.
	 * 
	 * @param filename if not null, the filename of the playlist file that
	 * couldn't be loaded or saved.
	 * @param playlistID if not null, the ID of the playlist that couldn't
	 * be expanded.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS contains the current status, such as ERROR_LOADING,
		// ERROR_SAVING, ERROR_EXPANDING or one of the CANCELLED statuses
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.sendBroadcast(broadcastIntent);
	}

	static final String EXTRA_PLAYLIST_ID = 
			"com.callevio.rja3nabdinefhg.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = 
			"com.callevio.rja3nabdinefhg.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = 
			"com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
			"com.callevio.rja3nabdinefhg.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.callevio.rja3nabdinefhg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.callevio.rja3nabdinefhg.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
