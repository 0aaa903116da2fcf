/*
 * Loads, expands and saves Playlist objects on the IntentService worker thread, one intent at a
 * time. It reports each outcome by local broadcast and commits a PlaylistStatus to shared
 * preferences, which the static helpers read. onHandleIntent dispatches on the action: LOAD reads
 * a file through PlaylistFile and checks its age, EXPAND rebuilds currentPlaylist from four
 * string-array resources through PlaylistBuilder and can then save it, and SAVE writes
 * currentPlaylist. CANCEL is acted on in onStartCommand on the main thread by setting flags on the
 * volatile fileHandler, expander and cancelled fields, which the worker checks after each step.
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

public class Audio163761_PlaylistManager extends IntentService
{

    public Audio163761_PlaylistManager()
    {
        super("Audio163761_PlaylistManager");
    }

    /**
     * Sets max age 0, so the loaded file is accepted whatever its age; an intent without that
     * extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.zenreVex.persibantheme.Audio163761.PlaylistManager.action.LOAD", null, context, Audio163761_PlaylistManager.class);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only if the file loaded without cancel or error and is young enough.
     * Example: maxAge is 86,400,000 and the file's timestamp is two days before now, so age is
     * 172,800,000, which is larger, and the result is STALE. A timestamp later than now gives a
     * negative age and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Kept in a field rather than a local so that onStartCommand and onDestroy can cancel the
        // running load from the main thread.
        fileHandler = new Playlist.PlaylistFile();
        Playlist.PlaylistFile handler = fileHandler;
        Playlist playlist = null;
        if(handler != null)
        {
            PlaylistStatus failure;
            try
            {
                long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if(!fileHandler.isCancelled() && !fileHandler.hasError())
                {
                    long age = now - fileHandler.timestamp;
                    // a non-positive max age accepts a file of any age
                    if(maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = fileHandler.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the load here, before onHandleIntent replaces
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled open returns null without changing status, and the caller reports the
                // cancel; a failed one is an error.
                if(fileHandler.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been committed; a stored string must be a PlaylistStatus
     * name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.zenreVex.persibantheme.Audio163761.PlaylistManager", Context.MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS")
                ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
    }

    /**
     * Every action and broadcast name of this service starts with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix()
    {
        return "com.zenreVex.persibantheme.Audio163761.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING and an error broadcast. Otherwise the
     * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast carrying the filename, or
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader in the field, so a cancel arriving later targets this save.
            fileHandler = new Playlist.PlaylistFile(playlist);
            if(fileHandler == null)
                return;
            try
            {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(intent);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The in-memory copy feeds broadcastError and onDestroy. commit writes synchronously, so
     * readStatus in other components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.zenreVex.persibantheme.Audio163761.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if(prefs != null && (editor = prefs.edit()) != null)
        {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }

    /**
     * Reads the status field, so each caller calls setStatus first so that the broadcast carries
     * the right failure.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the committed status, not the field, so they work from any component
     * without a service instance; EXPANDING counts as both loading and saving.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, which is set here before the first
        // onHandleIntent runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Pending loads and saves are marked cancelled when the service is destroyed, except while
        // the status is SAVING, so a save under way is left to finish.
        if(status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isLoading() || fileHandler.isSaving()))
            fileHandler.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.zenreVex.persibantheme.Audio163761.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
            long maxAgeMillisecs = intent.getLongExtra("com.zenreVex.persibantheme.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked first, so a load cancelled after it produced a playlist
                // is still reported as CANCELLED_LOADING and currentPlaylist is left unchanged.
                if(cancelled || fileHandler != null && fileHandler.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(newPlaylist == null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Status here is NOT_FOUND, STALE or ERROR_LOADING.
                    broadcast.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                } else
                if(newPlaylist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            return;
        }
        // EXPAND works on currentPlaylist; with none set it ends in ERROR_EXPANDING and an error
        // broadcast without ids.
        if("com.zenreVex.persibantheme.Audio163761.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist unexpandedPlaylist = currentPlaylist;
            if(unexpandedPlaylist != null)
            {
                String playlistId = unexpandedPlaylist.id;
                Playlist newPlaylist = null;
                // All four ids must be supplied, since 0 is not a valid resource id and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResourceId = intent.getIntExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceId = intent.getIntExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceId = intent.getIntExtra("com.zenreVex.persibantheme.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceId = intent.getIntExtra("com.zenreVex.persibantheme.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename also passes this test, and a requested save then fails in
                // savePlaylist with ERROR_SAVING.
                if(!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra("com.zenreVex.persibantheme.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else
                if(unexpandedPlaylist != null)
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The builder takes the id and title, then copies the remaining metadata,
                        // and the four arrays are passed to addTracks together.
                        expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if(expander != null)
                        {
                            String files[] = resources.getStringArray(filesResourceId);
                            String titles[] = resources.getStringArray(titlesResourceId);
                            String descriptions[] = resources.getStringArray(descriptionsResourceId);
                            String trackTypes[] = resources.getStringArray(trackTypesResourceId);
                            expander.author = unexpandedPlaylist.author;
                            expander.description = unexpandedPlaylist.description;
                            expander.category = unexpandedPlaylist.category;
                            expander.folder = unexpandedPlaylist.folder;
                            expander.ownerClassName = unexpandedPlaylist.ownerClassName;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            newPlaylist = null;
                        }
                    }
                }

                // A cancel sent to the builder from onStartCommand or onDestroy overrides any
                // result it built.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if(newPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else
                if(newPlaylist != null)
                {
                    // The order is status, AudioService, currentPlaylist, then the
                    // PLAYLIST_EXPANDED broadcast, and only then the optional save, so
                    // PLAYLIST_SAVED follows it.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if(newPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra("com.zenreVex.persibantheme.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    if(saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        }
        String filename;
        // savePlaylist sets SAVING again itself, or ERROR_SAVING for bad input.
        if("com.zenreVex.persibantheme.Audio163761.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.zenreVex.persibantheme.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else
        {
            "com.zenreVex.persibantheme.Audio163761.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here, not in onHandleIntent, because queued intents wait behind the running one
        // and a cancel there would arrive too late. The cancelled flag stays true for the rest of
        // this instance, and super still queues the intent.
        if(intent != null && "com.zenreVex.persibantheme.Audio163761.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(fileHandler != null)
                fileHandler.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read and change them on the main thread.
     */
    private volatile Playlist.PlaylistFile fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
