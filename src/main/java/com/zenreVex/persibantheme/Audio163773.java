/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService and file caching through a bound AudioCacheService.
 * onCreate builds the views and gets the playlist, either straight from resource arrays or by
 * asking Audio163773_PlaylistManager to load or expand it; onStart binds both services and
 * registers three local receivers, and onStop undoes all of that. The fields playlist,
 * audioService and audioCache are shared by the receivers, the service connections, the background
 * cache sync task and the click handlers, and each use checks them for null because services
 * connect asynchronously. Track context-menu actions for setting a track as a ringtone,
 * notification or alarm sound go through a settings-write and storage permission flow that parks
 * the menu group and track index in pendingRequestCode and pendingTrackIndex until the answer
 * arrives.
 */
package com.zenreVex.persibantheme;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and, through
 * setupRecyclerAdapter, the adapter's item-click and context-menu listener, so row taps and long
 * presses come back here as track indexes.
 */
public class Audio163773 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ItemContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs off the UI thread to bring each playlist item's cache record in line with the files on
	 * disk and with the player's state. The caller must set activity before execute, as
	 * cacheConnection does. The result is a Boolean saying whether any record was changed, so that
	 * onPostExecute redraws the list only when needed.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio163773 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Nothing is done, and false is returned, until both the playlist and the bound cache
			// service are present.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCache != null) {
				// Both preferences are read once per run, so a change made while the loop runs
				// takes effect on the next sync.
				boolean autoAcquire = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the player holds another playlist, current becomes the empty item, so
					// atHead is false for every row and no row here is marked playing or paused.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean atHead = audioItem.isSameAs(current);
							// Only items the cache already has a record for are reconciled; the
							// head-of-playlist check below still runs for the others.
							if (activity.audioCache.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCache.getCacheItem(uri);
								if (cacheItem.cached) {
									// Do we still have the file on disk?
									if (!(autoAcquire && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCache.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoAcquire && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCache.setDownloaded(uri, true);
									} else {
										activity.audioCache.setItemState(
											uri,
											CacheItem.CacheState.NONE
										);
									}
									changed = true;
								}
								// The state is read from the record fetched above, after the
								// on-disk reconciliation.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload &&
									cacheState == CacheItem.CacheState.QUEUED) {
									// Queued items are started only when auto-download is on and
									// the item is cacheable and not a live stream; other queued
									// items stay queued.
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCache.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
									(!playingThisPlaylist || !atHead)) {
									activity.audioCache.setItemState(
										uri,
										CacheItem.CacheState.STOPPED
									);
									changed = true;
								}
							}
							// Is it at head of playlist, and current track?
							if (playingThisPlaylist && atHead) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCache.setItemState(
											uri,
											CacheItem.CacheState.STREAMING
										);
									} else {
										activity.audioCache.setItemState(
											uri,
											CacheItem.CacheState.PLAYING
										);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCache.setItemState(
										uri,
										CacheItem.CacheState.PAUSED
									);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the on-disk checks are made, and playback states
					// on the rows are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCache.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCache.getCacheItem(uri);
								if (cacheItem.cached) {
									// Do we still have the file on disk?
									if (!(autoAcquire && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCache.setDownloaded(
											uri,
											false
										);
										changed = true;
									}
								} else if (cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED) {
									if (autoAcquire && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCache.setDownloaded(
											uri,
											true
										);
									} else {
										activity.audioCache.setItemState(
											uri,
											CacheItem.CacheState.NONE
										);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCache;
			}
			// The flag is boxed because the raw AsyncTask passes its result to onPostExecute as an
			// Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			// A cancelled run, which onStop causes, never touches the list, and an unchanged
			// result skips the redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Turns player broadcasts into updates of the seek bar, times, title and buttons, but only
	 * while the player holds this screen's playlist; broadcasts about any other list are dropped
	 * at the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.zenreVex.persibantheme.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
					"com.zenreVex.persibantheme.extra.STATE");
				int playerType = intent.getIntExtra(
					"com.zenreVex.persibantheme.extra.PLAYER_TYPE",
					0);
				// valueOf needs the extra to be the exact name of a PlaybackState constant; any
				// other string makes it throw IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState
					.valueOf(stateName);
				switch (state) {
				// While a track is preparing the title is refreshed, the pause button is shown,
				// and the position is reset to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopStatusBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// Reset the seekbar
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(
							R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopStatusBlink();
					// The title is blanked unless it already shows the no-track text, so a stopped
					// player leaves an empty title rather than the last track's name.
					if (statusText != null) {
						String noTrack = getString(
							R.string.no_track);
						if (!statusText.equals(noTrack)) {
							setTrackTitle(
								"");
						}
					}
					break;
				case Playing:
					// refreshPlayerUi sets the seek bar's maximum and starts the once-a-second
					// progress updater for the now-playing track.
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopStatusBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Pausing makes the current time blink, and the other states stop it through
					// stopStatusBlink.
					if (statusBlinker != null) {
						statusBlinker.start();
					}
					break;
				default:
				}
				// Every state change redraws the list so the rows' play-state markers follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zenreVex.persibantheme.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
						"com.zenreVex.persibantheme.extra.SEEK_POSITION",
						0);
					seekBar.setProgress(seekPosition);
					String text = TimeFormat.format(seekPosition);
					setCurrentTimeText(text);
				}
			} else if ("com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
					"com.zenreVex.persibantheme.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string. When the player is
				// stopped and the title is not already that string, the text is blanked instead,
				// matching the Stopped case above.
				if (text == null || text.length() == 0) {
					String noTrack = getString(
						R.string.no_track);
					text = noTrack;
				} else {
					if (audioService != null &&
						audioService.getPlaybackState() ==
						AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							String noTrack = getString(
								R.string.no_track);
							if (!statusText.equals(noTrack)) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.zenreVex.persibantheme.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zenreVex.persibantheme.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
					"com.zenreVex.persibantheme.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results to this screen: a loaded or expanded playlist
	 * replaces the field playlist and is passed to the player, a missing one triggers expansion,
	 * and errors end the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
				// The player is treated as playing this list when it has no list yet or has the
				// same one; only then does it receive the new object below.
				boolean playing = false;
				if (audioService != null &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist))) {
					playing = true;
				}
				// The modes are read from the settings file before the swap, so the user's choices
				// override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio163773_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adjustPlaylist(playlist);
					setupRecyclerAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The adjusted list is written back through the manager right away.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					// If the player is paused on this list the time blinks, as it would after a
					// Paused broadcast.
					if (audioService != null &&
						isPlaylistPlaying()) {
						if (audioService.getPlaybackState()
							== AudioService.PlaybackState
							.Paused) {
							if (statusBlinker != null) {
								statusBlinker.start();
							}
						}
					}
				}
			} else if ("com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				// With nothing to load, the list is rebuilt from the resource arrays, and the
				// answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				// Same swap as PLAYLIST_LOADED, but without savePlaylist, because expandPlaylist
				// already asks the manager to save after expanding.
				boolean playing = false;
				if (audioService != null &&
					((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(playlist))) {
					playing = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio163773_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adjustPlaylist(playlist);
					setupRecyclerAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
				// Nothing
			} else if ("com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
				// Only ERROR_EXPANDING ends the refresh animation; loading and saving errors are
				// ignored, and a missing status does nothing.
				String status = intent.getStringExtra(
					"com.zenreVex.persibantheme.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
						.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}

		// Keeps the service's current track when it switches to the new playlist
		private void adjustPlaylist(Playlist newPlaylist) {
			// Nothing happens without a bound player or a new list. When the player has no list,
			// the new one is handed over with no index adjustment.
			if (audioService != null && newPlaylist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					// Callers assign the field playlist to newPlaylist before calling, so this
					// comparison is against the new list; when the player already holds an equal
					// list, the index step is skipped.
					Playlist.ensureInitialized();
					if (!servicePlaylist.equals(playlist)) {
						// A player busy with a different playlist is left alone and gets nothing.
						if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}
						// The player's index is kept when its item still matches the playing item.
						// Otherwise the playing item is looked up in the new list, first as an
						// item and then by URI. For example, with index -1 and the playing item's
						// URI at position 2 of the new list, the new list's current index becomes
						// 2.
						int index = servicePlaylist.getCurrentIndex();
						if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
							AudioItem current = audioService.getCurrentItem();
							if (current != null) {
								index = newPlaylist.indexOf(current);
								if (index == -1) {
									index = newPlaylist.indexOfUri(current.uri);
								}
							} else {
								index = -1;
							}
						}
						// An index of -1, or one outside the new list, leaves the new list's
						// current index unchanged.
						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					}
					// The new list takes over the player's state so the rows show it as playing or
					// paused.
					newPlaylist.playbackState = audioService.getPlaybackState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.startPosition = 0;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
			} else if ("com.zenreVex.persibantheme.SetRingtoneService.ERROR"
				.equals(action)) {
			}
		}
	}

	private static boolean enabled = true;
	/**
	 * One static checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not chosen yet; onCreate replaces it with the default title id.
	 */
	int defaultTitleId = -1;
	/**
	 * -1 when no set-as-sound request is waiting. The fields are set together by
	 * ensureStoragePermission and requestWriteSettingsPermission, and cleared together when the
	 * request ends or is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Started by cacheConnection and cancelled by onStop.
	 */
	private Audio163773.PlaylistCacheSyncTask playlistCacheTask;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder tints, replaced by applyToolbarColors during onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBindRequested is set as soon as bindService is called, and serviceBound only once the
	 * connection arrives; onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled on each blink, so it holds the visibility the current-time view will get on the next
	 * tick.
	 */
	private boolean statusVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
	 * once and reset, by whichever of setupRecyclerAdapter or the player connection gets to it
	 * first with both a list and a player present.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;
	private int toolbarColor;
	/**
	 * The last title text set, kept even when the title view is missing, so the receivers and
	 * refreshPlayerUi can compare it with the no-track string; it is saved with the instance
	 * state.
	 */
	private String statusText;
	/**
	 * The track-info dialog's contents, filled by showTrackInfo, read by onPrepareDialog, and
	 * saved and restored so an open dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog shows; it is saved as a
	 * Parcelable so a recreated screen can restart the lookup.
	 */
	AudioItem pendingItem;
	MetadataTask trackInfoTask;
	/**
	 * A stream URI whose metadata is not fetched again by isNewMetadata; it is saved and restored
	 * with the instance state.
	 */
	volatile String lastBadStreamUrl;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	private AudioCacheService audioCache;
	private Playlist playlist;
	private boolean playlistExpandable;
	private boolean refreshPending;
	private boolean retainingInstance;
	private CacheTracker trackLoader;
	/**
	 * True when the refresh animation was asked for before the menu existed; onCreateOptionsMenu
	 * starts it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each tick flips the current-time view between visible and invisible while paused;
	 * stopStatusBlink ends it and leaves the view visible.
	 */
	private BlinkController statusBlinker = new BlinkController(
		new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
					statusVisible ? View.VISIBLE :
						View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});
	/**
	 * Moves the seek bar and current time from the player's position, then reschedules itself
	 * every 1000 ms while the player is playing, so it stops by itself on pause or stop. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int seekPosition = audioService.getCurrentPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				String text = TimeFormat.format(
					seekPosition);
				setCurrentTimeText(text);
			} else {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				// Schedule next update
				seekBar.postDelayed(this, 1000);
			}
		}
	};
	/**
	 * When the player connects, the screen and the player settle on one playlist object, and a
	 * pending auto-play or refresh track is started.
	 */
	private ServiceConnection playerConnection =
		new ServiceConnection() {
		@Override
		public final void onServiceConnected(
			ComponentName name,
			IBinder service) {
			// Everything after this tolerates a null service from serviceReference.
			audioService = (AudioService) ((ServiceBinder) service)
				.serviceReference.get();
			// Set before refreshPlayerUi so a bind requested by playTrackAt is not repeated.
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getPlaybackState() ==
					AudioService.PlaybackState.Paused) {
					if (statusBlinker != null) {
						statusBlinker.start();
					}
				}
			}
			// If the player already has a non-empty copy of this list, the screen adopts the
			// player's object so both share one current index. If the player's list is empty or
			// missing, it gets this screen's list. A different non-empty list is kept.
			if (playlist != null && audioService != null) {
				Playlist loadedPlaylist
					= audioService.getPlaylist();
				if (loadedPlaylist != null &&
					loadedPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(loadedPlaylist)) {
						// The playlists are the same; leave it running
						playlist = loadedPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter
							= (PlaylistAdapter) recyclerView.
							getAdapter();
						if (adapter !=
							null) {
							adapter.setPlaylist(loadedPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// An auto-play track takes priority over a pending refresh, and both are consumed
				// here so setupRecyclerAdapter does not play them again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(
			ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference, and every use of it
			// stays null-checked.
			serviceBound = false;
		}
	};
	/**
	 * When the cache service connects, it is pointed at its data file and loaded, and only then is
	 * the sync task started, since the task reads cache records.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
			IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service)
				.serviceReference.get();
			cacheBound = true;
			audioCache.setCurrentFile(
				"audio_cache.dat");
			audioCache.loadIfNeeded(
				"Audio163773_cache.dat");
			playlistCacheTask = new PlaylistCacheSyncTask();
			playlistCacheTask.activity = Audio163773.this;
			playlistCacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cached loader is dropped with the connection.
			trackLoader = null;
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this,
			"material");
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(
		int backgroundColor,
		int newAccentColor) {
		// -1 means no background swatch, so the controls keep their layout background; the tint is
		// applied either way.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)
				findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(newAccentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventName() {
		// Yields "audio_event": "Audio" lowercased plus the suffix.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * the file at the cache service's path for that name.
	 */
	boolean cacheFileExists(String path) {
		return audioCache != null && path != null && path.length() > 0
			&& new File(audioCache.getCachePath(path)).exists();
	}

	/**
	 * Stores the list's scroll position and, when there is a playlist, the player state and
	 * current track in the activity's private preferences. Called from onPause and before a
	 * refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int currentPosition =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// For example, when the first row is only partly visible and nothing below it is fully
			// shown, the position is NO_POSITION and 0 is stored.
			if (currentPosition == RecyclerView.NO_POSITION) {
				// -1 means there isn't one, so use 0 instead
				currentPosition = 0;
			}
			// These are the activity's private preferences, the same file setupRecyclerAdapter
			// reads listIndex from.
			SharedPreferences prefs = getPreferences(
				Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor =
					prefs.edit();
				if (editor != null) {
					editor.putInt(
						"listIndex",
						currentPosition);
					if (playlist != null) {
						editor.putString(
							"playerState",
							playlist.playbackState
								.name());
						editor.putInt(
							"currentTrack",
							playlist
								.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity as its three listeners, and later
	 * calls only swap the playlist. The scroll position saved under listIndex is then restored,
	 * defaulting to the top.
	 */
	private void setupRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio163773));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)
				recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int topIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(topIndex);
			}
		}
		// An auto-play track, or track 0 for a pending refresh, is started only when the player is
		// stopped, or paused on a different playlist; a player already playing is not interrupted.
		// For example, with autoPlayTrack 4 and the player paused on this same list, nothing plays
		// and the 4 is still discarded.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistChanged =
					!playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(autoPlayTrack);
				} else {
					if (audioService.isPaused()) {
						if (playlistChanged) {
							playTrackAt(autoPlayTrack);
						}
					}
				}
				// We need to clear it since we use it exactly once
				autoPlayTrack = -1;
				refreshPending = false;
			} else if (refreshPending) {
				boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(0);
				} else if (audioService.isPaused()) {
					if (playlistChanged) {
						playTrackAt(0);
					}
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * A named preferences file shared by every screen that opens it, separate from getPreferences,
	 * holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getSettingsPrefs() {
		return getSharedPreferences(
			"com.zenreVex.persibantheme.AudioActivity",
			0);
	}

	/**
	 * The stored name defaults to OFF, and valueOf throws if the stored text is not a constant
	 * name. The fallbacks to the playlist, the player and OFF are used only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSettingsPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String mode = prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * The mode goes to the player, the local playlist, the icon and the settings file in that
	 * order; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
		String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getSettingsPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String mode = prefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Choosing SHUFFLE reshuffles the local list every time. The service's list is shuffled only
	 * when it is another list than the local one, so a shared list is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
		String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.equals(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					// With no local list, the player's list is the only one and is always
					// reshuffled.
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"PLAYLIST_MODE",
					shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * SHUFFLE only re-tints the current drawable in the primary color; every other mode resets the
	 * shuffle drawable and dims it to the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(
			R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleButton.setColorFilter(
					primaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(
					getResources()
						.getDrawable(
						R.drawable
							.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(
					secondaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(
					getResources()
						.getDrawable(
						R.drawable
							.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(
					secondaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary color, ALL_TRACKS the same icon in the
	 * primary color, and ONE_TRACK the repeat-one icon in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(
			R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(
					getResources()
						.getDrawable(
						R.drawable
							.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
					secondaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(
					getResources()
						.getDrawable(
						R.drawable
							.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(
					primaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(
					getResources()
						.getDrawable(
						R.drawable
							.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(
					primaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(
					getResources()
						.getDrawable(
						R.drawable
							.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
					secondaryColor,
					android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The view is looked up on first use and cached; onStop does not clear this field, unlike
	 * titleView and seekBar.
	 */
	private void setCurrentTimeText(String newText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(
				R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newText);
		}
	}

	private void setTotalTimeText(String newText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(
				R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(newText);
		}
	}

	private void setTrackTitle(String newText) {
		// statusText is updated before the view check, so it holds the latest title even when the
		// layout has no title view.
		statusText = newText;
		if (titleView == null) {
			titleView = (TextView) findViewById(
				R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newText);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and then save it to
	 * the JSON file. The new, empty playlist is put in the manager's static slot before the
	 * service starts, and PlaylistManagerReceiver later reads the result back through
	 * getCurrentPlaylist. The refresh animation runs until PLAYLIST_EXPANDED or an expanding error
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.zenreVex.persibantheme.Audio163773.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio163773_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio163773/playlist_635257_417767_163773";
		builder.expandPolicy =
			Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist playlistToExpand = builder.build();
		Audio163773_PlaylistManager.setCurrentPlaylist(playlistToExpand);
		intent.putExtra(
			"com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio163773_track_files);
		intent.putExtra(
			"com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio163773_track_titles);
		intent.putExtra(
			"com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio163773_track_descriptions);
		intent.putExtra(
			"com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio163773_track_types);
		intent.putExtra(
			"com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME",
			"Audio163773_playlist.json");
		intent.putExtra(
			"com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The static slot is set before startService, so the manager saves this screen's current
	 * playlist object.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.zenreVex.persibantheme.Audio163773.PlaylistManager.action.SAVE",
			null,
			this,
			Audio163773_PlaylistManager.class);
		intent.putExtra(
			"com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME",
			"Audio163773_playlist.json");
		Audio163773_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Nothing happens before the time view has been looked up; otherwise the blinker stops and the
	 * view is forced visible so it is not left hidden mid-blink.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null) {
			if (currentTimeView != null) {
				statusBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The menu group picks the action and the item id is the track index, as
	 * onCreateItemContextMenu sets them up. Every handled group returns true even when nothing
	 * happened.
	 */
	private boolean trackContextMenuItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		int groupId = item.getGroupId();
		switch (groupId) {
		// Groups 1 to 3 differ only in the sound type that is set in the end. Write-settings
		// access is checked first, then storage permission; the group number goes along as the
		// request code.
		case 1: {
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(
						1,
						itemId);
				} else {
					requestWriteSettingsPermission(
						1,
						itemId);
				}
			}
			return true;
		}
		case 2: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(
						2,
						itemId);
				} else {
					requestWriteSettingsPermission(
						2,
						itemId);
				}
			}
			return true;
		}
		case 3: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermission(
						3,
						itemId);
				} else {
					requestWriteSettingsPermission(
						3,
						itemId);
				}
			}
			return true;
		}
		// The share text comes from describeNowPlaying and falls back to the listening_to string
		// around the default title when the item yields nothing.
		case 4: {
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String playingText = describeNowPlaying(audioItem);
						if (playingText.length()
							== 0) {
							String defaultTitle = TitleFormatter.format(this, defaultTitleId);
							playingText = getString(R.string.listening_to, defaultTitle);
						}
						shareIntent = new Intent(
							Intent.ACTION_SEND);
						shareIntent.setType(
							"text/plain");
						shareIntent.putExtra(
							Intent.EXTRA_TEXT,
							playingText);
					} else {
						Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;
		}
		// The item is parked in pendingItem, and showDialog(3) leads to onPrepareDialog, which
		// starts the metadata lookup for it.
		case 6: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		// Downloads a cacheable, non-live track and then plays it. A PendingIntent for the player
		// carries the track index, playlist id, manager prefix, title, and a second PendingIntent
		// that reloads the saved playlist; the cache service gets the play intent to fire once the
		// download finishes.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable()
					&& !audioItem.type.isLiveStream()) {
					// Fresh request codes keep these PendingIntents from being matched to earlier
					// ones with equal intents, which would reuse their old extras.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String entryTitle = audioItem.title;
					Intent playIntent = new
						Intent(
						"com.zenreVex.persibantheme.audio.action.PLAY",
						null,
						this,
						AudioService.class);
					playIntent.putExtra(
						"com.zenreVex.persibantheme.extra.TRACK_INDEX",
						itemId);
					playIntent.putExtra(
						"com.zenreVex.persibantheme.extra.PLAYER_TYPE",
						0);
					if (currentPlaylist != null) {
						playIntent.putExtra(
							"com.zenreVex.persibantheme.extra.PLAYLIST_ID",
							currentPlaylist.id);
					}
					String mgrPrefix = Audio163773_PlaylistManager.getActionPrefix();
					playIntent.putExtra(
						"com.zenreVex.persibantheme.extra.PLAYLIST_MANAGER_PREFIX",
						mgrPrefix);
					if (entryTitle != null) {
						if (!entryTitle.isEmpty()) {
							playIntent.putExtra(
								"com.zenreVex.persibantheme.extra.TITLE",
								entryTitle);
						}
					}
					Intent playlistLoadIntent =
						Audio163773_PlaylistManager.
							createLoadIntent(this, "Audio163773_playlist.json");
					int playlistRequestCode =
						IdGenerator.next();
					PendingIntent playlistLoadPendingIntent =
						PendingIntent.getService(
							this,
							playlistRequestCode,
							playlistLoadIntent,
							0);
					playIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYLIST_LOAD_INTENT",
						playlistLoadPendingIntent);
					PendingIntent pendingPlayIntent = PendingIntent.getService(
						this,
						requestCode,
						playIntent,
						0);
					if (pendingPlayIntent != null) {
						// A bound cache service is called directly; otherwise the download is sent
						// to the service as a started-service intent with the same URI and play
						// intent.
						if (audioCache != null) {
							audioCache.download(
								audioItem.uri,
								false,
								true,
								pendingPlayIntent);
						} else {
							// Let the cache service download the file and
							// start playback when it is done
							Intent downloadIntent = new Intent(
								"com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra(
								"com.zenreVex.persibantheme.extra.FROM_URI",
								audioItem.uri);
							downloadIntent.putExtra(
								"com.zenreVex.persibantheme.extra.AUTOPLAY",
								true);
							downloadIntent.putExtra(
								"com.zenreVex.persibantheme.extra.AUTOPLAY_INTENT",
								pendingPlayIntent);
							startService(
								downloadIntent);
						}
						String eventName = getEventName();
						String trackTitle = getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			return true;
		// Downloads only, with no play afterwards, on the same bound-or-started path; live streams
		// and non-cacheable items are skipped.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable()) {
					if (!audioItem.type.isLiveStream()) {
						if (audioCache != null) {
							audioCache.download(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent(
								"com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra(
								"com.zenreVex.persibantheme.extra.FROM_URI",
								audioItem.uri);
							downloadIntent.putExtra(
								"com.zenreVex.persibantheme.extra.AUTOPLAY",
								false);
							startService(downloadIntent);
						}
					}
				}
			}
			return true;
		case 13:
			if (playlist != null) {
				if (audioCache != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCache.cancelDownload(audioItem.uri);
					}
				}
			}
			return true;
		case 14:
		case 15: {
			playTrackAt(itemId);
			String eventName = getEventName();
			String trackTitle = getActivityTitleForAnalytics();
			return true;
		}
		// Pause and stop act only on the player's current track, and only when the player holds
		// this playlist; any other row does nothing but still reports the item as handled.
		case 16:
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.isSamePlaylist(
						audioService.getPlaylist())) {
						// Also only if it's the current track
						if (playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent pauseIntent = new
								Intent(
								audioService
									.getPauseAction(),
								null,
								this,
								audioService
									.getClass());
							startService(pauseIntent);
						}
					}
				}
			}
			return true;
		case 17:
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.isSamePlaylist(
						audioService.getPlaylist())) {
						// Also only if it's the current track
						if (playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent stopIntent = new Intent(
								audioService
									.getStopAction(),
								null,
								this,
								audioService
									.getClass());
							startService(stopIntent);
						}
					}
				}
			}
			return true;
		// On the player's current track the playback seeks to 0 and the cached progress is reset
		// too; on any other track only the cached progress is reset. Both need a bound player, and
		// the list is redrawn when anything changed.
		case 18:
			if (audioService != null) {
				if (playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCache != null) {
							String uri = playlist.getUri(itemId);
							audioCache.setProgress(uri, 0);
						}
						changed = true;
					} else if (audioCache != null) {
						String uri = playlist.getUri(itemId);
						audioCache.setProgress(uri, 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			return true;
		// Deletes the track's cached file, directly or through a DELETE intent when the cache
		// service is not bound.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCache != null) {
						audioCache.deleteCachedFile(audioItem.uri);
					} else {
						Intent deleteIntent =
							new Intent(
							"com.zenreVex.persibantheme.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						deleteIntent.putExtra(
							"com.zenreVex.persibantheme.extra.FROM_URI",
							audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(
						R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (hasPhoneRadio()) {
						menu.add(1, index, 0,
							R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, index, 0,
						R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		String eventName = getEventName();
		String trackTitle = getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio163773_activity_title);
	}

	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data) {
		// Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If
		// access was granted the parked request continues to the storage check; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1) {
					if (pendingTrackIndex != -1) {
						ensureStoragePermission(
							pendingRequestCode,
							pendingTrackIndex);
					}
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode,
			data);
	}

	/**
	 * Needs mounted external storage and a valid non-live track; each refusal shows a toast naming
	 * the sound type. The service gets the item, the playlist's folder and a RingtoneManager type,
	 * and reports back by broadcast.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String from = getSoundTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, from);
						Toast.makeText(this, message, Toast.LENGTH_LONG)
							.show();
					} else {
						// A ringtone is refused on devices without a phone radio.
						if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
							return;
						}

						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.AUDIO_ITEM",
							audioItem);
						setRingtoneIntent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						setRingtoneIntent.putExtra("com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String from = getSoundTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, from);
			Toast.makeText(this, message, Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException(
				"Invalid type: " +
					ringtoneType);
		}
		return getString(nameId);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The local current index is set before anything else, so a tap still moves the highlight when
	 * the player is not bound. The item comes from the adapter, and a missing item or player stops
	 * here.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(
			audioService.getPlayAction(),
			null,
			this,
			audioService.getClass());
		intent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", index);
		startService(intent);
		// We will need to pull the new title
		titleView = null;
		// If the player is not connected yet, it is bound with the same play intent and
		// onServiceConnected refreshes the screen; otherwise the screen is refreshed at once.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(
				intent,
				playerConnection,
				Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerUi();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Track entries always have a row index as their id, so id -1 means another kind of menu
		// item.
		if (id != -1) {
			return trackContextMenuItemSelected(item);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		Intent intent;
		int id = view.getId();
		// Play hands this playlist to the player and starts the local current index, or 0 without
		// a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				int currentIndex = 0;
				if (playlist != null) {
					currentIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.zenreVex.persibantheme.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE",
					0);
				startService(intent);
				String eventName = getEventName();
				String trackTitle = getActivityTitleForAnalytics();
			}
			return;
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(
					audioService.getPauseAction(),
					null, this,
					audioService.getClass());
				startService(intent);
			}
			return;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(
					audioService.getStopAction(),
					null, this,
					audioService.getClass());
				startService(intent);
			}
			return;
		} else if (id == R.id.prev) {
			// Previous and next go to the player when it holds this playlist; otherwise only the
			// local index moves and the list is redrawn, without starting playback.
			if (isPlaylistPlaying()) {
				intent = new Intent(
					audioService.getPreviousAction(),
					null, this,
					audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
				}
			}
			return;
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				intent = new Intent(
					audioService.getNextAction(),
					null, this,
					audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
				}
			}
			return;
		} else if (id == R.id.indicator_shuffle) {
			// Toggle shuffle
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(
						R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(
						R.string.audio_shuffle_is_off));
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			// Cycle repeat mode
			Playlist.RepeatMode repeatMode =
				getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK,
					getString(
						R.string.repeating_current_song));
				break;
			case ALL_TRACKS:
				setRepeatMode(
					Playlist.RepeatMode.OFF,
					getString(
						R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS,
					getString(
						R.string.repeating_all_songs));
				break;
			default:
				break;
			}
			return;
		}
	}

	/**
	 * Builds the share text. With no title the URI alone is used, without the extras. Example:
	 * title "Song", album "A", no artist, year "2000" gives "Song (A, 2000)", followed by " " and
	 * the URI for remote items; the result goes through the listening_to string, and an empty
	 * one stays empty, so callers use the default title.
	 */
	private String describeNowPlaying(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			title = audioItem.title;
			if (title == null || title.length() == 0) {
				title = audioItem.uri;
				if (title == null || title.length() == 0) {
					title = "";
				}
			} else {
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				if (audioItem.album != null) {
					if (audioItem.album.length() > 0) {
						hasAlbum = true;
					}
				}
				if (audioItem.artist != null) {
					if (audioItem.artist.length() > 0) {
						hasArtist = true;
					}
				}
				if (audioItem.year != null) {
					if (audioItem.year.length() > 0) {
						hasYear = true;
					}
				}
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += audioItem.album;
						if (hasArtist) {
							title += ", " +
								audioItem.artist;
						}
						if (hasYear) {
							title += ", " +
								audioItem.year;
						}
					} else {
						if (hasArtist) {
							title += audioItem.artist;
							if (hasYear) {
								title += ", " +
									audioItem.year;
							}
						} else {
							if (hasYear) {
								title += audioItem.year;
							}
						}
					}
					title += ")";
				}
				// The remote address is appended after the title and extras for URL items,
				// separated by one space.
				if (audioItem.isUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}

	/**
	 * Sets up the controls and list, restores saved state, and gets the playlist. An expandable
	 * playlist is loaded through the manager, while a fixed one is built from the resource arrays
	 * and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio163773_activity_title);

		ViewStub controls =
			(ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			// The controls layout replaces the stub; if inflating yields nothing the stub is
			// hidden.
			controls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout.
			controls.setInflatedId(View.NO_ID);
			View inflatedView = controls.inflate();
			if (inflatedView == null) {
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(
				R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(
				R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(
			R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(
			R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(
			R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(
			R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView =
			(RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The default title id is chosen only once, while the field is still -1.
		if (defaultTitleId == -1) {
			defaultTitleId = TitleFormatter.getDefaultTitleId(this);
		}

		boolean trackInfoPending = false;
		// The keys here must match those written in onSaveInstanceState; missing booleans read as
		// false and missing strings as null.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
				.getBoolean(
				"ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadStreamUrl = savedInstanceState
				.getString(
				"LastBad7Html");
			pendingItem =
				savedInstanceState
					.getParcelable(
					"GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState
				.getString(
				"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
				.getString(
				"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
				.getString(
				"TrackInfoArtist");
			trackInfoYear = savedInstanceState
				.getString(
				"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
				.getString(
				"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
				.getString(
				"TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState
					.getInt(
					"TrackInfoScrollY",
					0);
			statusText = savedInstanceState
				.getString(
				"StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
				.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
				.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState
				.getBoolean(
				"PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(
				"AutoPlayTrack",
				-1);
			intent.getBooleanExtra(
				"fromNotification",
				false);
		}

		refreshPending = false;
		// Unless the manager is already loading or expanding, an expandable playlist is loaded
		// through it, and a fixed one is built straight from the resource arrays.
		boolean managerBusy = Audio163773_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerBusy) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio163773_track_types,
				R.array.Audio163773_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Refresh once a day, or right away when track info is pending
				long maxAge = 1000 * 60 * 60 * 24; // once a day
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			} else {
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio163773/playlist_635257_417767_163773";
				builder = builder.fromResources(
					this,
					R.array.Audio163773_track_files,
					R.array.Audio163773_track_titles,
					R.array.Audio163773_track_descriptions,
					R.array.Audio163773_track_types);
				builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				setupRecyclerAdapter();
			}
		} else {
			// While the manager is still busy, the playlist arrives later by broadcast. The flags
			// are computed only on a fresh start, since saved state already restored them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio163773_track_types,
					R.array.Audio163773_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio163773_PlaylistManager.isExpanding(
				this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(
			R.id.contentAdLayout);

		AdHelper.loadBanner(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * -1 means no swatch color: the primary tint then comes from the toolbar theme's primary text
	 * color, or stays unchanged when that theme attribute is missing. The secondary tint starts
	 * equal to the primary and is derived from the theme when one exists. All control icons and
	 * time texts are then re-tinted.
	 */
	private void applyToolbarColors(int newPrimaryColor) {
		if (newPrimaryColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				newPrimaryColor = ThemeUtils.getPrimaryTextColor(
					ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = newPrimaryColor;
			}
		} else {
			primaryColor = newPrimaryColor;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.getThemedContext(this, themeResId),
				primaryColor
			);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(
				primaryColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(
				primaryColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(
				primaryColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(
				primaryColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(
				secondaryColor,
				PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(
				secondaryColor,
				android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(
				primaryColor);
		}
	}

	/**
	 * Dialog 2 shows track info and keeps its inflated view for onPrepareDialog; closing it either
	 * way clears showingTrackInfo. Dialog 3 is the progress shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(
				this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(
				R.string.track_info_dialog_title)
				.setView(
				trackInfoView)
				.setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
						int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling aborts the lookup and removes the dialog, so the next
					// showDialog(3) builds a new one and onPrepareDialog runs for it again; with
					// no task running, cancelling does nothing.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar when enabled and removed otherwise; the refresh item
		// survives only for expandable playlists.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// A refresh started before the menu existed begins animating now.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu,
			false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(
			R.id.contentAdLayout);

		AdHelper.loadBanner(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		// Dropping the player reference keeps late broadcasts or callbacks from using it on a
		// destroyed screen.
		audioService = null;
		// The blinking stops with the screen; a new one starts its own.
		statusBlinker.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent resultIntent = null;
		AudioService service = null;
		boolean done = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				service = audioService;
				resultIntent = new Intent(
					service.getStopAction(), null, this,
					audioService.getClass());
				startService(resultIntent);
			}
			done = true;
			break;
		case R.id.share:
			String text = "";
			// A prepared player supplies its now-playing text, ignored when it is the no-track
			// string, plus the remote address for URL items. Otherwise the local current item is
			// described, and an empty result falls back to the default title.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
					text = getString(
						R.string.listening_to,
						title);
				}
				AudioItem serviceItem = audioService.getCurrentItem();
				if (serviceItem != null && serviceItem.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += serviceItem.uri;
				}
			} else {
				if (playlist != null &&
					playlist.getCurrentIndex() != -1) {
					AudioItem audioItem =
						playlist.getCurrentItem();
					text = describeNowPlaying(audioItem);
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
					TitleFormatter.format(this, defaultTitleId));
			}
			Intent shareIntent = new Intent(
				Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(
				Intent.EXTRA_TEXT,
				text);
			startActivity(shareIntent);
			done = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(
				Playlist.ShuffleMode.SHUFFLE,
				null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(
				Playlist.ShuffleMode.SEQUENTIAL,
				null);
			break;
		case R.id.repeat_mode_all:
			// Repeat choices apply only when a playlist exists; without one the item is passed to
			// the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					null);
				done = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					null);
				done = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF,
					null);
				done = true;
			}
			break;
		case R.id.refresh:
			// The scroll position is saved before the list is rebuilt.
			savePlaylistState();
			expandPlaylist();
			String eventName = getEventName();
			String trackTitle = getActivityTitleForAnalytics();
			done = true;
			break;
		case R.id.goto_current_track:
			// Scrolls to the current track, or shows a toast when there is no playlist or no
			// current track.
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
			break;
		}
		if (!done) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll position and current track for the next
		// setupRecyclerAdapter.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem item = null;
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle;
						if (title == null ||
							title.length() == 0) {
							title = getString(
								R.string.track_has_no_title);
						}
						titleText.setText(title);
					}

					View artistHeading =
						trackInfoView
							.findViewById(
							R.id.artist_heading);
					View artistLine =
						trackInfoView.findViewById(
							R.id.artist_line);
					TextView artistText = (TextView)
						trackInfoView.findViewById(
							R.id.artist_text);
					if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(
								View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(
								View.VISIBLE);
						}
						if (artistText != null) {
							String artist = trackInfoArtist;
							artistText.setText(
								artist);
							artistText.setVisibility(
								View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(
								View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(
								View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(
								View.GONE);
						}
					}

					View albumHeading = trackInfoView
						.findViewById(
							R.id.album_heading);
					View albumLine = trackInfoView
						.findViewById(
							R.id.album_line);
					TextView albumText = (TextView)
						trackInfoView.findViewById(
							R.id.album_text);
					if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(
								View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(
								View.VISIBLE);
						}
						if (albumText != null) {
							String album = trackInfoAlbum;
							albumText.setText(album);
							albumText.setVisibility(
								View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(
								View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(
								View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(
								View.GONE);
						}
					}

					View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
					View yearLine = trackInfoView
						.findViewById(R.id.year_line);
					TextView yearText = (TextView)
						trackInfoView.findViewById(
							R.id.year_text);
					if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(
								View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(
								View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(
								View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading =
						trackInfoView
							.findViewById(
							R.id.shoutcast_heading);
					View shoutcastLine =
						trackInfoView.findViewById(
							R.id.shoutcast_line);
					TextView shoutcastText = (TextView)
						trackInfoView.findViewById(
							R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(
								View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(
								View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(
								trackInfoShoutcast);
							shoutcastText.setVisibility(
								View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(
								View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(
								View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(
								View.GONE);
						}
					}

					View descriptionHeading =
						trackInfoView
							.findViewById(
							R.
								id.description_heading);
					View descriptionLine =
						trackInfoView.findViewById(
							R.id.description_line);
					TextView descriptionText = (TextView)
						trackInfoView.findViewById(
							R.id.description_text);
					if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading
								.setVisibility(
								View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(
								View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(
								trackInfoDescription);
							descriptionText.setVisibility(
								View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(
									R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the restored description has not
								// been laid out yet, so an immediate scrollTo would have nothing
								// to scroll.
								scrollView.post(
									new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(
											0,
											trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading
								.setVisibility(
								View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(
								View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(
								View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			// With no item, for example after a cancel, a failure runnable is posted instead of
			// starting a lookup.
			if (pendingItem == null) {
				if (handler != null) {
					handler.post(new Audio163773_TrackInfoFailure(this));
				}
				return;
			}
			// Live streams get a stream-info task unless the URI is the remembered bad stream; the
			// callback receives the item it was started for.
			if (pendingItem.type.isLiveStream()) {
				// A stream URI equal to lastBadStreamUrl is not fetched again; the dialog opens with an
				// empty result.
				if (isNewMetadata(pendingItem.uri)) {
					final AudioItem currentTrack = pendingItem;
					final StreamInfoTask.DownloadCallback
						listener = new Audio163773_StreamInfoCallback(this, currentTrack);
					StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(currentTrack.uri);
				} else {
					showTrackInfo(
						pendingItem,
						LoadResult.empty());
				}
				return;
			}
			final AudioItem currentTrack = pendingItem;

			final InfoCallback
				listener = new Audio163773_TrackInfoCallback(this, currentTrack);

			// Asset paths are prefixed with the playlist folder when one is set. A screen recreated
			// while looking up has no playlist until it loads; the folder is its key.
			if (currentTrack.isAsset()) {
				AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
				trackInfoTask = assetInfoTask;
				try {
					String filename = currentTrack.uri;
					String folder = playlist != null ? playlist.folder : "Audio163773/playlist_635257_417767_163773";
					// For example, folder "F" and uri "a.mp3" open asset "F/a.mp3"; a null or
					// empty folder uses the uri as it is.
					if (folder != null && !"".equals(folder)) {
						filename = folder + "/" + filename;
					}
					AssetFileDescriptor afd = getAssets().openFd(filename);
					assetInfoTask.execute(afd);
				} catch (IOException e) {
					e.printStackTrace();
					trackInfoTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Audio163773_TrackInfoFallback(this, currentTrack));
					}
				}
			} else {
				MetadataLoadTask metaTask = new MetadataLoadTask(listener);
				trackInfoTask = metaTask;
				metaTask.execute(currentTrack.uri);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Null is never new. Any other URI is new unless it equals lastBadStreamUrl.
	 */
	private boolean isNewMetadata(String uri) {
		if (uri != null) {
			if (!uri.equals(lastBadStreamUrl)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears the lookup state at once, then on the handler removes the progress dialog and fills
	 * the info fields. With a non-empty result the title gets the stream title after two line
	 * separators, and the status block lists online or offline, listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are always blanked, and dialog 2 then shows
	 * them.
	 */
	void showTrackInfo(final AudioItem forTrack,
		final LoadResult result) {
		pendingItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (result != null &&
						result != LoadResult.empty()) {
						String lineSeparator =
							System.getProperty("line.separator");
						if (result.getStreamTitle().length() > 0) {
							trackInfoTitle = forTrack.title +
								lineSeparator +
								lineSeparator +
								result.getStreamTitle();
						} else {
							trackInfoTitle = forTrack.title;
						}
						trackInfoShoutcast = getString(
							R.string.metadata_status_offline);
						if (result.status != 0) {
							trackInfoShoutcast = getString(
								R.string.metadata_status_online);
						}
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(
							R.string.metadata_current_listeners,
							result.currentListeners,
							result.uniqueListeners);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(
							R.string.metadata_peak_listeners,
							result.peakListeners);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(
							R.string.metadata_max_listeners,
							result.maxListeners);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(
							R.string.metadata_bitrate,
							result.bitrate);
					} else {
						trackInfoTitle = forTrack.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription =
						forTrack.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					String uri =
						forTrack.uri;
					Audio163773.this.isNewMetadata(uri);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(
					pendingTrackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(
					pendingTrackIndex,
					RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio163773_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					long maxAge = 1000 * 60 * 60 * 24; // once a day
					startPlaylistLoad(maxAge);
				}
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

		// The player is bound with a START intent once per start. serviceBindRequested stops a
		// second bind while a connection is pending, for example one already requested by
		// playTrackAt.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent(
				"com.zenreVex.persibantheme.audio.action.START",
				null,
				this,
				AudioService.class);
			startIntent.putExtra("com.zenreVex.persibantheme.extra.PLAYER_TYPE",
				0);
			bindService(
				startIntent,
				playerConnection,
				Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService's result becomes the flag, so a refused bind is tried again on the next
			// onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// clears the field, so start and stop pairs never register twice.
		if (audioServiceReceiver == null) {
			// Register audio receiver
			IntentFilter audioFilter = new IntentFilter(
				"com.zenreVex.persibantheme.broadcast.STATE_CHANGED");
			audioFilter.addAction(
				"com.zenreVex.persibantheme.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction(
				"com.zenreVex.persibantheme.broadcast.POSITION_CHANGED");
			audioFilter.addAction(
				"com.zenreVex.persibantheme.broadcast.TRACK_CHANGED");
			audioFilter.addAction(
				"com.zenreVex.persibantheme.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
				new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
					audioServiceReceiver,
					audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Register ringtone receiver
			IntentFilter intentFilter = new IntentFilter(
				"com.zenreVex.persibantheme.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
				"com.zenreVex.persibantheme.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
				new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
					setRingtoneReceiver,
					intentFilter);
			}
		}

		if (playlistReceiver == null) {
			// Register playlist receiver
			IntentFilter intentFilter = new IntentFilter(
				"com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver =
				new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
					playlistReceiver, intentFilter);
			}
		}
		refreshPlayerUi();
	}

	/**
	 * The seek bar is looked up on every call because onStop clears it. When the player holds this
	 * playlist, the seek range, times, title and buttons follow the player; otherwise all controls
	 * reset to 0:00 and the no-track title.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The player's title replaces the shown one only when nothing is shown yet or
					// the no-track text is showing, so an error message stays visible.
					if (titleView == null) {
						String playingTitle = audioService.getNowPlayingText();
						setTrackTitle(playingTitle);
					} else {
						if (statusText == null) {
							String playingTitle = audioService.getNowPlayingText();
							setTrackTitle(playingTitle);
						} else {
							String noTrack = getString(R.string.no_track);
							if (statusText.equals(noTrack)) {
								String playingTitle = audioService.getNowPlayingText();
								setTrackTitle(playingTitle);
							}
						}
					}
					int seekPosition = audioService.getCurrentPosition();
					String text = "0:00";
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						text = TimeFormat.format(
							seekPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					text = "0:00";
					// A duration of -1 shows 0:00 as the total time.
					if (duration != -1) {
						text = TimeFormat.format(duration);
					}
					setTotalTimeText(text);

					if (audioService.isPlaying()) {
						// Schedule update
						seekBar.postDelayed(
							progressUpdater,
							1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks only while the player still holds this playlist, but the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								// Make sure that we are the active item before processing
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								String text = TimeFormat.format(progress);
								setCurrentTimeText(text);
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
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				boolean playing = false;
				updatePlayPauseButtons(playing);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				String playingTitle = getString(R.string.no_track);
				setTrackTitle(playingTitle);
				stopStatusBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * true shows pause and hides play, but only when the player holds this playlist. For example,
	 * a Preparing broadcast for another list still leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlayControl = playing;
		if (playing) {
			if (!isPlaylistPlaying()) {
				showPlayControl = false;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlayControl) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlayControl) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the player holds this screen's playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlaylistPlaying() {
		boolean playing = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					playing = true;
				}
			}
		}
		return playing;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// An expandable list is saved unless the manager is already saving or expanding it.
			if (!Audio163773_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		// A pending or lost connection is unbound too; clearing both flags lets the next onStart
		// bind again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing the views makes later updates look them up again in the next start.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * One Toast is reused, so each new message replaces the text of the previous one; null or
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		boolean writeSettings = true;
		// Write-settings access needs a runtime grant only from Android M on; below that it is
		// always treated as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		}
		return writeSettings;
	}

	/**
	 * The manager reloads the saved JSON playlist when it is younger than maxAge milliseconds; its
	 * answer arrives through PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
			"com.zenreVex.persibantheme.Audio163773.PlaylistManager.action.LOAD",
			null,
			this,
			Audio163773_PlaylistManager.class);
		intent.putExtra(
			"com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME",
			"Audio163773_playlist.json");
		intent.putExtra(
			"com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(intent);
	}

	/**
	 * The menu group doubles as the permission request code, which onRequestPermissionsResult maps
	 * to a sound type.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
								Audio163773.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				};
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission already granted; menu group 1-3 maps to ringtone, notification, alarm
			switch (requestCode) {
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
			}
			// The request has run at once, so nothing stays parked.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * After the user confirms, the system write-settings page for this package opens with request
	 * code 50, and onActivityResult continues the parked request. Cancelling clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent writePermIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writePermIntent.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(writePermIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		};
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, listener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Only a telephony service reporting PHONE_TYPE_NONE counts as no radio; a missing service is
	 * treated as having one.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * With the menu item present the progress view expands now; without it the request is
	 * remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean hasRefreshAction = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			hasRefreshAction = false;
		}
		startProgressWhenReady = hasRefreshAction;
	}

	/**
	 * Also clears the remembered request, so a menu created later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
}
