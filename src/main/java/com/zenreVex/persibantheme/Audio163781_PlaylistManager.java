/*
 * An IntentService that loads, expands, saves and cancels playlists on its worker thread, chosen
 * by the intent's action, and reports each outcome through local broadcasts. Before and after each
 * step it records a PlaylistStatus with setStatus, both in a field and in shared preferences, so
 * other components can poll it through readStatus and the isLoading, isExpanding and isSaving
 * helpers. A successful load or expansion replaces the static currentPlaylist, which later expand
 * and save requests read, so a load, expansion or setCurrentPlaylist must come first. A cancel
 * request is caught in onStartCommand, which sets the volatile cancelled flag and cancels the
 * current storage or expander; the worker checks these after each step.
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

public class Audio163781_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
        "com.zenreVex.persibantheme.Audio163781.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.zenreVex.persibantheme.Audio163781.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.zenreVex.persibantheme.Audio163781.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.zenreVex.persibantheme.Audio163781.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.zenreVex.persibantheme.Audio163781.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.zenreVex.persibantheme.Audio163781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.zenreVex.persibantheme.Audio163781.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.zenreVex.persibantheme.Audio163781.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.zenreVex.persibantheme.Audio163781.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts above, so they cannot be
     * built from getActionPrefix.
     */
    private static final String EXTRA_FILENAME =
        "com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.zenreVex.persibantheme.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.zenreVex.persibantheme.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key of the status entry in the preferences file named by getActionPrefix with its trailing
     * dot dropped; readStatus and setStatus must derive that name the same way to share the entry.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent reads them on the worker thread; each load or save replaces storage with a
     * new PlaylistFile.
     */
    private volatile Playlist.PlaylistFile storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it to report which status ended the request.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist = null;

    public Audio163781_PlaylistManager() {
        super("Audio163781_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, which loadPlaylist reads as "accept any age"; an intent without
     * this extra would fall back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(context, Audio163781_PlaylistManager.class);
        load.setAction(ACTION_LOAD);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Returns the read playlist only when the file loads without error or cancellation and its
     * timestamp is recent enough; otherwise it returns null, leaving status STALE, NOT_FOUND or
     * ERROR_LOADING, or unchanged after a cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loaded = null;
        storage = new Playlist.PlaylistFile();
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        boolean error = false;
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this,  filename);
                // A cancelled load sets no status here, and null is returned; a failed one ends as
                // ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasError()) {
                    // Example: a file stamped 1000 ms before now with a maximum of 500 gives age
                    // 1000, which is over the limit, so the status becomes STALE; a timestamp
                    // later than now gives a negative age, which is also STALE unless the maximum
                    // is non-positive.
                    long age = now - storage.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if ((maxAgeMillisecs <= 0) || (age >= 0) && (age <= maxAgeMillisecs)) {
                        loaded = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(loaded);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (storage.hasError()) {
                    error = true;
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                error = true;
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (error) setStatus(errorStatus);
        }
        return loaded;
    }

    /**
     * Reads the entry that setStatus writes and gives UNKNOWN when it is absent; a stored string
     * that is not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(getActionPrefix().substring(0,
                                             getActionPrefix().lastIndexOf('.')),
                                         MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.zenreVex.persibantheme.Audio163781.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, skips storage entirely and ends as
     * ERROR_SAVING with an error broadcast; otherwise a successful save ends as SAVED and
     * broadcasts the filename, and an IOException ends as ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistFile(playlist);
            if (storage == null) return;
            try {
                storage.save(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (!error) {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastSaved = new Intent();
            broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastSaved.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastSaved);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so a broadcastError that follows reports the new status; commit
     * writes synchronously, so a readStatus made right after returns this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences(getActionPrefix().substring(0,
                                     getActionPrefix().lastIndexOf('.')),
                                 MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred; filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastNotLoaded = new Intent();
        broadcastNotLoaded.setAction(BROADCAST_ERROR);
        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            broadcastNotLoaded.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcastNotLoaded);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both helpers report true
     * while an expansion runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load or save in storage is marked cancelled unless the status is SAVING, so a save in
     * progress is left to finish; a pending or running expander is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
             (storage != null && (storage.isLoading() || storage.isSaving())))
            storage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time on its worker thread, so a
        // request starts only after the previous one returns.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge =
                    intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // error is cleared only when a non-empty filename is loaded without cancellation;
                // a null playlist without error, such as a NOT_FOUND or STALE result, falls
                // through to the not-loaded broadcast carrying that status.
                boolean error = true;
                Playlist playlist = null;
                if (filename == null || "".equals(filename))
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // The cancelled flag is only ever set to true, so after one cancel request
                    // every later load in this service instance ends as CANCELLED_LOADING;
                    // expander may remain from an earlier expand request.
                    if (cancelled ||
                             (storage != null && storage.isCancelled()) ||
                             (expander != null && expander.isCancelled()))
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    else
                        error = false;
                }
                if (error) {
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent broadcastLoaded = new Intent();
                    broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is assigned before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastLoaded);
                } else {
                    Intent broadcastNotLoaded = new Intent();
                    broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from currentPlaylist; when it is null, error stays true and the
                // request ends as ERROR_EXPANDING with no playlist id.
                Playlist originalPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                boolean error = true;
                String originalPlaylistId = null;
                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;
                    // All four resource ids must be supplied: 0 names no resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(
                                         EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                                          EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                                                EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(
                                         EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterExpandingFilename =
                        intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty string turns saving off here; a null filename passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(saveAfterExpandingFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                                 EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the original id and title, and the copied fields
                            // below keep its metadata, so the expanded playlist replaces the
                            // original under the same id, with tracks added from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(
                                originalPlaylist.id,
                                originalPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.description =
                                    originalPlaylist.description;
                                expander.author =
                                    originalPlaylist.author;
                                expander.category =
                                    originalPlaylist.category;
                                expander.folder =
                                    originalPlaylist.folder;
                                expander.ownerClassName =
                                    originalPlaylist.ownerClassName;
                                newPlaylist =
                                    expander.addTracks(files, titles,
                                                      descriptions,
                                                      types).build();
                            }
                        }
                    }
                    // Cleared once an original playlist exists, so the block after this one fires
                    // only when there was none; each branch below sets its own final status.
                    error = false;
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (newPlaylist != null) {
                        // Order of effects: status EXPANDED, AudioService notified,
                        // currentPlaylist replaced and broadcast, then an optional save that moves
                        // the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastExpanded);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, saveAfterExpandingFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                if (error) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
                // again and turns a null playlist into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, unlike onHandleIntent, which
        // waits its turn in the queue, so a cancel can reach a load or expansion that is already
        // running. stopSelf then leads to onDestroy, which repeats the cancellation checks. The
        // intent is still passed to super, where it is queued, and onHandleIntent does nothing
        // with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null)
                storage.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
