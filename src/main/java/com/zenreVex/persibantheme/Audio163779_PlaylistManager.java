/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Progress and outcome
 * are recorded as a PlaylistStatus, both in a field and in private shared preferences, so the
 * static query methods let other components check progress without a service reference. Results go
 * out as local broadcasts: loaded, not loaded, expanded, saved or error. The static
 * currentPlaylist carries a playlist from a load into later expand and save requests. A CANCEL
 * intent is handled in onStartCommand on the main thread, which flags the loader or builder the
 * worker is still using.
 */
package com.zenreVex.persibantheme;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenreVex.persibantheme.Playlist.PlaylistBuilder;
import com.zenreVex.persibantheme.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163779_PlaylistManager extends IntentService {

	private static final String CLASS_NAME = "Audio163779_PlaylistManager";
	private static final String ACTION_BASE =
			"com.zenreVex.persibantheme.Audio163779.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_BASE + "PLAYLIST_SAVED";

	private static final String PREFS_NAME =
			"com.zenreVex.persibantheme.Audio163779.PlaylistManager";
	private static final String PREFS_BASE = PREFS_NAME + ".";
	public static String getPrefsName() { return PREFS_BASE; }

	private static final String EXTRA_BASE =
			"com.zenreVex.persibantheme.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Shared across service instances and threads: set by a successful load or expand, and read as
	 * the input of expand and save.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Reads the status persisted by setStatus, so it works from any Context without a service
	 * instance; it returns UNKNOWN when nothing has been stored. valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = (getStatus(context) == PlaylistStatus.EXPANDING);
		return expanding;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean loadingOrExpanding = (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
		return(loadingOrExpanding);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		boolean savingOrExpanding = (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
		return savingOrExpanding;
	}

	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile; loader and builder point at the operation in progress so a
	 * cancel can reach it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistBuilder builder;
	private volatile PlaylistFile loader;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds a LOAD request with a max age of 0L, which turns off the staleness check in
	 * loadPlaylist, so the file is read whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio163779_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * Try to load the playlist specified by filename. If the file specified by
	 * filename exists but is older than a positive maxAgeMillis, do not read it.
	 *
	 * Return the Playlist that was read from the specified file, if successful.
	 * Otherwise, return null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field rather than a local so onStartCommand and onDestroy can flag this
		// loader as cancelled while load or read runs.
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				/* If we're cancelled or the loader failed, bail out. */
				if (loader.isCancelled() || loader.hasError()) {
					// The caller reports a cancel; a failed load is ERROR_LOADING.
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: now 10,000 and timestamp 4,000 give an age of 6,000; with maxAgeMillis
				// 5,000 the file is STALE and is not read. A negative age, meaning a timestamp
				// later than now, is also STALE, and a maxAgeMillis of 0 or less skips both tests.
				long fileAgeMillis = now - loader.timestamp;
				if (maxAgeMillis > 0
						&& (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loader.read(this);
					// FRESH is committed before AudioService is notified; the LOADED broadcast is
					// sent afterwards by onHandleIntent.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND rather than ERROR_LOADING, and onHandleIntent
				// passes that status on in the NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Shared by the SAVE action and by EXPAND with save-after-expanding. A null playlist, or a
	 * null or empty filename, fails at once with ERROR_SAVING and an error broadcast that carries
	 * the filename if there is one; otherwise PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves a saving loader alone while the status
			// is SAVING.
			loader = new PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				/*
				 * Cancellation while saving is not checked; the playlist
				 * counts as saved.
				 */
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/*
	 * Record the new status and persist it to the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field copy is what broadcastError and the NOT_LOADED broadcast report.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null) { return; }
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) { return; }
		editor.putString(STATUS_KEY, status.name());
		// commit writes to storage before returning, unlike apply, so getStatus called elsewhere
		// sees the new value at once.
		editor.commit();
	}

	/**
	 * Reports the current status name, so setStatus must run first to tell receivers which failure
	 * or cancel happened. The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String determinedPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (determinedPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, determinedPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public Audio163779_PlaylistManager() {
		super(CLASS_NAME);
	}

	@Override
	public void onCreate() {
		// broadcastManager is set here, and onCreate runs before any intent is handled, so every
		// broadcast in onHandleIntent can use it.
		super.onCreate();
		/*
		 * Obtain the local broadcast manager used for all messages.
		 */
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is validated, so isLoadingOrExpanding is
			// true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(Audio163779_PlaylistManager.EXTRA_FILENAME);
			long maxAgeMillis =
					intent.getLongExtra(Audio163779_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any of the three cancel flags wins over the load result, even if a playlist was
			// read, so a cancelled request never replaces currentPlaylist.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent finishedIntent = new Intent();
						finishedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						finishedIntent.putExtra(EXTRA_FILENAME, filename);
						finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(finishedIntent);
					}
				} else {
					Intent finishedIntent = new Intent();
					finishedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					finishedIntent.putExtra(EXTRA_STATUS, status.name());
					finishedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(finishedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPANDING makes isExpanding, isLoadingOrExpanding and isSavingOrExpanding all true
			// while the expansion runs.
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist from an earlier load or expand; without one, the request
			// ends with ERROR_EXPANDING and an error broadcast with no ids.
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				Playlist newPlaylist = null;
				String id = playlist.id;
				// All four ids default to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an id it cannot resolve, so callers must supply
				// every array.
				int filesResId = intent.getIntExtra(Audio163779_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Audio163779_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Audio163779_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Audio163779_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Audio163779_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes the empty test, so doSave is then decided by the extra
				// alone, and savePlaylist answers a null name with ERROR_SAVING.
				boolean doSave = (!"".equals(filename)
						&& intent.getBooleanExtra(Audio163779_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
				/* If we were cancelled before now, bail out. */
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder starts from the old playlist's id and title and copies its
						// description, category, author, folder and owner class name. It then adds
						// tracks from the four parallel arrays.
						builder =
								new PlaylistBuilder(playlist.id,
								playlist.title);
						if (builder != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions =
									res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							builder.description =
									playlist.description;
							builder.category =
									playlist.category;
							builder.author =
									playlist.author;
							builder.folder =
									playlist.folder;
							builder.ownerClassName =
									playlist.ownerClassName;
							newPlaylist =
									builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				/*
				 * If we were cancelled while expanding, bail out now. The
				 * builder's isCancelled() method tells whether it was
				 * cancelled; set our status accordingly.
				 */
				if (builder != null
						&& builder.isCancelled()) {
					// This is checked after build, so a cancel that arrives during addTracks or
					// build discards newPlaylist and keeps the old currentPlaylist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else {
					if (newPlaylist != null) {
						// EXPANDED is set and AudioService is notified before the broadcast. When
						// doSave is true, the status then moves through savePlaylist to SAVED or
						// ERROR_SAVING, and a PLAYLIST_SAVED broadcast follows the expanded one.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent finishedIntent = new Intent();
							finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							finishedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(finishedIntent);
						}
						/* If SAVE_AFTER_EXPANDING is set, save newPlaylist;
						 * otherwise just leave it in memory.
						 */
						if (doSave) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set before savePlaylist, so even a request rejected for a null playlist or
			// filename reads as saving until ERROR_SAVING is written.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(Audio163779_PlaylistManager.EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			/*
			 * Cancelling is done in onStartCommand(Intent, int, int).
			 */
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the intent arrives, not after queued
				// work, which is why the CANCEL branch in onHandleIntent is empty. The flags reach
				// whichever loader or builder the worker is using.
				cancelled = true;
				if (loader != null) {
					/* Mark the loader as cancelled. */
					loader.cancelMode = PlaylistFile.CancelMode.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on here and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// On teardown, a loader that is still loading or saving is flagged cancelled unless the
		// status is SAVING, which leaves a save in progress to finish; a builder that is running
		// or pending is cancelled.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = PlaylistFile.CancelMode.CANCELLED;
		}
		if (builder != null
				&& (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
}
