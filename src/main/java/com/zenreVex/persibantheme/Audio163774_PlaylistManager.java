/*
 * Queued IntentService that loads a saved playlist file, builds a full playlist from string-array
 * resources, and saves a playlist. It reports each outcome as a local broadcast and as a
 * PlaylistStatus. Load and expand pass their results to AudioService and to the static
 * currentPlaylist, which a later EXPAND or SAVE reads, so an EXPAND needs a prior load or
 * setCurrentPlaylist. Every status change goes through setStatus, which writes both the volatile
 * field and the preferences entry that the static checks read. The loader and builder fields are
 * shared between the worker thread and the main-thread onStartCommand and onDestroy, which cancel
 * them.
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

import com.zenreVex.persibantheme.Playlist.PlaylistBuilder;
import com.zenreVex.persibantheme.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs queued load, expand and save requests one at a time on a worker thread. Cancel requests act
 * at once through onStartCommand. Status is kept in a field and in shared preferences, so static
 * callers can read it without an instance.
 */
public class Audio163774_PlaylistManager extends IntentService
{
	/**
	 * The action names, the broadcast names and the preferences file name are all derived from
	 * this value.
	 */
	private static final String PREFIX = "com.zenreVex.persibantheme.Audio163774.PlaylistManager.";
	/* extras use a shorter prefix than actions and broadcasts */
	private static final String EXTRA_PREFIX = "com.zenreVex.persibantheme.PlaylistManager.";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Holds a PlaylistStatus name, written by broadcastError and by the not-loaded broadcast.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Drops the trailing dot: "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String PREFS_NAME = PREFIX.substring(0, PREFIX.lastIndexOf('.'));
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with other components.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Only onStartCommand writes it, and it only sets it to true. The worker thread reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus value for this instance, while getStatus reads the persisted copy
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Replaced for each load and save, and onStartCommand and onDestroy cancel whichever one is
	 * current.
	 */
	private volatile PlaylistFile loader = null;
	/**
	 * Created for each EXPAND, and onStartCommand and onDestroy reach it through this field to
	 * cancel it.
	 */
	private volatile PlaylistBuilder builder = null;
	
	public Audio163774_PlaylistManager()
	{
		// The name given to the superclass names its worker thread.
		super("Audio163774_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
        // Explicit component intent with the LOAD action and no data uri. It only builds the
        // intent, and the caller must start the service with it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio163774_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;		
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status, so it works when no service instance is running. The stored
	 * string must be a PlaylistStatus name, or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when nothing has been persisted yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	public static String getActionPrefix()
	{
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
    	// An EXPAND that has already copied currentPlaylist into its local keeps working on the
    	// older playlist.
    	currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created once per service instance and used for every broadcast this class sends.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		/* if we're shutting down while loading, kill the loader thread */
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			// A loader is marked cancelled only while it is still loading or saving, and never
			// while the status is SAVING, so a save under way is not interrupted here.
			if (loader.isLoading() || loader.isSaving())
				loader.cancelMode = PlaylistFile.CancelMode.CANCELLED;
		}
		/* if we're shutting down while expanding, kill the builder thread */
		if ((builder != null) && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		// The superclass call comes last, after any running work has been told to stop.
		super.onDestroy();
	}
	
	/**
	 * The CANCEL action reaches here only after onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Only EXPAND can set this, and only when the filename extra is not an empty string.
			boolean saveAfterExpanding = false;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename is checked, so a missing name still
				// passes through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				/* load an existing playlist configuration from the given file */
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than 86400000 ms (24 hours) is stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				Playlist loadedPlaylist = null;
				
				// A null or empty filename skips the read. The error broadcast carries no filename
				// extra for null, and it sends an empty name as it is.
				if (filename != null && !"".equals(filename))
				{
					loadedPlaylist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loading, because onStartCommand or onDestroy may cancel the loader
				// while it runs.
				if (cancelled || ((loader != null) && loader.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if ((builder != null) && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				/* if we loaded a playlist configuration successfully... */
				else if (loadedPlaylist != null)
				{
					final Intent completedIntent = new Intent();
					completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist replaces the static only on success, before listeners
					// are told.
					currentPlaylist = loadedPlaylist;
					completedIntent.putExtra(EXTRA_FILENAME, filename);
					// Receivers get only the id and the filename, and the playlist itself is read
					// through getCurrentPlaylist.
					completedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(completedIntent);
				}
				else
				{
					final Intent completedIntent = new Intent();
					completedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					completedIntent.putExtra(EXTRA_STATUS, status.name());
					completedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(completedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING is persisted first, so isExpanding and the combined checks report it
				// while the resources are read.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy, because setCurrentPlaylist can replace the static at any time.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null)
				{
					// Kept separately so the error broadcasts below can name the playlist.
					final String playlistId = unexpandedPlaylist.id;
					// Each id must name a string array resource. The default 0 names none, and
					// getStringArray throws on it.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point stops the expand before any resource
					// is read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before building, so a CANCEL on the main thread
							// can reach it while addTracks runs.
							builder = new PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (builder != null)
							{
								// All four arrays are read in full up front, and addTracks decides
								// how their entries are combined.
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								// The builder constructor takes only the id and title, so the
								// remaining metadata is copied field by field.
								builder.description = unexpandedPlaylist.description;
								builder.folder = unexpandedPlaylist.folder;
								builder.ownerClassName = unexpandedPlaylist.ownerClassName;
								builder.author = unexpandedPlaylist.author;
								builder.category = unexpandedPlaylist.category;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a builder stopped during the
					// build reports CANCELLED_EXPANDING even if build returned a playlist.
					if ((builder != null) && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the new playlist before local receivers get the
						// broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						/* let the listeners know the playlist has been expanded */
						if (expandedPlaylist != null)
						{
							final Intent completedIntent = new Intent();
							completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the unexpanded one in the static, so
							// a following SAVE writes it.
							currentPlaylist = expandedPlaylist;
							completedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(completedIntent);
						}
						// Moves the status on from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						// Reached when build gives no playlist and no cancel was seen.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no current playlist there is no id, so the error broadcast carries
					// neither extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set here and again in savePlaylist, and a null playlist or a missing
				// name moves it straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static holds at this moment, which may be a loaded playlist,
				// an expanded one or null.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/* nothing to do here; simply by having sent an intent we'll cause onStartCommand below
				 * to automatically be called, which will perform the actual canceling
				 */
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent skips the cancel check and goes straight to the superclass.
		if (intent != null)
		{
	        // On CANCEL the flag, the loader and the builder are all signalled before stopSelf, so
	        // the worker sees the cancel whichever of them it is using.
	        final String action = intent.getAction();
	        // Handled here on the main thread, because onHandleIntent would queue the cancel
	        // behind the work it must stop.
	        if (ACTION_CANCEL.equals(action))
	        {
	        	/* set the cancel flag so we don't do any further loading or expanding */
	        	cancelled = true;
	        	
	        	/* tell the loader to stop */
	        	if (loader != null)
	        		loader.cancelMode = PlaylistFile.CancelMode.CANCELLED;
	        	
				/* tell the builder to stop constructing the playlist */
				if (builder != null)
					builder.cancel();
				
				/* then stop ourselves*/
				stopSelf();
	        }
		}
		
		// Still queues the intent, so a CANCEL also passes through onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		// Stored in the field before the load starts, so onStartCommand and onDestroy can cancel
		// it during the read.
		loader = new PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time the load takes does not count toward the age.
				final long now = System.currentTimeMillis();
				// A FileNotFoundException from here maps to NOT_FOUND, and any other IOException
				// maps to ERROR_LOADING.
				loader.load(this, filename);
				// Returns null, a failed load as ERROR_LOADING; the caller then checks for
				// cancellation.
				if (loader.isCancelled() || loader.hasError())
				{
					if (loader.hasError())
						setStatus(PlaylistStatus.ERROR_LOADING);
					// A cancelled load without an error leaves the status at LOADING, and the
					// caller then sets CANCELLED_LOADING.
					return loadedPlaylist;
				}
				/* playlist hasn't been cancelled, so let's see if what we loaded qualifies */
				long age = now - loader.timestamp;
				// A maxAge of 0 or less accepts any age. A timestamp in the future gives a
				// negative age, which counts as stale. Example: maxAge 86400000 and a timestamp 25
				// hours old gives age 90000000, so STALE.
				if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
				{
					/* the saved playlist is recent enough, so use it */
					loadedPlaylist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// The result is null on every path except a fresh read, and the status set along the way
		// tells the caller why.
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, final String filename)
	{
		// Any missing input fails before a loader is created, so an earlier loader is not
		// replaced.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set again here because the EXPAND path calls this method while the status is
		// EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader, so later cancel requests reach this save.
		loader = new PlaylistFile(playlist);
		if (loader != null)
		{
			try
			{
				// Cancellation is not checked afterwards, so a save that returns normally is
				// always reported as SAVED.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent completedIntent = new Intent();
				completedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(completedIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is written first, so broadcastError, which reads it, sees the new value even
		// when preferences are unavailable.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Uses the plain key STATUS, the same key getStatus reads.
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell failures apart by EXTRA_STATUS, so call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent completedIntent = new Intent();
		completedIntent.setAction(BROADCAST_ERROR);
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completedIntent.putExtra(EXTRA_STATUS, status.name());
		// Both extras are added only when non-null, so receivers must treat them as optional.
		if (filename != null)
			completedIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(completedIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		// Returns the shared static, which is null until a load or setCurrentPlaylist sets it and
		// may change right after this call.
		return currentPlaylist;
	}
}
