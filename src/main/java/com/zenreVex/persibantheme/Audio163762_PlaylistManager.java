/*
 * An IntentService that loads, expands and saves a single shared playlist on its worker thread and
 * reports each outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL
 * actions. The result is kept in a static field, so a later EXPAND or SAVE works on whatever the
 * last LOAD or EXPAND produced. Every step records a PlaylistStatus both in a volatile field and
 * in private shared preferences, and other components query progress through the static read
 * helpers. CANCEL is caught in onStartCommand on the main thread, which is why the fields it
 * touches are volatile.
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

/**
 * Handles queued intents one at a time on the IntentService worker thread, while onStartCommand
 * and onDestroy run on the main thread and reach into the same fields.
 */
public class Audio163762_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance and is shared with AudioService and
     * any caller of the static accessors in the same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Set from the main thread by a CANCEL intent and checked by the worker between steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last persisted by writeStatus; broadcastError reads it, so a status must
     * be written before an error is broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the file object of the current load or save so that CANCEL and onDestroy can flag it
     * through its cancelMode.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Holds the builder of the current expansion so that it can be cancelled from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    public Audio163762_PlaylistManager() {
        super("Audio163762_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent for the given file with a maximum age of 0, which turns off the
     * staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.zenreVex.persibantheme.Audio163762.PlaylistManager.action.LOAD", null, context, Audio163762_PlaylistManager.class);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null if the file was cancelled, had an error, was stale, was missing or failed to
     * read. If the file was cancelled, no status is written here, and the caller reports the
     * cancel; an error is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Each load replaces the shared file reference, so a cancel arriving afterwards flags this
        // load rather than an earlier one.
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            PlaylistStatus playlistStatus;
            try {
                // The time is taken before load so that the age is measured from the moment the
                // read started.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasError()) {
                    // For example, a file stamped two hours ago has an age of 7,200,000 ms, which
                    // is under the one-day default of 86,400,000 ms, so it is read as FRESH.
                    final long age = currentTimeMillis - this.playlistFile.timestamp;
                    // A positive maximum age rejects saved playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.writeStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    final Playlist playlist = this.playlistFile.read(this);
                    this.writeStatus(PlaylistStatus.FRESH);
                    // AudioService is notified before the caller broadcasts PLAYLIST_LOADED and
                    // stores the playlist as current.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled open is reported by the caller; a failed one is an error.
                if (this.playlistFile.hasError()) {
                    this.writeStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            catch (FileNotFoundException ex) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the two exception paths reach this write; the normal paths have already
            // returned.
            this.writeStatus(playlistStatus);
        }
        return null;
    }

    /**
     * Lets other components poll progress without binding, because writeStatus stores the state in
     * these preferences; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zenreVex.persibantheme.Audio163762.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return unknown;
        }
        // Enum.valueOf throws IllegalArgumentException when the stored text is not a
        // PlaylistStatus constant name.
        return Enum.valueOf(PlaylistStatus.class, sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.zenreVex.persibantheme.Audio163762.PlaylistManager.";
    }

    /**
     * Called after a successful load or expand, and it replaces the playlist seen by later EXPAND
     * and SAVE intents.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio163762_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or an empty or null filename is reported as ERROR_SAVING with an error
     * broadcast, and no file is written.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.writeStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.writeStatus(PlaylistStatus.SAVING);
        // The new file object is kept in the field so that onDestroy can see it, but onDestroy
        // leaves it alone while the status is SAVING.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile != null) {
            try {
                this.playlistFile.save(this, filename);
                this.writeStatus(PlaylistStatus.SAVED);
                // PLAYLIST_SAVED is only sent after save returns without an IOException and SAVED
                // has been written.
                final Intent intent = new Intent();
                intent.setAction("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.writeStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the in-memory field first and then commits synchronously, so a readStatus call that
     * runs after this returns sees the new value.
     */
    private void writeStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zenreVex.persibantheme.Audio163762.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Both the filename and the playlist id are optional; a null one is left out of the broadcast
     * instead of being sent as null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Reads the field rather than taking a parameter, which is why each caller writes the
        // status first.
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they reflect the last write from any
     * instance of this service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every action path broadcasts through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save still in progress is flagged as cancelled unless the status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
            this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        // An expansion that is running or still pending is stopped the same way CANCEL stops it.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zenreVex.persibantheme.Audio163762.PlaylistManager.action.LOAD".equals(action)) {
                this.writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default maximum age is one day; createLoadIntent
                // always sets it to 0, which accepts a saved playlist of any age.
                final long maxAge = intent.getLongExtra("com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    this.writeStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // The file reference is set inside loadPlaylist, so the cancellation test below
                // inspects the file of this load.
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
                // Cancellation is checked before the null result and overrides any status
                // loadPlaylist wrote, so a cancelled load always ends as CANCELLED_LOADING.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // A null result here means STALE, NOT_FOUND or ERROR_LOADING has already been
                // written, and PLAYLIST_NOT_LOADED carries that status name.
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        setCurrentPlaylist(loadedPlaylist);
                        broadcast.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            }
            else if ("com.zenreVex.persibantheme.Audio163762.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion rebuilds the current playlist from four string-array resources whose
                // ids arrive as intent extras.
                this.writeStatus(PlaylistStatus.EXPANDING);
                // Needs an earlier LOAD or EXPAND in this process; without one it ends as
                // ERROR_EXPANDING with neither filename nor id.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;
                // The four resource ids default to 0 when the extras are missing.
                final int filesResId = intent.getIntExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // The flag is ignored for an empty filename, but a null filename still reads it,
                // and savePlaylist then ends as ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expandedPlaylist;
                if (!this.cancelled) {
                    Playlist playlist = null;
                    if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Copies the id, title and the five descriptive fields from the
                            // current playlist, so only the track list comes from the resources.
                            this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder expander = this.expander;
                                expander.author = currentPlaylist.author;
                                expander.folder = currentPlaylist.folder;
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                // The four arrays are handed to addTracks in the order files,
                                // titles, descriptions, track types.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    expandedPlaylist = playlist;
                }
                else {
                    this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                // A cancel during the build is checked before the result is used, so a cancelled
                // expansion is never stored as current.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.writeStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before it replaces the current
                    // one and before the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.zenreVex.persibantheme.Audio163762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs on the same worker pass, so SAVING and then SAVED or
                    // ERROR_SAVING follows EXPANDED in the stored status.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.zenreVex.persibantheme.Audio163762.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is written here and again inside savePlaylist unless the playlist or
                // filename is rejected.
                this.writeStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.zenreVex.persibantheme.Audio163762.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.zenreVex.persibantheme.Audio163762.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag stays set for the rest of this instance, so later intents on the same
            // instance still see it.
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping lets onDestroy cancel any load or expansion that is still running.
            this.stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
