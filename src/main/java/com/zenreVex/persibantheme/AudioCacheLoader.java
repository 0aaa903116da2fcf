/*
 * Handles each request on the IntentService's single worker thread, one at a time. A map is
 * registered with AudioCacheService only after its file has parsed completely. A file that fails
 * to parse registers nothing, and any map already registered under that name stays as it was.
 */
package com.zenreVex.persibantheme;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME into AudioCacheService's registry, then broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.zenreVex.persibantheme.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // place AudioCacheSaver writes that name.
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // IllegalArgumentException covers a state name in the file that CacheState does
                // not know.
                AudioCacheService.registerMap(fileName, AudioCacheMap.load(file));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.zenreVex.persibantheme.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras into the reply lets a receiver tell which FILENAME the reply
        // is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
