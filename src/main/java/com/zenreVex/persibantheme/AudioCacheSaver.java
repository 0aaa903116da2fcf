/*
 * Each request is handled on the IntentService's single worker thread, after onStartCommand has
 * put the service in the foreground. onHandleIntent looks the map up in AudioCacheService's
 * registry and saves it. The save and send steps are shared with AudioCacheUpdater, which supplies
 * its own request handling.
 */
package com.zenreVex.persibantheme;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the registered cache map named by FILENAME to its file, then broadcasts SAVED or ERROR
 * with the request's extras. Runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground at once
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // A name with no registered map reports ERROR without touching its file.
        send(intent, "com.zenreVex.persibantheme.AudioCacheSaver.broadcast.", map != null && save(fileName, map));
    }

    final boolean save(String fileName, AudioCacheMap map) {
        try {
            // IO and JSON failures both become false, so nothing is thrown to onHandleIntent.
            map.save(getFileStreamPath(fileName));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    final void send(Intent request, String prefix, boolean saved) {
        // Example: the saver's prefix with saved true gives the action ending
        // "AudioCacheSaver.broadcast.SAVED". The updater passes its own prefix, so receivers can
        // tell the two services apart.
        Intent broadcast = new Intent(prefix + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
