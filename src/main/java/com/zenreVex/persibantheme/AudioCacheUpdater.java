/*
 * Inherits AudioCacheSaver's foreground start and its save and send steps, and replaces only the
 * request handling. When a registered map exists, that map is the one changed, so its other users
 * see the new entry as well as the file. Otherwise a map read or created only for this request is
 * written and then dropped, without being registered.
 */
package com.zenreVex.persibantheme;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download into a cache file other than the current one: the file at PATH
 * must exist, then KEY is set downloaded in the map of AUDIO_CACHE_FILENAME (the registered one,
 * else the one in its file) and that map is saved. Broadcasts SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenreVex.persibantheme.extra.KEY");
        String path = intent.getStringExtra("com.zenreVex.persibantheme.extra.PATH");
        boolean saved = false;
        // If the downloaded file is missing, nothing is recorded and ERROR is reported.
        if (new File(path).exists()) {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            File file = getFileStreamPath(fileName);
            try {
                if (map == null) {
                    // A missing cache file starts an empty map, so the first download recorded for
                    // that name creates the file.
                    map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                }
                // The path, the flag and the state are all set before saving, so the file never
                // holds only some of them.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                saved = save(fileName, map);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // Reported as ERROR below
            }
        }
        send(intent, "com.zenreVex.persibantheme.AudioCacheUpdater.broadcast.", saved);
    }
}
