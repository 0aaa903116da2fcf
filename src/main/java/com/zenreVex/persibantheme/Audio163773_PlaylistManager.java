/*
 * Runs playlist work on an IntentService worker thread, one request at a time: loading a playlist
 * file, expanding the current playlist from string-array resources, and saving it. Each step
 * records a status both in a field and in shared preferences, so other components can check
 * progress through the static readStatus helpers without binding to the service. Results reach
 * listeners as local broadcasts that carry the file name, the playlist id or the status name. The
 * loaded or expanded playlist is kept in a static field, and the expand and save actions read it,
 * so a load or expand has to come before them. A cancel intent is caught in onStartCommand, ahead
 * of the queue, and sets flags that the handlers check around the loader or builder work.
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

public class Audio163773_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast string starts with this base plus a dot, which getActionPrefix
	 * returns; for example, ACTION_LOAD is the prefix followed by "action.LOAD". The extra keys
	 * use a different prefix and do not match it.
	 */
	private static final String PLAYLIST_MANAGER_BASE          = "com.zenreVex.persibantheme.Audio163773.PlaylistManager";
	private static final String PREFERENCES                    = "com.zenreVex.persibantheme.Audio163773.PlaylistManager";
	private static final String PREF_STATUS                    = "STATUS";

	private static final String ACTION_LOAD                    = "com.zenreVex.persibantheme.Audio163773.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND                  = "com.zenreVex.persibantheme.Audio163773.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE                    = "com.zenreVex.persibantheme.Audio163773.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL                  = "com.zenreVex.persibantheme.Audio163773.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED      = "com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED    = "com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED       = "com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR       = "com.zenreVex.persibantheme.Audio163773.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILE_NAME                = "com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_IN_MILLISECONDS  = "com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                   = "com.zenreVex.persibantheme.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID              = "com.zenreVex.persibantheme.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RESOURCE_ID        = "com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID       = "com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID  = "com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_BASE + ".";
	}

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. Once
     * set it stays true for the life of this service instance.
     */
    private volatile boolean             cancelled      = false;
    private volatile PlaylistStatus      status         = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    private        volatile Playlist.PlaylistFile     loader;
    private        volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static          Playlist                  currentPlaylist;

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context even
	 * when the service is not running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio163773_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, 0L);
		return intent;
	}

	public Audio163773_PlaylistManager() {
		super("Audio163773_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every handler path ends in a local
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
    	if (intent != null) {
	    	if (ACTION_CANCEL.equals(intent.getAction())) {
	    		cancelled = true;
	    		if (loader != null) {
	    			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
	    		}
	    		if (builder != null) {
	    			builder.cancel();
	    		}
	    		this.stopSelf();
	    	}
    	}    	
    	// The cancel intent is still queued, and its onHandleIntent branch does nothing.
    	return (super.onStartCommand(intent, flags, startId));
    }

	@Override
	public void onDestroy() {
    	// A running save is not cut off here, while a load in progress is cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
    		loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
    	}
    	if (builder != null && (builder.isRunning() || builder.isPending())) {
    		builder.cancel();
    	}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
				final String      fileName  = intent.getStringExtra(EXTRA_FILE_NAME);
		        // When the extra is missing, the limit is one day; createLoadIntent passes 0
		        // instead.
		        final long        maxAge    = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, AlarmManager.INTERVAL_DAY);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
			        // Any cancel flag means the result is not reported and CANCELLED_LOADING is
			        // broadcast instead, even if a playlist was read.
			        if ((!cancelled) && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
						if (playlist != null) {
					        if (playlist != null) {
					        	final Intent finishedIntent;
					        	finishedIntent = new Intent();
					        	finishedIntent.setAction     (BROADCAST_PLAYLIST_LOADED);
					        	finishedIntent.addCategory   (Intent.CATEGORY_DEFAULT);
					        	// Stored before the broadcast so that receivers can fetch it with
					        	// getCurrentPlaylist.
					        	currentPlaylist = playlist;
					        	finishedIntent.putExtra(EXTRA_FILE_NAME,   fileName);
					        	finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        	broadcastManager.sendBroadcast(finishedIntent);
					        }
						} else {
				        	final Intent finishedIntent;
				        	finishedIntent = new Intent();
				        	finishedIntent.setAction     (BROADCAST_PLAYLIST_NOT_LOADED);
				        	finishedIntent.addCategory   (Intent.CATEGORY_DEFAULT);
				        	// Carries the status that loadPlaylist set, for example STALE when the
				        	// file was older than maxAge or NOT_FOUND when it was missing.
				        	finishedIntent.putExtra(EXTRA_STATUS,      status.name());
				        	finishedIntent.putExtra(EXTRA_FILE_NAME,   fileName);
				        	broadcastManager.sendBroadcast(finishedIntent);
						}
			        } else {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			        	broadcastError(fileName, null);
			        }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist  = null;
				// A snapshot of the shared playlist is taken, so a later setCurrentPlaylist does
				// not change the playlist being expanded.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId      =  unexpandedPlaylist.id;
					int    filesResId      =  intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					int    titlesResId     =  intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					int    descrResId      =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					int    trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String fileName        =  intent.getStringExtra(EXTRA_FILE_NAME);
					// An empty file name turns off saving. A null name is passed on, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = ("").equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this request started stops it before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						if (unexpandedPlaylist != null) {									
							Resources res = getResources();
							if (res != null) {
								// Kept in a field so that onStartCommand or onDestroy can cancel
								// it while tracks are being added.
								builder   = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
								if (builder != null) {
									String[] files        = res.getStringArray(filesResId);
									String[] titles       = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descrResId);
									String[] trackTypes   = res.getStringArray(trackTypesResId);
									// The location fields are copied so the expanded playlist
									// keeps the source's folder, description, author, category and owner.
									builder.folder = unexpandedPlaylist.folder;
									builder.ownerClassName = unexpandedPlaylist.ownerClassName;
									builder.description = unexpandedPlaylist.description;
									builder.author = unexpandedPlaylist.author;
									builder.category = unexpandedPlaylist.category;
									playlist       =       builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A builder cancelled partway through gives CANCELLED_EXPANDING, whatever
					// build returned.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast goes out.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
					        	final Intent finishedIntent;
					        	finishedIntent = new Intent();
					        	finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        	finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        	// The expanded playlist replaces the unexpanded one, so a later
					        	// ACTION_SAVE writes the expanded version.
					        	currentPlaylist = playlist;
					        	finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        	broadcastManager.sendBroadcast(finishedIntent);
							}
							// Saving runs on the same worker thread after the EXPANDED broadcast,
							// moving the status to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpand) {
								savePlaylist(playlist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loaded without cancel or error and is recent enough,
	 * and it sets a status on each path. With maxAge at one day (86,400,000 ms), a file stamped
	 * two hours earlier has an age of 7,200,000, so it is read and marked FRESH. A timestamp in
	 * the future gives a negative age and STALE, unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge){
		Playlist playlist = null;
		// Stored in the field so that a cancel can reach it during load.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Captured before loading, so the age is measured from when this request started.
				long now = System.currentTimeMillis();
				playlist = null;
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}

    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName==null || "".equals(fileName)) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	} else {
	    	this.setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being written, and onDestroy leaves it alone
			// while the status is SAVING.
			if ((loader = new Playlist.PlaylistFile(playlist)) == null) {
        		return;
			} else {
				try {
					loader.save(this, fileName);
					// Set before the broadcast so that receivers calling readStatus see SAVED.
					setStatus(PlaylistStatus.SAVED);
					Intent finishedIntent = new Intent();
					finishedIntent.setAction     (BROADCAST_PLAYLIST_SAVED);
					finishedIntent.addCategory   (Intent.CATEGORY_DEFAULT);
					finishedIntent.putExtra      (EXTRA_FILE_NAME, fileName);
					broadcastManager.sendBroadcast(finishedIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
    	}
    }

	/**
	 * The status is kept both in memory and in preferences. commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is written first because broadcastError reports the field, so a caller must
		// call this before broadcasting an error.
		status = newStatus;
		SharedPreferences settings;
		settings = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

    /**
     * Puts the current status name in every error broadcast. The file name and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
    	final Intent finishedIntent;
    	finishedIntent = new Intent();
    	finishedIntent.setAction     (BROADCAST_PLAYLIST_ERROR);
    	finishedIntent.addCategory   (Intent.CATEGORY_DEFAULT);
    	finishedIntent.putExtra      (EXTRA_STATUS, status.name());
    	if (fileName != null) {
	    	finishedIntent.putExtra(EXTRA_FILE_NAME, fileName);
    	}
    	if (playlistId != null) {
    		finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(finishedIntent);
	}

	/**
	 * Returns UNKNOWN when the key has never been written. A stored value persists across process
	 * restarts, so it can show the last status of an earlier run.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status   = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings;
		settings = ctx.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				String statusUnparsed   =  settings.getString(PREF_STATUS, status.name());
				status                  =  PlaylistStatus.valueOf(statusUnparsed);
			}
		}
		return(status);
	}


}
