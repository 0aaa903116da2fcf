package com.zenreVex.persibantheme;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 An IntentService subclass for loading, expanding and saving {@link Playlist}s.

 <p>Events are reported using a broadcast-receiver model via a
 {@link android.support.v4.content.LocalBroadcastManager}.

 <p>Actions:
 <ul>
 <li>{@link #ACTION_LOAD} - Load a playlist from a file.</li>
 <li>{@link #ACTION_EXPAND} - Build a new playlist from the last
 loaded/expanded playlist used as a template, and optionally save the
 playlist to a file after expanding. The string arrays referenced by the
 resource ID extras must exist before the request is sent.</li>
 <li>{@link #ACTION_SAVE} - Saves the most recently loaded/expanded playlist
 to a file.</li>
 <li>{@link #ACTION_CANCEL} - Cancels a running request. It only has an
 effect when used as an Intent with
 {@link android.content.Context#startService(Intent)}.</li>
 </ul>

 <p>Extras:
 <ul>
 <li>{@link #EXTRA_FILENAME} - When used with a LOAD request, this specifies
 the file to load from. When used with a SAVE or EXPAND request, this extra
 specifies the file to save to. When this extra is <code>null</code> or an
 empty string, the load or save request fails.</li>

 <li>{@link #EXTRA_MAX_AGE} - Used with a LOAD request. If it is zero, the
 loader will load the playlist regardless of its age. Otherwise, if the
 playlist is older than this value, or was saved after the current time
 (such as may occur when a clock is reset), {@link PlaylistStatus#STALE} is
 reported. When not given, one day is used.</li>

 <li>{@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
 {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID} -
 When requesting an EXPAND, these int extras specify the resource IDs of
 string arrays with the filename, title, description and track type of each
 file to be included in the playlist.</li>

 <li>{@link #EXTRA_SAVE_AFTER_EXPANDING} - When requesting an EXPAND, specify
 whether the newly expanded playlist should be saved to the file given by
 {@link #EXTRA_FILENAME}. <code>true</code> indicates the playlist should
 be saved, <code>false</code> indicates otherwise.</li>
 </ul>

 <p>Broadcast Actions:
 <ul>
 <li>{@link #BROADCAST_PLAYLIST_LOADED} - Sent after a playlist has been
 loaded via a LOAD request. The following extras are set:
 <ul>
 <li>{@link #EXTRA_FILENAME} - The filename associated with this playlist</li>
 <li>{@link #EXTRA_PLAYLIST_ID} - The ID of the playlist that was loaded</li>
 </ul>
 </li>

 <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED} - Sent after a playlist load
 request was unable to load a playlist. The following extras are set:
 <ul>
 <li>{@link #EXTRA_STATUS} - The status code representing the status of the
 load operation</li>
 <li>{@link #EXTRA_FILENAME} - The filename associated with the load
 request</li>
 </ul>
 </li>

 <li>{@link #BROADCAST_PLAYLIST_SAVED} - Sent after a playlist was saved via
 a SAVE request or immediate save after a successful EXPAND request. The
 following extras are set:
 <ul>
 <li>{@link #EXTRA_FILENAME} - The filename that the playlist was saved
 to.</li>
 </ul>
 </li>

 <li>{@link #BROADCAST_PLAYLIST_EXPANDED} - Sent after a playlist has been
 expanded. The following extras are set:
 <ul>
 <li>{@link #EXTRA_PLAYLIST_ID} - The ID of the expanded playlist</li>
 </ul>
 </li>

 <li>{@link #BROADCAST_ERROR} - Sent in error conditions associated with all
 requests. The following extras are set:
 <ul>
 <li>{@link #EXTRA_STATUS} - The status code indicating the status of the
 request.</li>
 <li>{@link #EXTRA_FILENAME} - The filename of the request, when one is
 known.</li>
 <li>{@link #EXTRA_PLAYLIST_ID} - The ID of the template playlist when an
 EXPAND request failed or was cancelled. This is an optional extra that
 might not be set in some error conditions.</li>
 </ul>
 </li>
 </ul>
 */
public class Audio163778_PlaylistManager extends IntentService {
	/** Intent Action: Load request */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** Intent Action: Expand request */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 Intent Action: Save request. This is not a general-purpose save. This
	 will save the most recently loaded/expanded playlist. The caller must add
	 the {@link #EXTRA_FILENAME} extra pointing to where it should be saved.
	 */
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 Intent Action: Cancel request. Cancels a running request. It only works
	 if used as an Intent with
	 {@link android.content.ContextWrapper#startService(android.content.Intent)}.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; //$NON-NLS-1$
	/**
	 Broadcast Name: A playlist load request failed. A string extra is provided
	 indicating the status.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	/**
	 Broadcast Name: A playlist was loaded via a load request. The new
	 playlist has been set. If your implementation needs to get a reference
	 to the playlist, use {@link Audio163778_PlaylistManager#getLastPlaylist()}.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	/**
	 Broadcast Name: A playlist was loaded via an expand request. The new
	 playlist has been set. If your implementation needs to get a reference
	 to the playlist, use {@link Audio163778_PlaylistManager#getLastPlaylist()}.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	/**
	 Broadcast Name: An error occurred processing an Intent request. The most
	 recent {@link PlaylistStatus} is provided via the string extra
	 {@link #EXTRA_STATUS}.
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR"; //$NON-NLS-1$
	/**
	 Broadcast Name: A playlist was saved to the file indicated by the string
	 extra {@link #EXTRA_FILENAME}.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	/**
	 Intent Extra: The value is the filename associated with the
	 Load/Expand/Save request.
	 */
	public static final String EXTRA_FILENAME = "com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME";
	/**
	 Intent Extra: A String indicating the playlist just created. The value
	 is the ID of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	/**
	 Broadcast Extra: A string extra indicating the PlaylistStatus of the
	 request
	 */
	public static final String EXTRA_STATUS = "com.zenreVex.persibantheme.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	/**
	 Intent request for Expand only: An int extra indicating the resource ID
	 of the String array to use for the file names.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	/**
	 Intent request for Expand only: An int extra indicating the resource ID
	 of the String array to use for the file titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	/**
	 Intent request for Expand only: An int extra indicating the resource ID
	 of the String array to use for the file descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	/**
	 Intent request for Expand only: An int extra indicating the resource ID
	 of the String array to use for the file track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	/**
	 Intent request for Expand only: A boolean extra indicating whether the
	 expanded playlist should be saved to {@link #EXTRA_FILENAME}.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	/**
	 * Milliseconds, read as a long. Zero accepts any age; when absent, LOAD uses 86,400,000 ms (24
	 * × 60 × 60 × 1000, one day).
	 */
	public static final String EXTRA_MAX_AGE = "com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	/**
	 * The status is stored under this name, so static readers such as readStatus() and isLoading()
	 * can see it from any context.
	 */
	public static final String SHARED_PREF_NAME = "com.zenreVex.persibantheme.Audio163778.PlaylistManager"; //$NON-NLS-1$
	private static final String SHARED_PREF_ITEM_STATUS = "STATUS"; //$NON-NLS-1$
	/**
	 * Shared by every request and every instance of this service. LOAD and EXPAND set it on
	 * success. EXPAND uses it as the template, and SAVE writes it.
	 */
	static private Playlist lastPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand() writes them on the main thread while
	 * onHandleIntent() runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a CANCEL arrives, this stays true for the rest of this service instance.
	 */
	private volatile boolean cancelRequested;

	public Audio163778_PlaylistManager() {
		// Name of the worker thread that IntentService runs onHandleIntent() on.
		super("Audio163778_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 Constructs an Intent to use with {@link Context#startService(Intent)} to
	 start this service for loading a playlist from a file. The file must have
	 been saved using the
	 {@link Playlist.PlaylistFile#save(Context, String)} method. The
	 playlist is loaded regardless of its age.

	 @param context A valid context from which
	 {@link Context#startService(Intent)} can be called.

	 @param filename the filename to read the playlist from. The filename
	 must be populated.

	 @return The Intent requesting the load.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// An explicit component, so only this service receives the request.
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio163778_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Without this extra, onHandleIntent() would apply the one-day default instead.
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L); // 0 == no max age

		return loadIntent;
	}

	/**
	 Loads a playlist from a file. The file must have been saved using the
	 {@link Playlist.PlaylistFile#save(Context, String)} method. This method
	 is used when an ACTION_LOAD Intent is received.

	 @param filename the filename to read the playlist from. The filename
	 must be populated.

	 @param maximumAgeInMSecs the maximum age of the playlist, or zero to
	 accept a playlist of any age.

	 @return The loaded playlist, or null if an error occurred. Errors are
	 reported using the following:
	 <br />
	 playlist too old : {@link PlaylistStatus#STALE}
	 <br />
	 {@link FileNotFoundException} loading the playlist :
	 {@link PlaylistStatus#NOT_FOUND}
	 <br />
	 {@link IOException} loading the playlist :
	 {@link PlaylistStatus#ERROR_LOADING}
	 <br /><br />
	 The status is saved to a private shared preference item.
	 {@link #readStatus(android.content.ContextWrapper)} can be used to read
	 that value.
	 */
	private Playlist loadPlaylist(final String filename, final long maximumAgeInMSecs) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) try {
			// Taken before open(), so the age is measured from the start of the request rather
			// than after the file I/O.
			final long now = System.currentTimeMillis();

			this.loader.load(this, filename);

			// open() can end cancelled or failed without throwing. The caller's cancel check
			// reports the cancelled case; a failed one is ERROR_LOADING.
			if (this.loader.isCancelled() || this.loader.hasError()) {
				if (this.loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			// Example: saved 5,000 ms before now gives age 5,000. A timestamp later than now gives
			// a negative age.
			final long age = now - this.loader.timestamp;

			// A maximum age greater than zero rejects playlists older than
			// that age, or saved in the future, with a STALE status.
			if (maximumAgeInMSecs > 0 && (age < 0 || age > maximumAgeInMSecs)) {
				// Example: a max age of 86,400,000 with age 90,000,000 is STALE. The file is not
				// read and the loader is not registered.
				setStatus(PlaylistStatus.STALE);
				playlist = null;
			} else {
				playlist = this.loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// Only playlists that were actually read are added to AudioService. STALE ones are
				// not.
				AudioService.onPlaylistLoaded(playlist);
			}

		} catch (final FileNotFoundException ex) {
			// FileNotFoundException extends IOException, so this catch must stay before the next
			// one. A missing file reports NOT_FOUND, not ERROR_LOADING.
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ex) {
			ex.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 Reads the last status saved to the shared preferences.

	 @return The saved status, or {@link PlaylistStatus#UNKNOWN} if none was
	 saved.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		// This reflects the last persisted status, not whether the service is running.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctxWrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_ITEM_STATUS)) {
			// valueOf() throws IllegalArgumentException for an unknown name. Renaming a
			// PlaylistStatus constant breaks reading a value stored under the old name.
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_ITEM_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Actions and broadcasts are built from this prefix. Extras use their own literal keys, so
	 * changing it does not change any extra name.
	 */
	public static String getActionPrefix() {
		return "com.zenreVex.persibantheme.Audio163778.PlaylistManager."; //$NON-NLS-1$
	}

	/**
	 Specify the last playlist that was loaded or expanded. A SAVE request
	 saves this playlist.

	 @param playlist The last playlist loaded/expanded.
	 */
	static void setLastPlaylist(final Playlist playlist) {
		Audio163778_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 Saves a playlist to a file. The file can be loaded using the
	 {@link Playlist.PlaylistFile#load(Context, String)} method.

	 @param playlist The playlist to be saved

	 @param filename The filename where the playlist should be saved. The
	 playlist service does not check to make sure the filename is valid.
	 A <code>null</code> or empty filename is reported as
	 {@link PlaylistStatus#ERROR_SAVING}.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips to the ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);

			// This replaces the field, so a CANCEL or onDestroy() now targets the save loader.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				// SAVED is persisted before the broadcast, so receivers calling readStatus() see
				// it.
				setStatus(PlaylistStatus.SAVED);

				// Send a broadcast message to any listeners.
				final Intent request = new Intent();
				request.setAction(BROADCAST_PLAYLIST_SAVED);
				request.addCategory(Intent.CATEGORY_DEFAULT);
				request.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(request);
				// Returning here skips the error report below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid input or on an IOException from save().
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Update the status and save it to shared preferences.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The in-memory copy is what broadcastError() and onDestroy() read.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_ITEM_STATUS, status.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast indicating an error
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent request = new Intent();
		request.setAction(BROADCAST_ERROR);
		request.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent as the enum name; receivers can turn it back with PlaylistStatus.valueOf().
		request.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			request.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			request.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(request);
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 Checks the shared preferences to determine if the service currently
	 expanding a playlist.

	 @param ctxWrapper usually set via the ContextWrapper implemented
	 <em>this</em>.

	 @return true when the service is expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		// Based on the stored status, so it stays true until another status is stored.
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 Checks the shared preferences to determine if the service currently
	 loading or expanding a playlist.

	 @param ctxWrapper usually set via the ContextWrapper implemented
	 by <em>this</em>.

	 @return true when the service is loading or expanding a playlist.
	 */
	static boolean isLoading(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		// EXPANDING counts here, as it does in isSaving(), because an EXPAND may also save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 Checks the shared preferences to determine if the service currently
	 saving or expanding a playlist.

	 @param ctxWrapper usually set via the ContextWrapper implemented
	 by <em>this</em>.

	 @return true when the service is saving or expanding a playlist.
	 */
	static boolean isSaving(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every send in this class uses this instance. It is created here because onCreate() runs
		// before any onHandleIntent().
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a pending or running loader (unless a save is in progress)
		// and a pending or running builder.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isSaving() || this.loader.isLoading())) {
			// The state is set directly. The running request sees it through isCancelled().
			this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}

		// The builder is cancelled whatever the status is.
		if (this.builder != null && (this.builder.isPending() || builder.isRunning())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService can pass a null intent, which is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoading() reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 86,400,000 ms is one day. createLoadIntent() passes 0 to disable the
				// check.
				final long maximumAge = intent.getLongExtra(EXTRA_MAX_AGE, AlarmManager.INTERVAL_DAY);

				// An empty filename is rejected before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maximumAge);

				// Cancellation is checked after the load returns. A cancelled request reports
				// CANCELLED_LOADING even if a playlist was read, and lastPlaylist is left
				// unchanged.
				if (this.cancelRequested || (this.loader != null && this.loader.isCancelled())
						|| (this.builder != null && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Tell listeners that nothing could be loaded, along with
					// the status explaining why.
					final Intent request = new Intent();
					request.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					request.addCategory(Intent.CATEGORY_DEFAULT);
					// The status loadPlaylist() set: STALE, NOT_FOUND or ERROR_LOADING.
					request.putExtra(EXTRA_STATUS, this.status.name());
					request.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(request);
				} else if (playlist != null) {
					// Send a broadcast message to any listeners.
					final Intent request = new Intent();
					// lastPlaylist is assigned before sendBroadcast(), so receivers calling
					// getLastPlaylist() get this playlist.
					request.setAction(BROADCAST_PLAYLIST_LOADED);
					request.addCategory(Intent.CATEGORY_DEFAULT);

					// Add the playlist ID to the extra information
					Audio163778_PlaylistManager.lastPlaylist = playlist;
					request.putExtra(EXTRA_FILENAME, filename);
					request.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(request);
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				// Persisted first, so isExpanding(), isLoading() and isSaving() all report true.
				setStatus(PlaylistStatus.EXPANDING);

				// Read once, so a change to lastPlaylist during the build does not switch
				// templates.
				final Playlist template = Audio163778_PlaylistManager.lastPlaylist;

				if (template == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept for the error broadcasts below, which report the template ID.
				final String templateID = template.id;

				// These values reference string arrays in the compiled package
				// that are added to the new playlist.
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// The expanded playlist is saved only when requested and the
				// filename is not an empty string.
				final String saveFilename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Example: a null filename with the flag true still makes this true, and
				// savePlaylist() then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(saveFilename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				if (this.cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else if (template != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field, so a CANCEL or onDestroy() reaches the builder that
						// is currently running.
						this.builder = new Playlist.PlaylistBuilder(template.id, template.title);
						if (this.builder != null) {
							// Get the arrays unique to the request.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions =
									resources.getStringArray(descriptionsResId);
							final String[] trackTypes =
									resources.getStringArray(trackTypesResId);

							// Any extra identifying information from the template
							this.builder.author = template.author;
							this.builder.category = template.category;
							this.builder.description = template.description;
							this.builder.folder = template.folder;
							this.builder.ownerClassName = template.ownerClassName;

							expandedPlaylist =
									this.builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked before the null result, since a cancelled build can also
				// produce no playlist.
				if (this.builder != null && this.builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templateID);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templateID);
				} else /* build completed and successful */ {
					// EXPANDED is persisted before the broadcast. An optional save afterwards
					// moves the status on to SAVING, then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Send a broadcast message to any listeners.
					if (expandedPlaylist != null) {
						final Intent request = new Intent();
						request.setAction(BROADCAST_PLAYLIST_EXPANDED);
						request.addCategory(Intent.CATEGORY_DEFAULT);

						// Broadcast the playlist ID.
						Audio163778_PlaylistManager.lastPlaylist =
								expandedPlaylist;
						// The expanded playlist becomes lastPlaylist, so a following SAVE or
						// EXPAND uses it.
						request.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcaster.sendBroadcast(request);
					}

					if (saveAfterExpanding) {
						// Runs only after the EXPANDED broadcast, so listeners hear of the
						// expansion before the save result.
						savePlaylist(expandedPlaylist, saveFilename);
					}
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				// Saves whatever getLastPlaylist() holds. If it is null, the request ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Audio163778_PlaylistManager.getLastPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while another request is running instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the builder and/or loader; applies to all
				// requests--LOAD, EXPAND, and SAVE
				this.cancelRequested = true;

				if (this.loader != null) {
					this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}

				if (this.builder != null) {
					this.builder.cancel();
				}

				// Stopping the service runs onDestroy(), which repeats its cancel checks.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent() does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
