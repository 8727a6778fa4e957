/*
 * Runs playlist loading, expanding and saving as queued background work: callers send intents
 * carrying an action and extras, and results come back as broadcasts carrying a file name,
 * playlist id or status name. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static query helpers can report progress from any ContextWrapper. The
 * loaded or expanded playlist is kept in a static field shared with the rest of the package. A
 * load must put a playlist there before an expand can work on it, and an expand can chain into a
 * save; a cancel arrives through onStartCommand and is checked after each long step.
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

public class Audio112480_PlaylistManager extends IntentService {
	/**
	 * The status is stored as the enum constant's name under this file and key; setStatus writes
	 * it and readStatus parses it back with valueOf.
	 */
	private static final String PREFS_NAME = "com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager";
	private static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.callevio.rja3nabdinefhg.Audio112480.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These two keys are private, so only this class can name them; when absent, onHandleIntent
	 * reads the resource ids as 0.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callevio.rja3nabdinefhg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	//Current state, also persisted in SharedPreferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//Worker objects for loading/saving and expanding.
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile. Nothing resets it, so after a cancel every later load or
	 * expand in the same service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance; a successful load or expand sets it, and
	 * expand and save read it.
	 */
	private static volatile Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_PLAYLIST_MANAGER_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * These helpers read the persisted value, not the field, so they work without a service
	 * instance and keep reporting a status until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	public Audio112480_PlaylistManager() {
		super("Audio112480_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		//Stop a running load, but let a save in progress finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
				playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
			
		// A pending or running expansion is cancelled regardless of status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//A cancel is handled here, before it is queued for onHandleIntent().
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// stopSelf ends the service, and onDestroy then cancels the loader and expander again.
			stopSelf();
		}
		
		// Every intent, including a cancel, is passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only if the file loads without being cancelled or failing and is fresh
	 * enough; otherwise null, with status NOT_FOUND, ERROR_LOADING or STALE, or still LOADING when
	 * the loader stops without an exception.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before load(), so the time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Example: with maxAge 86,400,000 (one day) and a file stamped 90,000,000 ms
					// before now, age exceeds maxAge and the result is STALE; a timestamp later
					// than now gives a negative age, also STALE.
					long age = now - playlistStore.timestamp;
					//A non-positive maxAge means any age is accepted.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null list or a null or empty file name goes straight to ERROR_SAVING with an error
	 * broadcast. Success broadcasts PLAYLIST_SAVED and returns early so the error path below is
	 * skipped.
	 */
	private void savePlaylist(Playlist list, String fileName) {
		if (list != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(list);
			if (playlistStore == null) {
				return;
			}
			
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
		    	Intent intent = new Intent();
		    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
			    intent.addCategory(Intent.CATEGORY_DEFAULT);
			    intent.putExtra(EXTRA_FILENAME, fileName);

			    sendBroadcast(intent);
			    return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The field is updated first; commit() then writes synchronously on the calling thread, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus thisStatus) {
		this.status = thisStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) {
			return;
		}
		prefsEditor.putString(PREFS_PLAYLIST_MANAGER_STATUS, thisStatus.name());
		prefsEditor.commit();
	}
	
	/**
	 * The current status name is always included so receivers can tell which step failed; file
	 * name and id are added only when non-null.
	 */
	private void broadcastError(String extraFilename, String extraId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
	    if (extraFilename != null) {
	    	intent.putExtra(EXTRA_FILENAME, extraFilename);
	    }
		
	    if (extraId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, extraId);
	    }
		
		sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before validation so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName =  intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
			
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
			else {
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked first, so a playlist loaded before the cancel is
				// discarded and not published.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					    // Assigned before the broadcast so receivers can read it through
					    // getCurrentPlaylist.
					    currentPlaylist = playlist;
					    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					    
					    sendBroadcast(broadcastIntent);
					}
				}
				else {
			    	Intent broadcastIntent = new Intent();
			    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // Carries the status loadPlaylist left behind, letting receivers tell STALE
				    // from NOT_FOUND or ERROR_LOADING.
				    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				    
				    sendBroadcast(broadcastIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Snapshot of the shared playlist, so a later change to currentPlaylist does not
			// affect this run.
			final Playlist playlistBeingExpanded = currentPlaylist;
			if (playlistBeingExpanded != null) {
				final String playlistBeingExpandedId = playlistBeingExpanded.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Only an empty file name blocks saving here; a null name still lets the flag
				// through, and savePlaylist then ends in ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}			
				
				Playlist expandedPlaylist = null;
				// A cancel received before expansion starts ends the step at once.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistBeingExpanded.id);
					return;
				}
				else if (playlistBeingExpanded != null) {
					Resources myResources = getResources();
					if (myResources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlistBeingExpanded.id, playlistBeingExpanded.name);
						
						if (playlistExpander != null) {
							
							String[] mediaArray = myResources.getStringArray(filesResId);
							String[] titleArray = myResources.getStringArray(titlesResId);
							String[] descriptionArray = myResources.getStringArray(descriptionsResId);
							String[] trackTypesArray = myResources.getStringArray(trackTypesResId);
								
							// The id and name go through the constructor; the remaining metadata
							// is copied from the source playlist.
							playlistExpander.description = playlistBeingExpanded.description;
							playlistExpander.source = playlistBeingExpanded.source;
							playlistExpander.category = playlistBeingExpanded.category;
							playlistExpander.artwork = playlistBeingExpanded.artwork;
							expandedPlaylist = playlistExpander.expand(mediaArray, titleArray, descriptionArray, trackTypesArray).getPlaylist();
						}
					}
				}

				// Expander cancellation takes precedence over any result it produced.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistBeingExpandedId);
				}
				else {
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistBeingExpandedId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
					    	Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
						    // The expanded playlist replaces the shared one before receivers are
						    // told.
						    currentPlaylist = expandedPlaylist;
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						    
						    sendBroadcast(broadcastIntent);
						}
						
						//Only an expanded playlist is saved.
						if (saveAfterExpanding) {
							// savePlaylist sets SAVING itself, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist or no file name, this ends as ERROR_SAVING with an error
			// broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			//Already handled in onStartCommand().
		}		
	}
}
