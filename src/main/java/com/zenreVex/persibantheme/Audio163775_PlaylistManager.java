/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND rebuilds the shared current playlist with tracks from four string-array resources
 * and can then save it. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can query
 * progress without a service instance. Results and failures go out as local broadcasts whose error
 * form carries the status name, so setStatus must come before broadcastError, and CANCEL is
 * handled in onStartCommand on the calling thread.
 */
package com.zenreVex.persibantheme;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is a background service for loading/saving playlists
 * and expanding them.
 */
public class Audio163775_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string below begins with this prefix, so getActionPrefix lets
	 * receivers match them by prefix; the extra keys use a different stem and do not.
	 */
	private static final String ACTION_PREFIX = "com.zenreVex.persibantheme.Audio163775.PlaylistManager.";
	private static final String PREF_NAME = "com.zenreVex.persibantheme.Audio163775.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String LOAD = "com.zenreVex.persibantheme.Audio163775.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.zenreVex.persibantheme.Audio163775.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.zenreVex.persibantheme.Audio163775.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.zenreVex.persibantheme.Audio163775.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.zenreVex.persibantheme.Audio163775.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenreVex.persibantheme.Audio163775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenreVex.persibantheme.Audio163775.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zenreVex.persibantheme.Audio163775.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.zenreVex.persibantheme.Audio163775.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.zenreVex.persibantheme.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; the same field holds the PlaylistFile for both loading and saving.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives a service instance; LOAD and EXPAND replace it on success, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	public Audio163775_PlaylistManager() {
		super("Audio163775_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads a file of
	 * any age; a LOAD intent without the extra gets ONE_DAY_MILLISECS instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(LOAD, null, context, Audio163775_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on any failure. When the loader is cancelled, it returns without changing the
	 * status, and the caller reports the cancel; a loader error is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING; // assume unexpected error
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						setStatus(errorStatus);
					}
					return playlist;
				}
				// Age is measured from when loading began. With maxAge 86400000 and a timestamp
				// 90000000 ms earlier, the age exceeds maxAge and the result is STALE; a timestamp
				// in the future gives a negative age and is STALE too.
				long ageMilliseconds = startTime - loader.timestamp;
				if ((maxAge > 0) && (ageMilliseconds < 0 || ageMilliseconds > maxAge)) {
					errorStatus = PlaylistStatus.STALE;
					setStatus(errorStatus);
					return null;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				final String statusName = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null or empty file name, or an IOException during save all end in
		// ERROR_SAVING and an error broadcast carrying the file name.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field feeds broadcastError in this instance, while the preference copy lets readStatus
	 * see progress from other components. commit writes synchronously, so the stored status is
	 * current before the broadcast that usually follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the failure status first; a null file name or
	 * playlist id is left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Destroying the service cancels a running load, but a save is left to finish while status
		// is SAVING.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Checked after loading, so a cancel that arrives during the load replaces the
					// LOADED or NOT_LOADED broadcast.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so a receiver calling
							// getCurrentPlaylist gets this playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcast);
					}
					return;
				} else {
					// An empty or missing file name fails at once without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier LOAD, EXPAND or
				// setCurrentPlaylist; without one it fails with ERROR_EXPANDING and no playlist
				// id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				// Missing resource ids read as 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file name passes the empty-string test, so only the flag decides;
				// savePlaylist then turns a null name into ERROR_SAVING.
				final boolean saveAfterExpanding = ((!"".equals(savedFileName)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist result = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources res = this.getResources();
					if (res != null) {
						// The builder starts from the old id and title; the metadata copied below
						// keeps the rest of the playlist's description, and only the track list is
						// rebuilt.
						expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							String[] availableFiles = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// carry over the existing metadata
							expander.folder = playlistToExpand.folder;
							expander.ownerClassName = playlistToExpand.ownerClassName;
							expander.author = playlistToExpand.author;
							expander.description = playlistToExpand.description;
							expander.category = playlistToExpand.category;
							result = expander.addTracks(availableFiles, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives while tracks are added is caught here, after build, and
				// takes the place of the EXPANDED or error outcome.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// Saving comes after the expanded broadcast, so receivers learn of the
					// expansion even if the save then fails.
					if (saveAfterExpanding) {
						savePlaylist(result, savedFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (CANCEL.equals(action)) {
				// The cancel itself already ran in onStartCommand; this queued intent arrives only
				// after earlier work, so nothing is left to do.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy with an earlier intent, so the
		// flag and cancel requests reach the running loader or expander directly; the intent is
		// still passed to super, which queues it for onHandleIntent.
		boolean cancelling = ((intent != null) && CANCEL.equals(intent.getAction()));
		if (cancelling) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
