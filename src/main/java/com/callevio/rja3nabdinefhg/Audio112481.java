/*
 * Runs an audio player screen: it builds or loads a playlist of tracks described by resource
 * arrays, lists them in a RecyclerView, and drives playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService keeps per-track cache records. Playback state
 * comes back through broadcast receivers registered in onStart and unregistered in onStop, which
 * update the seek bar, play and pause buttons, title line and track rows. Loading, expanding and
 * saving the playlist run in Audio112481_PlaylistManager, which passes results back through its
 * static current playlist plus a broadcast. Shuffle and repeat modes persist in shared preferences
 * and are applied to both the local and the service playlist. Context menu entries set system
 * sounds after permission prompts, share text, manage cached files, or open a track info dialog
 * filled by background metadata tasks.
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

import java.io.File;
import java.io.IOException;

public class Audio112481 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextListener {
	private static boolean initialized = true;
	
	/**
	 * Static, so one checker serves every instance of this screen; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.ReachabilityChecker parentNavigator = new AndromoActivity.ReachabilityChecker();
	
	/**
	 * Set only when onToolbarSwatchReady gets a real background color (not -1); used to paint the
	 * music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation, and the Stopped state and now-playing broadcasts compare it with the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Filled by audioServiceConnection and cleared in onDestroy; most callers test it for null
	 * because playback commands can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache service connecting and onStop unbinding it; guards unbindService so
	 * it is called only for a live binding.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheCleanupTask cacheCleanupTask;

	/**
	 * Inflated once per creation of dialog 2 in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved in onSaveInstanceState and replayed by a posted
	 * scrollTo when dialog 2 is prepared; reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by a lookup callback or showTrackInfo and rendered by
	 * onPrepareDialog(2); an empty or null field hides its heading, line and text views.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; set by the context menu before showDialog(3), cleared
	 * when the lookup completes, fails or is canceled. It is saved as a parcelable so onCreate can
	 * tell that a lookup was under way.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URL of the last live stream whose lookup returned no ShoutcastInfo; isNewBadHtml compares
	 * against it so the same failing fetch is not repeated. Declared volatile so a write made on
	 * another thread is seen by the thread reading it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track list must be expanded by the playlist manager; selects the load
	 * path in onCreate, the refresh in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service connects or the track list refreshes; each of
	 * those paths clears it, and onCreate and onPause reset it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
	 * action is removed; start and stop of the refresh animation check it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it; also saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set only when the playlist is
	 * expandable.
	 */
	private boolean refreshActionPending;
	/**
	 * True while dialog 2 is open or about to reopen after recreation; both close paths of the
	 * dialog clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 means not yet read; onCreate fills it from ColorUtil, and the share paths turn it into a
	 * display name when no track text exists.
	 */
	int defaultTextColor = -1;

	/**
	 * The pending permission type is 1 for ringtone, 2 for notification sound and 3 for alarm
	 * sound, and -1 when nothing waits; with the pending track index it carries a request across
	 * the settings screen or the permission prompt.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed on each onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Starting colors, replaced by applyThemeColors from the toolbar swatch or theme; the inactive
	 * color is used for shuffle and repeat when they are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound follows the audio connection callbacks; serviceBindRequested stops onStart and
	 * playTrackAt from binding again while a bind is still pending. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the context menu entries for system sounds and sharing and the share action
	 * in the options menu; both the menu builder and the selection handler check them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio112481_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Example: title "Intro", album "Live", artist "Band" gives "Intro (Live, Band)", followed by
	 * a space and the URL when isRemote() is true. With no title, only the URL is used, and
	 * parentheses never appear.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String msg = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				msg = title;

				// Append album, artist and year in parentheses
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum  = album  != null && album .length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear   = year   != null && year  .length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					msg = msg + " (";
					if (hasAlbum) {
						msg = msg + album;
						if (hasArtist) {
							msg = msg + ", " + artist;
						}
						if (hasYear) {
							msg = msg + ", " + year;
						}
					}
					else if (hasArtist) {
						msg = msg + artist;
						if (hasYear) {
							msg = msg + ", " + year;
						}
					}
					else if (hasYear) {
						msg = msg + year;
					}
					msg = msg + ")";
				}

				// Add any URL
				if (audioItem.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += audioItem.uri;
				}
			}
			else {
				// With no title the URI alone is used; with neither, msg stays empty and the
				// listening_to format gets an empty argument.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					msg = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, msg);
	}

	/**
	 * Turns AudioService broadcasts into UI updates; every action is ignored unless the service is
	 * playing this screen's playlist, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.callevio.rja3nabdinefhg.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.callevio.rja3nabdinefhg.extra.STATE");
					// Enum.valueOf throws if the state extra is missing or names no PlaybackState
					// constant, so the service must send one of the enum names.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Playing:
						updateProgressUi();
						updatePlayPauseButtons(true);
						// The blinker may have left the time view invisible while paused, so
						// playing stops it and forces the view visible again.
						if (currentTimeBlinker != null && currentTimeView != null) {
							currentTimeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (currentTimeBlinker != null) {
							currentTimeBlinker.start();
						}
						break;
					// A new track is starting: its title is taken from the service, and the seek
					// bar and current time restart at 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (currentTimeBlinker != null && currentTimeView != null) {
							currentTimeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop drops the cached seek bar, so a Stopped broadcast arriving later
						// looks it up again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (currentTimeBlinker != null && currentTimeView != null) {
							currentTimeBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped player blanks the title unless the title already reads
						// no_track, which keeps that hint visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Rows show per-track playback state, so every state change redraws the list.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.callevio.rja3nabdinefhg.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position arrives in the same units as the seek bar progress and is
						// formatted by TimeFormat for the time label.
						int seekPos = intent.getIntExtra("com.callevio.rja3nabdinefhg.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					}
				}
				else if ("com.callevio.rja3nabdinefhg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.callevio.rja3nabdinefhg.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track hint; non-empty text is blanked if the
					// service is stopped and the title is not already no_track, matching the
					// Stopped case above.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				}
				else if ("com.callevio.rja3nabdinefhg.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.callevio.rja3nabdinefhg.broadcast.ERROR".equals(action)) {
					// Service errors replace the title line; a null message leaves the title as it
					// was.
					String msg = intent.getStringExtra("com.callevio.rja3nabdinefhg.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	/**
	 * Listens for the two results broadcast by SetRingtoneService; each is matched and returns
	 * without changing the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.callevio.rja3nabdinefhg.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results; on LOADED and EXPANDED it takes the manager's
	 * static current playlist, reapplies the saved modes, and redraws the list and icons.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced. It is true only when the service exists
				// and either has no playlist or holds one isSameAs this playlist; for example a
				// service playing another screen's list gives false, so that playback is not
				// replaced.
				boolean updateAudioService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();
				Playlist saved = Audio112481_PlaylistManager.getCurrentPlaylist();
				if (saved != null) {
					playlist = saved;
					// Modes from preferences override whatever the loaded playlist carried, so
					// toggles made while loading are kept.
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getSavedPlaylistMode());
					updateRepeatIcon(getSavedRepeatMode());
					// Loaded playlists are saved back at once; expanded ones are saved by the
					// manager itself because expandPlaylist sets SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (audioService != null && updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateProgressUi();
					// If the service was paused on this playlist, the time label resumes blinking
					// as it would after a fresh bind.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (currentTimeBlinker != null) {
							currentTimeBlinker.start();
						}
					}
				}
			}
			else if ("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the full expansion runs instead, which also
				// starts the refresh animation.
				expandPlaylist();
			}
			else if ("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateAudioService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistMode playlistMode = getSavedPlaylistMode();
				Playlist saved = Audio112481_PlaylistManager.getCurrentPlaylist();
				if (saved != null) {
					playlist = saved;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(getSavedPlaylistMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (audioService != null && updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws if the status extra names no PlaylistStatus
					// constant. Only ERROR_EXPANDING is acted on, by ending the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track if it plays the same tracks
	private void syncServicePlaylist(Playlist saved) {
		// If the service holds a playlist that neither isEqualTo nor isSameAs the loaded one, the
		// method returns before setPlaylist, so another screen's playback is left alone.
		if (audioService != null && saved != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// The selection history is cleared before any index is carried over.
				Playlist.clearHistory();
				// Callers assign playlist = saved first, so this compares the service playlist
				// against the loaded one; equal playlists skip index repair.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSameAs(saved)) {
						return;
					}
					// The index to keep is the service's current index, unless it is -1 or points
					// at a different track than the one playing. Then the playing item is searched
					// in the loaded list, first as an item and then by URI; for example a track
					// that moved from index 2 to 5 after expansion is found at 5.
					int newIndex = current.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.isSameTrack(current.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							newIndex = saved.indexOf(audioItem);
							if (newIndex == -1) {
								newIndex = saved.indexOf(audioItem.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}
					// A -1 or out-of-range result leaves the loaded playlist's own current index
					// in place.
					if (saved.isValidIndex(newIndex)) {
						saved.setCurrentIndex(newIndex);
					}
				}
				// The loaded playlist takes over the service's playback state so rows and buttons
				// reflect what is playing.
				saved.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(saved);
			audioService.startPosition = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * Reconciles cache records with the playlist off the UI thread: it clears stale downloaded
	 * flags, queues auto downloads, and sets the playing item's state. The activity field must be
	 * set before execute; the result is a Boolean telling onPostExecute whether rows need
	 * redrawing.
	 */
	final class CacheCleanupTask extends AsyncTask {
		Audio112481 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both cache policies are read once per run so every item in this pass sees the
				// same settings.
				boolean keepCached = CachePolicy.isKeepCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another list, an empty item is compared instead, so
					// no row here counts as the current item.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem audioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop tests isCancelled on each step so cancel(true) from onStop ends the
					// scan between items.
					for (int cx = 0; cx < count && !isCancelled(); ++cx) {
						AudioItem item = activity.playlist.getItem(cx);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameTrack(audioItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded flag is cleared when cached files are not to be
								// kept or when the file at the cache path no longer exists.
								if (cacheItem.downloaded && (!keepCached || activity.cacheService == null || url == null || url.length() <= 0
										|| !new File(activity.cacheService.getPath(url)).exists())) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.CacheItemState state = cacheItem.state;
								// Queued items are downloaded automatically only if auto download
								// is enabled and the item is downloadable and not a live source.
								if (autoDownload && state == CacheItem.CacheItemState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED when paused; a stopped service leaves
							// it as set above.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int cx = 0; cx < count && !isCancelled(); ++cx) {
						AudioItem item = activity.playlist.getItem(cx);
						if (item != null) {
							String url = item.uri;
							if (!activity.cacheService.contains(url)) {
								continue;
							}
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.downloaded && (!keepCached || activity.cacheService == null || url == null || url.length() <= 0
									|| !new File(activity.cacheService.getPath(url)).exists())) {
								activity.cacheService.setDownloaded(url, false);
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
			// doInBackground returns a Boolean, so the result unboxes here.
			boolean changed = (Boolean)result;
			// A canceled task leaves the list alone, since the activity may be stopping.
			if (!isCancelled()) {
				if (changed) {
					if (activity.trackList != null) {
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int fg) {
		// -1 means the swatch has no background color, leaving the controls bar as it was.
		if (bg != -1) {
			toolbarColor = bg;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(fg);
	}

	/**
	 * A foreground color of -1 derives the active color from the toolbar theme; a real color is
	 * used as is.
	 */
	private void applyThemeColors(int fg) {
		// -1 means: take the foreground color from the toolbar theme
		if (fg == -1) {
			int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (style != 0) {
				activeColor = ThemeUtils.toActiveColor(ThemeUtils.getThemeColor(this, style));
			}
		}
		else {
			this.activeColor = fg; 
		}
		
		// The inactive color starts equal to the active one and is replaced only when the toolbar
		// theme resolves, so both stay defined without a theme.
		inactiveColor = activeColor;
		int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (style != 0) {
			inactiveColor = ThemeUtils.toInactiveColor(ThemeUtils.getThemeColor(this, style), activeColor);
		}
		
		// Transport buttons, title and times take the active color; shuffle and repeat take the
		// inactive color until updateShuffleIcon or updateRepeatIcon recolors them for their mode.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}
	
	/**
	 * The view is looked up lazily and cached; onStop and playTrackAt null the cache, and
	 * updateProgressUi treats a null cache as a cue to refresh the title from the service.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setTrackTitle; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables such as
	 * removeDialog and showDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Seeds the manager with an empty playlist carrying this screen's key, saved modes and owner
	 * class, then asks it to expand the resource arrays into tracks and save the result to the
	 * JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until
	 * then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio112481_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio112481/playlist_564716_550641_112481";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.playlistMode = getSavedPlaylistMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio112481_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio112481_track_files);
		intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio112481_track_titles);
		intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio112481_track_descriptions);
		intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio112481_track_types);
		intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME", "Audio112481_playlist.json");
		intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * The static current playlist is set before the service starts, so the manager saves this
	 * screen's playlist and not a stale one.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.action.SAVE", null, this, Audio112481_PlaylistManager.class);
		intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME", "Audio112481_playlist.json");
		Audio112481_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to read the saved JSON file, passing the maximum age to use; the answer
	 * comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.action.LOAD", null, this, Audio112481_PlaylistManager.class);
		intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.FILENAME", "Audio112481_playlist.json");
		intent.putExtra("com.callevio.rja3nabdinefhg.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text == null || text.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		// Play hands this screen's playlist to the service and starts the current index, or 0 if
		// there is no playlist, so pressing play takes over from any other list.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.callevio.rja3nabdinefhg.extra.TRACK_INDEX", index);
				intent.putExtra("com.callevio.rja3nabdinefhg.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
			return;
		}
		if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (viewId == R.id.prev) {
			// Prev and next go through the service only while it plays this playlist; otherwise
			// they just move the local selection and redraw the rows without starting playback.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) { 
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		if (viewId == R.id.indicator_shuffle) {
			// The toggle reads the persisted mode, not the playlist field, so it agrees with the
			// checked menu item.
			if (getSavedPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		if (viewId == R.id.indicator_repeat) {
			// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			Playlist.RepeatMode mode = getSavedRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			return;
		}
	}
	
	/**
	 * On connect it refreshes progress, restarts the blinker if paused, and merges playlists: a
	 * non-empty service playlist isSameAs this one is adopted so both share one object, an empty
	 * or missing one receives this playlist, and a different non-empty one is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateProgressUi();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (currentTimeBlinker != null) {
					currentTimeBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					if (playlist.isSameAs(current)) {
						// Adopting the service's instance keeps its current index and shuffle
						// order, and the adapter is pointed at it too.
						playlist = current;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// A pending auto play starts track 0 now that commands can reach the service.
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Icons follow the persisted modes, not the service playlist's modes.
			updateShuffleIcon(getSavedPlaylistMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service switches to this screen's cache file before a new cleanup task
	 * scans the playlist against it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio112481_cache.dat");
			cacheCleanupTask = new CacheCleanupTask();
			cacheCleanupTask.activity = Audio112481.this;
			cacheCleanupTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Disconnect drops the cache session along with the bound flag.
			cacheSession = null;
		}
	};

	// Toggles the current time view on and off while playback is paused
	private BlinkController currentTimeBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (currentTimeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flips the flag after each call, so successive calls alternate visible and
				// invisible.
				currentTimeVisible = !currentTimeVisible;
			}
		}		
	});
	/**
	 * Visibility the blinker applies on its next call.
	 */
	private boolean currentTimeVisible = false;

	/**
	 * Moves the seek bar and time label to the service's position and reposts itself every 1000 ms
	 * while the service is playing; it stops when playback stops, the seek bar is gone or the
	 * service is null. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Before API 23 there is no runtime grant for system settings, so writing is taken as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE means no voice
	 * radio, which rules out setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Stores the pending request and asks the user to open the system screen for writing settings
	 * for this package, with request code 50 so onActivityResult can resume the chain. Cancel, the
	 * negative button or dismissing the dialog clears the pending values.
	 */
	private void requestWriteSettingsAccess(final int permissionType, final int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent pIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri pUri = Uri.parse("package:com.callevio.rja3nabdinefhg");
							pIntent.setData(pUri);
							startActivityForResult(pIntent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * Second link of the system sound chain: with storage permission granted it sets the sound at
	 * once and clears the pending values; otherwise it asks for WRITE_EXTERNAL_STORAGE, first
	 * through a rationale dialog when the platform recommends one, and onRequestPermissionsResult
	 * finishes the job.
	 */
	private void requestStorageAccess(final int permissionType, final int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio112481.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				// The permission type doubles as the request code
				ActivityCompat.requestPermissions(Audio112481.this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionType);
			}
		}
		else {
			// Types 1, 2 and 3 map to the ringtone, notification and alarm sound types; any other
			// type only clears the pending values.
			switch (permissionType) {
			case 1:
				setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * One listener serves both buttons, telling them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, yesNoListener)
			.setNegativeButton(android.R.string.cancel, yesNoListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position holds an
	 * item, the item is not live, and, for a ringtone, that the device has phone service. Each
	 * failure shows a toast and returns; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the sound type.
	 */
	private void setSystemSound(int position, int soundType) {
		String storageState = Environment.getExternalStorageState();
	    if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
	    	Toast.makeText(Audio112481.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	    	return;
	    }
		
		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem == null) {
				Toast.makeText(Audio112481.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioItem.source.isLive()) {
				Toast.makeText(Audio112481.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				return;
			}
		}
		else {
			Toast.makeText(Audio112481.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Check for phone service if it's a ringtone
		if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
	    	Toast.makeText(Audio112481.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    	return;
		}
		
		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.callevio.rja3nabdinefhg.SetRingtoneService.AUDIO_ITEM", audioItem);
		serviceIntent.putExtra("com.callevio.rja3nabdinefhg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(serviceIntent);
	}
	
	/**
	 * Only the three RingtoneManager types used by the menu are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}
	
	/**
	 * Expanding the refresh item's action view shows the busy state; if the menu isn't built yet
	 * the request is remembered in progressPending.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true; // the refresh menu item might not have been created yet
		}
	}
	
	/**
	 * progressPending is cleared even when no menu item exists, so a later menu creation does not
	 * restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Sets the mode on the local playlist and on the service playlist, shuffling the local one
	 * when SHUFFLE is chosen. The service playlist is shuffled only when it doesn't hold the same
	 * items as the local one, so a shared playlist is not shuffled twice. The mode is committed to
	 * preferences and an optional toast is shown.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String msg) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist current = audioService != null ? audioService.getPlaylist() : null;
		if (current != null) {
			current.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				if (playlist == null || !current.hasSameItems(playlist)) {
					current.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		
		// Save the new setting to the app prefs
		SharedPreferences prefs = getSharedPreferences("com.callevio.rja3nabdinefhg.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so getSavedPlaylistMode returns the new value at
				// once.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show the toast message if there is one
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
		
	}
	
	/**
	 * Applies the mode to the service and the local playlist, updates the icon, commits it to
	 * preferences and shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		
		// Save the new setting to the app prefs
		SharedPreferences prefs = getSharedPreferences("com.callevio.rja3nabdinefhg.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Show the toast message if there is one
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Returns false until the service connects or while the local playlist is null.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Make sure the service is playing this activity's playlist
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Saves the first fully visible row (0 when none is) plus, if a playlist exists, its playback
	 * state name and current index to this activity's preferences; refreshTrackList scrolls back
	 * to the saved row.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions from the adapter are ignored.
		if (index >= 0) {
			playTrackAt(index);
		}
	}
	
	/**
	 * The selection is moved before the adapter is asked for the item, so a missing item still
	 * leaves the index changed. With the service ready, it gets this playlist, a start position of
	 * 0 and no auto resume, then a play intent for the index; if not yet bound, the same intent is
	 * used to bind.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get the audio item
		AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem == null) {
			return;
		}
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.callevio.rja3nabdinefhg.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the cached title view makes the next updateProgressUi refresh the title from
			// the service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the row saved by savePlaybackState.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio112481));
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped, or paused on another playlist; for example a service paused on
				// this same list is left paused and auto play is dropped.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back. The track info entry is added only when the row has an
	 * item, and the ringtone entry only on devices with phone service.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasPhoneService()) { // phone service is needed for ringtone to work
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
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the row position; -1 marks an entry not built by onCreateItemContextMenu,
		// so it goes to super.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// System sound groups first make sure settings can be written, then ask for storage
		// access; both steps keep the type and row in the pending fields.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestStorageAccess(1, index);
				}
				else {
					requestWriteSettingsAccess(1, index);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStorageAccess(2, index);
				}
				else {
					requestWriteSettingsAccess(2, index);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStorageAccess(3, index);
				}
				else {
					requestWriteSettingsAccess(3, index);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Dialog 3 shows a progress spinner, and its onPrepareDialog starts the lookup
					// for this item.
					gettingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 14:
			playTrackAt(index);
			break;
		case 15:
			playTrackAt(index);
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				// Share the URL or whatever user was listening to
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Share text comes from getNowPlayingText; an empty result falls back to a
						// line built from the default color's display name.
						String text = getNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ColorUtil.getDisplayName(this, defaultTextColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				// Launch the intent if we have it
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 11:
			// Groups 11 and 12 download a downloadable, non-live item, with auto play on for 11
			// and off for 12; without a bound cache service the request goes to AudioCacheService
			// as an intent.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, true);
					}
					else {
						Intent intent = new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.callevio.rja3nabdinefhg.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.callevio.rja3nabdinefhg.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false, false);
					}
					else {
						Intent intent = new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.callevio.rja3nabdinefhg.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.callevio.rja3nabdinefhg.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 16:
			// Pause and stop apply only to the row the service is playing from this playlist;
			// other rows do nothing.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else {
						Intent intent = new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.callevio.rja3nabdinefhg.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		case 18:
			// Group 18 resets progress to 0: the playing row also seeks the player to 0, other
			// rows only reset the cache record. Rows are redrawn only if something changed.
			if (audioService != null && playlist != null) {
				boolean update;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.uriAt(index), 0);
					}
					update = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.uriAt(index), 0);
					update = true;
				}
				else {
					update = false;
				}
				if (update) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Resumes the stored request only if both pending values survived; leaving the
				// screen without the grant clears them.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStorageAccess(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the permission type passed to requestPermissions, so 1 to 3 select
		// the sound type; a denied or empty result does nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending values are cleared whatever the result, so a later unrelated grant cannot reuse
		// a stale row.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When an expandable screen returns from the background, the manager's saved status
		// decides the refresh: EXPANDED re-runs the expansion and SAVED reloads the file with a
		// one-day maximum age.
		if (playlistExpandable) {
			AdController.resume();
			PlaylistStatus status = Audio112481_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
 
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu submenu = modeMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.PlaylistMode mode = getSavedPlaylistMode();
				MenuItem modeSelection = submenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeSelection != null) {
					modeSelection.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int repeatItemId = 0;
				switch (repeatMode) {
				case OFF:
					repeatItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					repeatItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeSelection = submenu.findItem(repeatItemId);
				if (modeSelection != null) {
					modeSelection.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

    	// Configure the Share button
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// Configure the Refresh button
		if (refreshActionPending) {
			// The refresh item is kept only for expandable playlists, and a spinner requested
			// earlier through progressPending starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio112481_activity_title);
		
		// Initialize views
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated controls with the id declared in their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// The fixed-size flag assumes row changes do not resize the RecyclerView itself.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		// use a linear layout manager since the items will all stack vertically
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (defaultTextColor == -1) {
        	defaultTextColor = ColorUtil.getDefaultColor(this);
        }

		// Track info was showing or being fetched before the activity was recreated
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress or an open info dialog counts as pending track info, which
			// forces a fresh playlist load below.
			trackInfoPending = gettingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		autoPlayPending = false;
		// If the manager is idle, an expandable list is loaded from file, with a one-day maximum
		// age or 0 when track info is pending; otherwise the playlist is built straight from the
		// resource arrays.
		if (!Audio112481_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio112481_track_types, R.array.Audio112481_track_files);
			if (playlistExpandable) {
				refreshActionPending = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? AlarmManager.INTERVAL_DAY : 0L);
			}
			else {
				// Build the playlist directly from the resources
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio112481/playlist_564716_550641_112481";
				builder = builder.withResources(this, R.array.Audio112481_track_files, R.array.Audio112481_track_titles, R.array.Audio112481_track_descriptions, R.array.Audio112481_track_types);
				builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				builder.playlistMode = getSavedPlaylistMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		}
		else {
			// While the manager is busy its broadcast will deliver the playlist; a fresh start
			// only needs the expandable flags, and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				refreshActionPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio112481_track_types, R.array.Audio112481_track_files);
			}
			if (Audio112481_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdController.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes the colors come from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	}
	
	private int displayRotation = -1;

	@Override
	public void onSaveInstanceState(Bundle outState){
		// Keys must match those read in onCreate; the scroll offset is stored only while the info
		// dialog is open.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Pick up any pending change to the podcast preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the audio service and the cache service once per start; onStop unbinds them and
		// clears both flags, allowing a new bind on the next start.
		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.callevio.rja3nabdinefhg.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.callevio.rja3nabdinefhg.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.callevio.rja3nabdinefhg.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start observing broadcasts for changes
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.rja3nabdinefhg.broadcast.STATE_CHANGED");
			filter.addAction("com.callevio.rja3nabdinefhg.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callevio.rja3nabdinefhg.broadcast.POSITION_CHANGED");
			filter.addAction("com.callevio.rja3nabdinefhg.broadcast.TRACK_CHANGED");
			filter.addAction("com.callevio.rja3nabdinefhg.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.rja3nabdinefhg.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callevio.rja3nabdinefhg.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callevio.rja3nabdinefhg.Audio112481.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Before the service connects this disables the seek bar; onServiceConnected runs it again
		// once the service is known.
		updateProgressUi();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here preserves the list position and playback state before the screen can be
		// killed.
		savePlaybackState();
		autoPlayPending = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is still saving or expanding it.
		if(playlistExpandable && !Audio112481_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// cancel(true) ends the cleanup loop at its next isCancelled check and keeps onPostExecute
		// from touching the rows.
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		if(serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if(audioServiceReceiver != null) {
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
		// Cached views are dropped so the next start looks them up again from the current layout.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel the metadata lookup if still running
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfoItem = null;
		
		audioService = null;
	}

	/**
	 * The stored name defaults to SEQUENTIAL and is parsed with Enum.valueOf, which throws for an
	 * unknown name; the fallback chain below is reached only when getSharedPreferences returns
	 * null.
	 */
	private Playlist.PlaylistMode getSavedPlaylistMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.callevio.rja3nabdinefhg.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restore from app prefs
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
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
	 * Any mode other than SHUFFLE is drawn as sequential with the inactive color; SHUFFLE keeps
	 * the current drawable and only switches to the active color.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			default:
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same lookup as getSavedPlaylistMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.callevio.rja3nabdinefhg.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Restore from app prefs
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * ONE_TRACK uses its own drawable; OFF and ALL_TRACKS share the repeat drawable and differ
	 * only in color, inactive or active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
			default:
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		case R.id.share:
			// With a track in the service, the share text is its now-playing line (unless that is
			// no_track) plus the URI of a remote item; otherwise the local current item is
			// described; an empty result falls back to the default color's display name.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1){
				AudioItem audioItem = playlist.getCurrentItem();
				text = getNowPlayingText(audioItem);
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ColorUtil.getDisplayName(this, defaultTextColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		// Shuffle entries leave handled false, so super also receives the selection after the mode
		// changes.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat entries act only when a playlist exists; otherwise super gets the selection.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	private void updateProgressUi() {
		// The seek bar is looked up on every call because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a service playing this playlist the bar is disabled and nothing else
			// changes.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				return;
			}
			else {
				seekBar.setEnabled(true);
			}
			// With a track loaded, the bar's max becomes the duration and the labels show the
			// position and duration, or 0:00 when either is -1; the progress updater is posted
			// only while playing.
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormat.format(duration));
				}
				else {
					setTotalTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only while this playlist plays; the time label
					// follows the thumb in either case.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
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
		}
	}
	
	/**
	 * Play shows whenever this screen isn't actively playing its own list; for example paused, or
	 * playing another screen's list, shows play and hides pause.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Figure out if we are playing our playlist
		boolean current = isPlaying && isPlayingCurrentPlaylist();
				
		// Play button is visible if not playing, else gone
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (current) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Pause is visible if playing, else gone
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (current) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 shows the saved track info; each field's heading, line and text are hidden when
		// the field is empty, and the title falls back to the track_has_no_title string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the lookup for gettingTrackInfoItem; with no item it just removes
			// itself.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					// A live stream is fetched over HTTP only if its URL is not the last one that
					// failed; a repeat failure, or a null URL, goes straight to showTrackInfo with
					// empty stream info.
					if (isNewBadHtml(item.uri)) {
						gettingTrackInfoItem = item;
						TrackInfoTaskListener callback = new TrackInfoTaskListener() {
							@Override
							public void onUrlLookupCanceled(TrackInfoTask task, Object result) {
								gettingTrackInfoItem = null;
								metadataTask = null;
								if (handler != null) {
									// removeDialog is posted rather than called directly, so it
									// runs after the current prepare and show of the dialog have
									// finished.
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}

							@Override
							public void onUrlLookupComplete(TrackInfoTask task, Object result) {
								ShoutcastInfo info = ShoutcastInfo.empty();
								if (result instanceof ShoutcastInfo) {
									info = (ShoutcastInfo)result;
								}
								else {
									// Any result other than ShoutcastInfo marks this URL as bad,
									// so the next request for it skips the fetch.
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						}; 
						HttpMetadataTask task = new HttpMetadataTask(callback);
						metadataTask = task;
						task.execute(item.uri);
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					gettingTrackInfoItem = item;
					TrackInfoTaskListener callback = new TrackInfoTaskListener() {
						@Override
						public void onUrlLookupCanceled(TrackInfoTask task, Object result) {
							gettingTrackInfoItem = null;
							metadataTask = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}

						@Override
						public void onUrlLookupComplete(TrackInfoTask task, Object result) {
							// When the lookup yields no AudioItem, the playlist's own item
							// supplies the fields; the description always comes from the playlist
							// item.
							AudioItem metadata = result instanceof AudioItem ? (AudioItem)result : item;
							trackInfoTitle = metadata.title;
							trackInfoAlbum = metadata.album;
							trackInfoArtist = metadata.artist;
							trackInfoYear = metadata.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							metadataTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								// The progress dialog is removed before the info dialog opens,
								// both on the UI thread through the handler.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};

					// Asset tracks are opened by path, prefixed with the playlist folder when one
					// is set, for example folder "music" and uri "a.mp3" gives "music/a.mp3";
					// other items pass their URI to LocalTrackInfoTask.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						metadataTask = task;
						try {
							String folder = playlist.folder;
							String filename = item.uri;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets()
								.openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfoItem = null;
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
					else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
						metadataTask = task;
						task.execute(item.uri);
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is a cancelable spinner whose cancel listener stops the lookup and clears its
		// state; dialog 2 inflates the track info layout into trackInfoView for onPrepareDialog to
		// fill.
		switch (id) {
		case 3: {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		}
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK and cancel both clear showingTrackInfo, so a later recreation doesn't
						// reopen the dialog.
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
		}
		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Fills the info fields for a live stream and opens dialog 2 on the UI thread. With stream
	 * info, the song title follows the item title after two line breaks and the status block lists
	 * online state, listeners, peak, maximum and bitrate; artist, album and year are left empty.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "", title, description;
					// An empty ShoutcastInfo, the value used when no stream data was obtained,
					// keeps the plain title and an empty status block.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							title = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						}
						else {
							title = item.title;
						}
						// A non-zero online is shown as online.
						if (shoutcastInfo.online != 0) {
							shoutcast = getString(R.string.metadata_status_online) + lineSeparator;
						}
						else {
							shoutcast = getString(R.string.metadata_status_offline) + lineSeparator;
						}
						shoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator;
						shoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else {
						title = item.title;
					}
					String artist = "";
					String album = "";
					String year = "";
					description = item.description;
					trackInfoTitle = title;
					trackInfoAlbum = album;
					trackInfoArtist = artist;
					trackInfoYear = year;
					trackInfoScrollY = 0;
					trackInfoDescription = description;
					trackInfoShoutcast = shoutcast;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}
	
	// True unless this URL is the one whose last lookup failed
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
}
