/*
 * Keeps an in-memory audio cache map for a named cache file, loads and saves it through loader and
 * saver services, and starts downloads of its entries through a downloader service. Each of those
 * services reports back by local broadcast to one of four inner receivers. The receivers update
 * the current map and the in-flight markers savingFile, loadingFile, pendingFileName and
 * downloadingSet, then re-broadcast AudioCache events to clients. A static registry of maps keyed
 * by file name outlives each service instance, so a known file's map can be swapped in without
 * reloading. Status changes stamp lastChangeTime, and comparing it with lastSaveTime decides
 * whether a save is due. The service stays in the foreground while activeDownloads is above zero
 * and saves when the count drops to zero.
 */
package com.zenreVex.persibantheme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public methods on this instance through the binder, while started clients
 * send action intents that onStartCommand maps onto the same methods.
 */
public class AudioCacheService extends Service implements CacheTracker {

    /**
     * Name the current map is saved under and stamped into each download it starts; empty until
     * setCurrentFile or a switch sets it. SAVE_CACHE and LOAD_CACHE fall back to it when they
     * carry no file name.
     */
    private String currentFileName = "";
    /**
     * A non-empty value is loaded as soon as the running save ends, whether it ends as SAVED,
     * CANCELLED or ERROR; loadFile clears it once that file's load is started.
     */
    private String pendingFileName = "";
    // Maps of all cache files, shared by all instances of the service
    private static Map<String, AudioCacheMap> cacheMaps; // key=filename
    /**
     * Set in onCreate; receiver registration and every send method go through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name whose save is in flight, or empty when none is. startSaving skips a request for this
     * same name, and saver results for any other name are ignored.
     */
    private String savingFile;
    /**
     * Set only when a save of savingFile reports SAVED, to the time that save started.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change of the current map, after a merge-and-delete load and after
     * the current file finishes loading.
     */
    private long lastChangeTime;
    /**
     * Name whose load is in flight, or empty when idle; it guards loadFile against repeats and
     * filters loader results in the same way savingFile does for saves.
     */
    private String loadingFile;

    /**
     * Optional extra listener; when non-null it gets each status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private CacheTracker.StatusCallback listener;

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * completed save; onDestroy calls it, and so does each path that brings activeDownloads to
     * zero.
     */
    private void saveCurrentIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }
    /**
     * Example: a save that started at 900 ms reports SAVED, so lastSaveTime is 900; a status
     * change at 1000 ms makes this true again, so the next check starts another save.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    // Reports the result of deleting a cached file
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            // A successful delete is broadcast as DELETED with key and path, and a failure as an
            // ERROR for the key, with the path formatted into the message text.
            if (result) {
                sendDeleted(key, path);
            }
            else {
                sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Replaced in onCreate only when null or the EMPTY marker. It is set to null in onDestroy,
     * which is why the public helpers below check for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
    /**
     * Attached to each map that becomes current, so every status change stamps lastChangeTime and
     * hasChanged turns true until a save that started later reports SAVED.
     */
    private CacheTracker.StatusCallback statusListener = new CacheTracker.StatusCallback() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            sendStatus(fileName, state);
            if (listener != null) {
                listener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * Each receiver is non-null exactly while registered; onCreate registers only null ones and
     * onDestroy unregisters and nulls them, so a receiver is never registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates and the foreground notification share one builder
     * and one look.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once for each download that download() actually starts, and lowered by results this
     * service counts; it is clamped at zero, and reaching zero saves if changed and leaves the
     * foreground.
     */
    private int activeDownloads;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, so clients call the public
        // methods directly on the running service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older releases the channel id given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "audio_cache" id must match the id used in getNotificationBuilder. Low
            // importance with no badge, lights or vibration keeps frequent progress updates quiet,
            // and the notification is hidden on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create an empty map while we load
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // A fresh map stands in until setCurrentFile or a load supplies the real one, and it
            // still collects state changes made before any file is named.
            cacheMap = new AudioCacheMap(mapCallback);
        }
        // Without this callback, changes to the map would not stamp lastChangeTime and would never
        // count as unsaved.
        cacheMap.statusCallback = statusListener;

        // Register receiver for messages sent from FileDownloader
        if (downloaderReceiver == null) {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
            // process reach the receiver.
            IntentFilter intentFilter = new IntentFilter("com.zenreVex.persibantheme.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zenreVex.persibantheme.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zenreVex.persibantheme.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zenreVex.persibantheme.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenreVex.persibantheme.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Register receiver for messages sent from AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenreVex.persibantheme.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zenreVex.persibantheme.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zenreVex.persibantheme.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared on registration so no stale name left from an earlier instance's state
                // blocks startSaving.
                savingFile = "";
            }
        }


        // Register receiver for messages sent from AudioCacheLoader
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenreVex.persibantheme.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zenreVex.persibantheme.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zenreVex.persibantheme.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenreVex.persibantheme.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared for the same reason, so loadFile is not blocked by a name from before.
                loadingFile = "";
            }
        }

        // Register receiver for messages sent from AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenreVex.persibantheme.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zenreVex.persibantheme.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zenreVex.persibantheme.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }


    @Override
    public void onDestroy() {

        // Receivers are removed first, so no result can reach this instance after its map has been
        // cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile ="";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save and clear anything we know about
        saveCurrentIfChanged();
        // saveCurrentIfChanged above must run while cacheMap is still set, because startSaving
        // needs a non-null map. Detaching the callbacks stops the map, which can stay in the
        // static registry, from calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null here; either one missing would throw
        // NullPointerException. With START_NOT_STICKY the system does not restart the service with
        // a null intent.
        String action = intent.getAction();
        if (action.equals("com.zenreVex.persibantheme.AudioCache.action.START")) {
            // Only starts the service
        }
        else if (action.equals("com.zenreVex.persibantheme.AudioCache.action.SAVE_CACHE")) {
            // If the extra is missing or empty, the name falls back to currentFileName; if that is
            // empty too, startSaving rejects the empty name and nothing is saved.
            String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Without ONLY_IF_CHANGED the save always runs; with it, the save runs only when a
            // status change is newer than the last completed save.
            if (!intent.getBooleanExtra("com.zenreVex.persibantheme.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.zenreVex.persibantheme.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(fileName);
        }
        else if (action.equals("com.zenreVex.persibantheme.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("com.zenreVex.persibantheme.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI gives null, which download rejects and returns false for without
            // starting anything.
            String uri = intent.getStringExtra("com.zenreVex.persibantheme.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zenreVex.persibantheme.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenreVex.persibantheme.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.zenreVex.persibantheme.AudioCache.action.DELETE")) {
            // The key to delete travels in the FROM_URI extra, not in FILENAME.
            String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.FROM_URI");
            deleteCachedFile(fileName);
        }
        // If the process is killed, the system does not recreate the service until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    // ----- cache map registry -----
    // Not stored in instance, so all instances have all caches

    public static void registerMap(String fileName, AudioCacheMap map) {
        // A null or empty name is ignored and a null map removes the entry. The ConcurrentHashMap
        // is created lazily and, being static, lasts as long as the process, across service
        // instances.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * that was never registered.
     */
    public static AudioCacheMap getMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(fileName);
            }
        }
        return result;
    }

    // Remember that this was checked, and it was not found
    private static void markNotFound(Context context, String fileName) {
        // Stores "notfound_" plus the name as true in the "AudioCacheService" preferences;
        // loadIfNeeded reads the same key so it never requests a merge load of that file again.
        // apply() writes to disk in the background.
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // ----- save interface -----

    private void saveCache(String fileName) {
        // Always saves the current map, even when fileName names another file.
        startSaving(fileName, cacheMap);
    }

    // Starts the saver, unless this file is already being saved
    private void startSaving(String fileName, AudioCacheMap map) {
        // The map is put into the registry under fileName before the saver starts, so getMap
        // reaches it by that name. A repeat for the name already saving is dropped, while a
        // different name replaces savingFile, after which results of the earlier save are ignored.
        if (fileName != null && fileName.length() > 0 && map != null) {
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(fileName, map);
                intent.putExtra("com.zenreVex.persibantheme.extra.FILENAME", fileName);
                // Returned with the result, so changes made while saving still count as unsaved.
                intent.putExtra("com.zenreVex.persibantheme.extra.TIMESTAMP", System.currentTimeMillis());
                savingFile = fileName;
                // On API 26 and later a service started this way has to call startForeground
                // within the system's time limit.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // SAVED, ERROR or CANCELLED
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each of the three results is acted on only when its FILENAME matches savingFile.
            // Each one clears savingFile so a new save of that name can start, and then begins any
            // pending load.
            String action = intent.getAction();

            if ("com.zenreVex.persibantheme.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // lastSaveTime moves only on SAVED, to the time that save started. After a
                    // cancelled or failed save, hasChanged stays true and the next check saves
                    // again.
                    lastSaveTime = intent.getLongExtra("com.zenreVex.persibantheme.extra.TIMESTAMP", 0);
                    // The SAVED broadcast goes out before savingFile is cleared and before any
                    // pending load starts.
                    sendSaved(fileName);

                    savingFile = "";

                    // Load the next file, only if there is a next
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // The pending file is loaded only after the save has ended, so its load
                        // never overlaps that save.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.zenreVex.persibantheme.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    sendCancelled(fileName);

                    savingFile = "";

                    // Load the next file, only if there is a next
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.zenreVex.persibantheme.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // sendError sends an empty FILE extra, so clients learn that a save failed but
                    // not which file failed.
                    sendError();

                    savingFile = "";

                    // Load the next file, only if there is a next
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    // ----- file loader interface -----

    // Switch to another file, optionally merging the current map into it
    private void switchTo(String fileName, boolean merge) {
        // If the file is not registered, a fresh map becomes current at once, holding the current
        // map's entries when merging, and the load fills the registry. Otherwise the registered
        // map takes over immediately.
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            // Make new map, and start load
            AudioCacheMap current = cacheMap;
            // The previous map is kept only so its entries can be merged in; it stays registered
            // under its old name, if it had one.
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusCallback = statusListener;
            if (merge && current != null) {
                cacheMap.merge(current);
            }
            // Registered before the load starts so getMap finds this map when LOADED for the file
            // arrives and switchTo runs again; if the registry still holds this same map then, the
            // merge is skipped.
            registerMap(fileName, cacheMap);
            loadFile(fileName);
            // Will switch when loaded
        }
        else {
            // Switch right away
            map.deleteCallback = mapCallback;
            map.statusCallback = statusListener;

            // Merge so the entries of the current map are brought to the next
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set on both paths, so downloads started from now on carry the new name even while its
        // load is still running.
        currentFileName = fileName;
    }

    // LOADED, ERROR or FILE_NOT_FOUND or CANCELLED
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED is handled one of three ways: as a merge-and-delete request, as the current
            // file, or as a file that loaded into the registry only.
            if ("com.zenreVex.persibantheme.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge-and-delete load of the current file itself is ignored, and nothing
                    // happens if the loaded file's map is not found in the registry.
                    if (intent.getBooleanExtra("com.zenreVex.persibantheme.extra.MERGE_AND_DELETE", false)) {
                        // Loading started to merge and delete one
                        if (fileName.equals(currentFileName) == false) {
                            AudioCacheMap map = getMap(fileName);
                            if (map != null) {
                                map.deleteCallback = mapCallback;
                                map.statusCallback = statusListener;
                                // The loaded map takes in the current map's entries and becomes
                                // current. It is then registered under currentFileName, so the
                                // current name now leads to the combined map.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;

                                registerMap(currentFileName, cacheMap);

                                // Delete the just merged cache file
                                File file = getFileStreamPath(fileName);
                                // The path comes from getFileStreamPath, the app's private files
                                // directory, and the task is handed that path. The result callback
                                // does nothing, so a failed delete goes unreported.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileCheckTask task = new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    task.execute(path); // deletes the file
                                }

                                // Remember that it doesn't need to be merged again
                                markNotFound(AudioCacheService.this, fileName);
                                // cacheMaps is non-null here because getMap just returned a map
                                // from it; the merged file's own entry is dropped since its
                                // entries now live in the current map.
                                cacheMaps.remove(fileName); // save memory

                                // Done
                                lastChangeTime = System.currentTimeMillis();
                                // The merged entries are not saved yet, so lastChangeTime marks
                                // the current map as changed before LOADED is broadcast.
                                sendLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Switch right away
                        switchTo(fileName, true);
                        // switchTo finds the map the load registered and merges in the current
                        // map's entries, which come from the placeholder map used while loading.
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(fileName);
                        // For a file that is loading but is no longer current, the map stays in
                        // the registry for a later switch, and clients get no broadcast.
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        // Loaded into the registry only, as it is not the current file
                        loadingFile = "";
                    }
                }
            } else if ("com.zenreVex.persibantheme.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.FILENAME");
                // Cancels are reported only for the file loadingFile names, and clearing it lets
                // that file be loaded again.
                if (fileName != null && fileName.equals(loadingFile)) {
                    sendCancelled(fileName);

                    loadingFile = "";
                }
            } else if ("com.zenreVex.persibantheme.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.FILENAME");

                // A merge-and-delete file that does not exist is marked so loadIfNeeded skips it
                // from now on, and clients are not told. markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.zenreVex.persibantheme.extra.MERGE_AND_DELETE", false)) {
                    // Remember that it's not found
                    markNotFound(AudioCacheService.this, fileName);

                } else if (fileName != null && fileName.equals(loadingFile)) {
                    sendError();

                    loadingFile = "";
                }
            } else if ("com.zenreVex.persibantheme.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.FILENAME");
                // Errors during a merge-and-delete load leave the current map and loadingFile
                // untouched.
                if (intent.getBooleanExtra("com.zenreVex.persibantheme.extra.MERGE_AND_DELETE", false)) {
                    // Errors during merge, ignore
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    sendError();

                    loadingFile = "";
                }
            }
        }
    }


    // Starts the loader, unless this file is already being loaded
    final void loadFile(String fileName) {
        // An empty name or the name already loading is ignored; a different name replaces
        // loadingFile, after which loader results for the earlier name no longer count as this
        // load's.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFile)) {
                // Need to load this file
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zenreVex.persibantheme.extra.FILENAME", fileName);
                loadingFile = fileName;

                // The loader is started as a plain service, unlike the saver and updater, which
                // are started as foreground services.
                startService(intent);

                // Starting the pending file here keeps the saver results from loading it a second
                // time.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Every AudioCache broadcast adds CATEGORY_DEFAULT, the same category the service's own
     * receivers add to their filters.
     */
    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zenreVex.persibantheme.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenreVex.persibantheme.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zenreVex.persibantheme.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenreVex.persibantheme.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void sendSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zenreVex.persibantheme.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenreVex.persibantheme.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }


    // ----- downloader / notification interface -----

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built lazily with the application context on the "audio_cache" channel. It is ongoing,
        // alerts only once, and shows no time, so repeated progress updates neither sound nor
        // reorder.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // In progress downloads
    private Set<String> downloadingSet;

    /**
     * The set is created on first use and set back to null each time it empties, so null means no
     * tracked download is in flight; an ArraySet keeps the small set compact.
     */
    private void addDownloading(String key) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(key);
    }

    /**
     * Null-safe for both the set and the key, so a null key is never counted as downloading.
     */
    final boolean isDownloading(String key) {
        return (downloadingSet != null && key != null && downloadingSet.contains(key));
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The downloader echoes the currentFileName stamped into each download at start, so
            // localCacheMap is true only for downloads that belong to the file that is still
            // current.
            String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.AUDIO_CACHE_FILENAME");

            boolean localCacheMap = fileName != null && fileName.equals(currentFileName);

            if ("com.zenreVex.persibantheme.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.zenreVex.persibantheme.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Change status if we know about this entry
                    if (localCacheMap || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.zenreVex.persibantheme.extra.TO_PATH");
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        // Downloads only announced by DOWNLOADING are tracked as well, so their
                        // later results lower activeDownloads too.
                        addDownloading(uri);
                        sendDownloading(uri, path);
                    }
                }
            } else if ("com.zenreVex.persibantheme.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.zenreVex.persibantheme.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Change status if we know about this entry
                    if (localCacheMap || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.zenreVex.persibantheme.extra.TO_PATH");
                        // The entry is flagged as downloaded before the state changes, so
                        // listeners woken by DOWNLOADED already see the flag.
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);

                        // If started in autoplay mode, start an intent
                        if (intent.getBooleanExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenreVex.persibantheme.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // ignored, so autoplay is simply skipped.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Downloads for the current file always count; downloads for another file
                        // count only while their key is in downloadingSet. Example: with two
                        // tracked downloads, one counted result leaves activeDownloads at 1 and
                        // the service stays in the foreground.
                        boolean contribute = localCacheMap;
                        if (localCacheMap == false) {
                            if (isDownloading(uri)) {
                                contribute = true;
                            }
                        }

                        // The key is removed whether or not the result counted, so a later updater
                        // result for it finds nothing to count.
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        sendDownloaded(uri, path);

                        // Only downloads started by this service count for the foreground state
                        if (contribute) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The map is saved before leaving the foreground, so the downloads
                                // just recorded are written out.
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file, the result is handed to AudioCacheUpdater to record
                    // in that file's map, and its outcome returns through
                    // AudioCacheUpdaterReceiver. When the current map did not hold the key, that
                    // receiver is where activeDownloads is lowered.
                    if (localCacheMap == false) {
                        // Downloads for another cache file are recorded by AudioCacheUpdater
                        String path = intent.getStringExtra("com.zenreVex.persibantheme.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent downloadedIntent = new Intent("com.zenreVex.persibantheme.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast are copied first, then
                                // the name, key and path are set under the updater's extra names.
                                downloadedIntent.putExtras(intent.getExtras());
                            }
                            downloadedIntent.putExtra("com.zenreVex.persibantheme.extra.AUDIO_CACHE_FILENAME", fileName);
                            downloadedIntent.putExtra("com.zenreVex.persibantheme.extra.KEY", uri);
                            downloadedIntent.putExtra("com.zenreVex.persibantheme.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                        }
                    }
                }
            } else if ("com.zenreVex.persibantheme.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.zenreVex.persibantheme.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Change status if we know about this entry
                    if (localCacheMap || cacheMap.contains(uri)) {
                        // Missing byte counts read as 0. Both are narrowed to int for setProgress,
                        // which holds values up to Integer.MAX_VALUE unchanged.
                        long count = intent.getLongExtra("com.zenreVex.persibantheme.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.zenreVex.persibantheme.extra.TOTAL_BYTES", 0);
                        // Show only the file name of the path
                        String path = intent.getStringExtra("com.zenreVex.persibantheme.extra.TO_PATH");
                        String title = (path != null) ? path : "";

                        if (path != null) {
                            int slash = path.lastIndexOf('/');
                            // Example: "/files/audio/song.mp3" has its last '/' at index 12, so
                            // the title is "song.mp3"; a path with no '/' is searched for '\'
                            // instead, and with neither the whole path is shown.
                            slash = (slash < 0) ? path.lastIndexOf('\\') : slash;
                            if (slash >= 0) {
                                title = path.substring(slash + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) total, (int) count, false)
                                .build();
                        // Uses the same id that startForeground used, so each update replaces the
                        // foreground notification rather than adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.zenreVex.persibantheme.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.zenreVex.persibantheme.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Change status if we know about this entry
                    if (localCacheMap || cacheMap.contains(uri)) {
                        cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                    }

                    // Counted even when the entry is unknown here, such as after a switch to
                    // another cache file.
                    boolean contribute = localCacheMap;
                    if (localCacheMap == false) {
                        if (isDownloading(uri)) {
                            contribute = true;
                        }
                    }
                    if (contribute) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        // A cancelled or failed download lowers the count just as a finished one
                        // does, and reaching zero likewise saves if changed and leaves the
                        // foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zenreVex.persibantheme.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zenreVex.persibantheme.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Change status if we know about this entry
                    if (localCacheMap || cacheMap.contains(uri)) {
                        cacheMap.setState(uri, CacheItem.CacheState.ERROR);

                        // Forward
                        String message = intent.getStringExtra("com.zenreVex.persibantheme.extra.ERROR_MESSAGE");
                        // With a message, the one-argument sendErrorFor puts the message in the
                        // FILE extra; without one, an ERROR with an empty FILE extra goes out.
                        if (message != null && message.length() > 0) {
                            sendErrorFor(message);
                        } else {
                            sendError();
                        }
                    }

                    // Counted even when the entry is unknown here, as for CANCELLED.
                    boolean contribute = localCacheMap;
                    if (localCacheMap == false) {
                        if (isDownloading(uri)) {
                            contribute = true;
                        }
                    }
                    if (contribute) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The updater reports that another cache file's entry has been recorded. Autoplay runs
            // if requested, and DOWNLOADED is broadcast in both cases.
            if ("com.zenreVex.persibantheme.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.zenreVex.persibantheme.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.zenreVex.persibantheme.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", false);
                    // If started in autoplay mode, start an intent
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenreVex.persibantheme.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The count is lowered only when the key is still tracked, which happens when
                    // the downloader branch did not already remove it because the current map
                    // lacked the key; this keeps a download from being counted twice.
                    if (isDownloading(uri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        sendDownloaded(uri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(uri, path);
                    }
                }
            } else if ("com.zenreVex.persibantheme.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update lowers the count only for a key that is still tracked, and
                // sends no broadcast to clients.
                String uri = intent.getStringExtra("com.zenreVex.persibantheme.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zenreVex.persibantheme.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is handled like a cancel: the count drops only for a tracked
                // key, and clients get no broadcast.
                String uri = intent.getStringExtra("com.zenreVex.persibantheme.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    // ----- "client" interface for small utilities for the service handled map -----

    public final void loadIfNeeded(String fileName) {
        // fileName must be non-null, since length() is called on it. Files marked not found and
        // the current file are skipped; any other file is sent to the loader with
        // MERGE_AND_DELETE, and the loader receiver merges it into the current map and deletes it.
        // loadingFile is not set, so this request never blocks or replaces a normal load.
        boolean toLoad = true;
        if (fileName.length() > 0) {
            // Figure out if it shouldn't be loaded again, because it's not found
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    boolean notFound = prefs.getBoolean("notfound_" + fileName, false);
                    if (notFound) {
                        toLoad = false;
                    }
                }

                if (fileName.equals(currentFileName)) {
                    // Is already the active file
                    toLoad = false;
                }

                if (toLoad) {
                    // Load the file to merge it into the current map, then delete it
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.zenreVex.persibantheme.extra.FILENAME", fileName);
                    intent.putExtra("com.zenreVex.persibantheme.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    // Name the current cache, decide how to merge existing files
    public final void setCurrentFile(String fileName) {
        // fileName must be non-null. The same name does nothing. With a named current file, its
        // map is registered and saved under the old name, then a plain switch follows; with no
        // name yet, the switch merges so entries gathered before naming carry over. Example:
        // current "a", call with "b": "a" is saved and then switchTo("b", false) runs.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return; // No change
                } else if (currentFileName != null && currentFileName.length() > 0) {
                    registerMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    // No current to save, but merge in what the current map has
                    switchTo(fileName, true);
                    return;
                }
            }
            // New file, plain switch
            switchTo(fileName, false);
        }
    }

    public final boolean deleteCachedFile(final String uri) {
        // Must check, delete
        final String path;
        // Returns false with no map, an empty key, caching disabled or a key not in the cache. For
        // a cached key it returns true even when the path is empty and nothing changes.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (CachePrefs.isCacheEnabled()) {
                if (cacheMap.isInCache(uri)) {
                    path = cacheMap.getPath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // File exists, remove it and check the new status
                            // Client gets notified when done
                            FileCheckTask task = new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        // cacheMap is read when the callback runs, so after a
                                        // switch the map current at that moment is the one
                                        // updated.
                                        cacheMap.setDownloaded(uri, false);
                                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                                        sendDeleted(uri, path);
                                    }
                                    else {
                                        sendErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        }
                        else {
                            // Nothing to delete, just set the status
                            cacheMap.setDownloaded(uri, false);
                            // A file already missing needs no task: the entry is just reset to not
                            // downloaded and READY, and the status change is broadcast through
                            // statusListener.
                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean download(String uri) {
        // Downloads without overwrite or autoplay; true means the download was started, is already
        // running, or the file is already cached.
        return download(uri, false, false, null);
    }

    public final boolean download(String uri, boolean overwrite, boolean downloadAndPlay, PendingIntent autoplayIntent) {
        // A key already downloading returns true without starting a second download or raising the
        // count; a null key is never counted as downloading.
        if (isDownloading(uri)) {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without overwrite, a cached file that still exists is reported as ALREADY_IN_CACHE
            // and set READY, with no download, count or foreground state.
            if (!overwrite && cacheMap.isInCache(uri)) {
                // Don't check if there's a newer version
                String path = cacheMap.getPath(uri);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    // Flag done already
                    Intent intent = new Intent();
                    intent.setAction("com.zenreVex.persibantheme.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", uri);
                    intent.putExtra("com.zenreVex.persibantheme.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }
            // With caching disabled, and no cached file found above, nothing is started and false
            // is returned.
            if (CachePrefs.isCacheEnabled()) {
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                // Make sure this directory exists
                new java.io.File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createPath(uri);
                // Register the filename though we don't know it's 100% completed yet
                cacheMap.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", uri);
                intent.putExtra("com.zenreVex.persibantheme.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.zenreVex.persibantheme.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY", downloadAndPlay);
                // The receiver compares this name with currentFileName to tell results for the
                // current file from results for a file that has since been switched away.
                intent.putExtra("com.zenreVex.persibantheme.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.zenreVex.persibantheme.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.zenreVex.persibantheme.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.zenreVex.persibantheme.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.zenreVex.persibantheme.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count is raised and the service goes foreground only for a download that
                // is started, as only its result lowers the count again.
                activeDownloads++;
                // Every started download calls startForeground with the same id, so the one
                // notification is refreshed rather than duplicated.
                startForeground(R.id.audio_download_notification, notification);

                // startService only queues the start, so the key is added to downloadingSet before
                // any downloader broadcast for it is handled on the main thread.
                startService(intent);

                addDownloading(uri);

                return true;
            }
        }

        return false;
    }

    public final void cancelDownload(String uri) {
        // A cancel is sent only for entries that are QUEUED or DOWNLOADING; the downloader's
        // CANCELLED broadcast then updates the state and lowers activeDownloads in
        // FileDownloaderReceiver.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.zenreVex.persibantheme.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", uri);
                intent.putExtra("com.zenreVex.persibantheme.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zenreVex.persibantheme.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    void sendDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zenreVex.persibantheme.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", uri);
        intent.putExtra("com.zenreVex.persibantheme.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zenreVex.persibantheme.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", uri);
        intent.putExtra("com.zenreVex.persibantheme.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.zenreVex.persibantheme.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenreVex.persibantheme.extra.FROM_URI", uri);
        intent.putExtra("com.zenreVex.persibantheme.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The state must be non-null because name() is called on it; the key goes in the FILE extra
     * and the state as its enum name.
     */
    void sendStatus(String uri, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.zenreVex.persibantheme.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenreVex.persibantheme.extra.STATUS", state.name());
        intent.putExtra("com.zenreVex.persibantheme.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    // The message is sent in the file extra
    void sendErrorFor(String message) {
        // Unlike the two-argument form, no ERROR_MESSAGE extra is set, so clients find the message
        // text in FILE.
        Intent intent = new Intent();
        intent.setAction("com.zenreVex.persibantheme.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenreVex.persibantheme.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes in ERROR_MESSAGE and the key in FILE, so clients can mark the affected
     * entry.
     */
    final void sendErrorFor(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.zenreVex.persibantheme.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenreVex.persibantheme.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zenreVex.persibantheme.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The empty FILE extra tells clients an error happened without naming a file or key.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.zenreVex.persibantheme.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenreVex.persibantheme.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // ---------- item stuff for other sources ----------

    public final CacheItem getCacheItem(String key) {
        // After onDestroy has cleared the map, callers get CacheItem.empty() instead of null.
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Reports whether the current map knows the key at all; isInCache below asks the map whether
     * the key counts as cached.
     */
    public final boolean isAvailable(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(key);
        }
        return result;
    }
    public final boolean isInCache(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isInCache(key);
        }
        return result;
    }
    public final String getCachePath(String key) {
        // Returns "" when there is no map, and otherwise whatever the map holds for the key.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    /**
     * These setters do nothing once the map is cleared; while a map is current, changes go through
     * it and so reach statusListener, which marks the map as changed.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
}
