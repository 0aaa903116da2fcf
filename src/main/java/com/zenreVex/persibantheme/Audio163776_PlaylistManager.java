/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records a PlaylistStatus in memory
 * and in shared preferences, then reports through local broadcasts. Load and expand results go
 * into a static current playlist that save and later expands read. Cancel requests go through
 * onStartCommand on the main thread: it flags the in-flight loader or builder and sets cancelled,
 * and the worker checks these after each step. Other components poll progress through readStatus
 * and the is... helpers.
 */
package com.zenreVex.persibantheme;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio163776_PlaylistManager extends IntentService {
	/**
	 * Static so the result outlives a service instance; written after a successful load or expand
	 * and by setCurrentPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in fields, and volatile, so onStartCommand and onDestroy on the main thread can cancel
	 * the work the worker thread is running.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;

	public Audio163776_PlaylistManager() {
		super("Audio163776_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, because it reads
	 * whenever the window is <= 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio163776_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, the file is stale, missing or unreadable;
	 * status records which. Example: window 3,600,000 ms with the file modified 1,800,000 ms ago
	 * gives a read. A negative age, a timestamp later than now, counts as stale unless the window
	 * is <= 0.
	 */
	private Playlist loadPlaylist(String filename, long withinMilliseconds) {
		Playlist playlist = null;
		// Stored in the field before load starts, so a cancel arriving mid-load can reach it.
		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {
			try {
				// Taken before loading, so the time the load takes does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Returns null; onHandleIntent then reports a cancelled loader as a cancelled load,
				// and a failed one is ERROR_LOADING.
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long age = now - loader.timestamp;
				if (withinMilliseconds <= 0 || (age >= 0 && age <= withinMilliseconds)) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sets currentPlaylist and sends
					// the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when no status was ever written; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast;
	 * otherwise it ends SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if the write
	 * throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before the write, so onDestroy sees it and leaves a running save
		// uncancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);

		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
	    	Intent intent = new Intent();
	    	intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A null filename or playlist id leaves that extra out; the status extra is always the current
	 * field value.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This helper and the two below read the persisted status, not the field, so they work from
	 * any context without an instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this, so it must exist before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active load or save is flagged cancelled unless status is SAVING, so a save in
		// progress is allowed to finish.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra missing, the window defaults to one day; createLoadIntent always
				// sets 0.
				final long withinMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				
				// An empty filename is checked before loadPlaylist, so no loader is created for
				// it.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, withinMilliseconds);
				
				// A loader cancelled by the time loadPlaylist returns is reported the same as an
				// explicit cancel.
				if (cancelled
						|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist == null) {
			    	Intent notLoadedIntent = new Intent();
			    	notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn why from this: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
					
					return;
				}
				
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before broadcasting, so a receiver calling getCurrentPlaylist gets the
					// new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND needs a playlist from an earlier load or expand; without one it ends
				// ERROR_EXPANDING with no extras.
				setStatus(PlaylistStatus.EXPANDING);
				String oldPlaylistId = null;

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				oldPlaylistId = currentPlaylist.id;
				
				String oldPlaylistName = currentPlaylist.title;
				
				// Each id names a string-array resource; the four arrays go to addTracks in this
				// order: files, titles, descriptions, track types.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this check; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				
				// A cancel that arrived before expanding started stops it here, with no builder
				// created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					
					if (resources != null) {
						// Built with the current id and name; description, folder, owner, author and
						// category are copied just below.
						expander = new Playlist.PlaylistBuilder(oldPlaylistId, oldPlaylistName);
						
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.description = currentPlaylist.description;
							expander.folder = currentPlaylist.folder;
							expander.ownerClassName = currentPlaylist.ownerClassName;
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;
							
							// The new playlist keeps the old id and title and adds the resource
							// tracks; currentPlaylist is not changed until the result is accepted.
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A builder cancelled during build discards its result, even if build returned a
				// playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before currentPlaylist changes and the expanded
					// broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				
				// Saves the new expanded playlist; on success status ends SAVED, not EXPANDED.
				if (saveAfterExpand) {
					savePlaylist(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null)
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			// stopSelf() without a start id stops the service even with intents still queued;
			// onDestroy then cancels whatever is still active.
			stopSelf();
		}
		
		// The super call queues the intent; a CANCEL intent reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Action names use this prefix; EXTRA_ keys use their own namespace, so they must be used
	 * exactly as declared.
	 */
	public static final String PREFIX = "com.zenreVex.persibantheme.Audio163776.PlaylistManager.";
	public static final String SHARED_PREFS = "com.zenreVex.persibantheme.Audio163776.PlaylistManager";
	public static final String STATUS = "STATUS";
	
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";

	public static final String EXTRA_FILENAME = "com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.zenreVex.persibantheme.PlaylistManager.extra.STATUS";
}
