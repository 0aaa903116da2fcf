/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, saving it, and cancelling the work in
 * progress. Callers start it with LOAD, EXPAND, SAVE or CANCEL intents and learn the outcome
 * through local broadcasts whose actions begin with ACTION_BASE. The static currentPlaylist
 * carries data between steps: a successful load or expand replaces it, and expand and save read
 * it, so a load is expected before an expand or save. Each stage is written to a private
 * SharedPreferences file, so the static status helpers can read it from any context. CANCEL is
 * handled on the main thread in onStartCommand, through volatile fields that the worker thread
 * checks.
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

public class Audio163780_PlaylistManager
        extends IntentService
{
    /**
     * The extras use a prefix without the Audio163780 segment that the actions carry, so receivers
     * must match extras by these constants rather than by ACTION_BASE.
     */
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String ACTION_BASE;
    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;
    private static final String ACTION_ERROR;
    private static final String ACTION_PLAYLIST_LOADED;
    private static final String ACTION_PLAYLIST_EXPANDED;
    private static final String ACTION_PLAYLIST_NOT_LOADED;
    private static final String ACTION_PLAYLIST_SAVED;
    private static final String PREFERENCES;
    private static final String STATUS_KEY;
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE act on whatever it holds when
     * their intent is handled.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; the main thread sets cancelMode on it to stop a load or save in
     * progress.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a CANCEL intent, and nothing here clears it, so once true it stays true for
     * every later intent handled by this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last stage written by setStatus; broadcasts and onDestroy read this
     * copy rather than the preferences.
     */
    private volatile PlaylistStatus status;
    
    /**
     * Action names are built from ACTION_BASE, so every action and broadcast shares the prefix
     * that getActionPrefix returns.
     */
    static
    {
        ACTION_BASE = "com.zenreVex.persibantheme.Audio163780.PlaylistManager.";
        ACTION_LOAD = ACTION_BASE + "action.LOAD";
        ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
        ACTION_SAVE = ACTION_BASE + "action.SAVE";
        ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
        EXTRA_FILENAME = "com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = "com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS";
        EXTRA_FILES_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = "com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_STATUS = "com.zenreVex.persibantheme.PlaylistManager.extra.STATUS";
        EXTRA_PLAYLIST_ID = "com.zenreVex.persibantheme.PlaylistManager.extra.PLAYLIST_ID";
        ACTION_ERROR = ACTION_BASE + "broadcast.ERROR";
        ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
        ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
        ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
        ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
        PREFERENCES = "com.zenreVex.persibantheme.Audio163780.PlaylistManager";
        STATUS_KEY = "STATUS";
    }
    
    /**
     * The field starts as UNKNOWN, but the preferences keep whatever stage was last written, so
     * getStatus may report an older value until the first setStatus call.
     */
    public Audio163780_PlaylistManager()
    {
        super("Audio163780_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Lets receivers recognise every action and broadcast of this service by one prefix.
     */
    public static String getActionPrefix()
    {
        return Audio163780_PlaylistManager.ACTION_BASE;
    }
    
    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file loads whatever its
     * timestamp; a LOAD intent without this extra would default to one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(Audio163780_PlaylistManager.ACTION_LOAD, null, context, Audio163780_PlaylistManager.class);
        intent.putExtra(Audio163780_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio163780_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return Audio163780_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        Audio163780_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Reads the persisted stage, so it works from any ContextWrapper, even when this service is
     * not running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns null when the header read is cancelled or fails, when the file is stale, missing or
     * unreadable. After a cancelled header read with no exception, the caller reports the cancel;
     * a failed one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before load, so a file's age is measured from the start of the
                // load and not its end.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError()) {
                    // Any max age of zero or below turns the freshness check off.
                    if (maxAgeMillis <= 0L) {
                        playlist = this.playlistLoader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // Example: with timestamp 1,000 and now 5,000, age is 4,000, which is
                        // fresh for a max age of 3,600,000. A negative age, from a timestamp in
                        // the future, falls to STALE.
                        final long age = currentTimeMillis - this.playlistLoader.timestamp;
                        if (age >= 0L && age <= maxAgeMillis) {
                            playlist = this.playlistLoader.read(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
                else if (this.playlistLoader.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Audio163780_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Audio163780_PlaylistManager.STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // setStatus only ever writes name(), which keeps stored values valid.
            value = PlaylistStatus.valueOf(sharedPreferences.getString(Audio163780_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }
    
    /**
     * Updates the field and the preferences together, so broadcasts built from the field agree
     * with what getStatus reports elsewhere.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(Audio163780_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Audio163780_PlaylistManager.STATUS_KEY, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns sees the new stage.
                editor.commit();
            }
        }
    }
    
    /**
     * Takes the status from the field, so every caller runs setStatus before calling this, or
     * receivers get the previous stage.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio163780_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio163780_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio163780_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio163780_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since IntentService calls onCreate before the first
        // onHandleIntent; every broadcast depends on it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is cancelled on shutdown, except while the
        // status is SAVING, when it is left to finish writing the file.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio163780_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio163780_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, the max age defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(Audio163780_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Any cancel source counts, including the flag and the expander from earlier
                    // intents, and takes precedence over a loaded playlist.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio163780_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current before the broadcast goes out,
                            // so a receiver calling getCurrentPlaylist sees it.
                            Audio163780_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(Audio163780_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio163780_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The status sent here tells STALE, NOT_FOUND and ERROR_LOADING apart.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audio163780_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Audio163780_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(Audio163780_PlaylistManager.EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // A null or empty filename fails at once, with no file access.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (Audio163780_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local, so a setCurrentPlaylist call from another thread cannot
                // change the playlist in the middle of the expansion.
                final Playlist currentPlaylist = Audio163780_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each resource id must name a string array; getStringArray rejects an id of
                    // 0, the default when the extra is missing.
                    final int filesResId = intent.getIntExtra(Audio163780_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio163780_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio163780_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio163780_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(Audio163780_PlaylistManager.EXTRA_FILENAME);
                    // A missing filename gives null, which is not equal to "", so the save flag
                    // may still be true; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(Audio163780_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so an earlier cancel skips the whole
                    // expansion.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and title, and the
                            // lines below copy the rest of its metadata, so the expanded playlist
                            // keeps its identity.
                            this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.author = currentPlaylist.author;
                                this.playlistExpander.folder = currentPlaylist.folder;
                                this.playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
                                this.playlistExpander.description = currentPlaylist.description;
                                this.playlistExpander.category = currentPlaylist.category;
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder wins over any result it produced, so a partial playlist
                    // never becomes current.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is written before AudioService and receivers are told, and the
                        // expanded playlist replaces the current one, so a later SAVE writes the
                        // expanded version.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(Audio163780_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio163780_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(Audio163780_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Saving overwrites EXPANDED with SAVING, then with SAVED or
                            // ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audio163780_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled; with none,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(Audio163780_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio163780_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Audio163780_PlaylistManager.ACTION_CANCEL.equals(action)) {}
        }
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename each fail before any file is
        // opened, and the broadcast names the filename that was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the loader lets a CANCEL from onStartCommand set cancelMode on this save
            // as well.
            this.playlistLoader = new Playlist.PlaylistFile(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                // SAVED is written only after save returns without an exception.
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(Audio163780_PlaylistManager.ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio163780_PlaylistManager.EXTRA_FILENAME, filename);
                this.localBroadcastManager.sendBroadcast(intent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && Audio163780_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // The cancel intent is still passed to super and queued, where onHandleIntent ignores
            // it; stopSelf then leads to onDestroy, which repeats its own cancellation checks.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
