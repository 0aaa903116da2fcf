/*
 * Writes create a CacheItem the first time a key is used, while reads of an unknown key get an
 * empty item and add nothing. Of the setters, only setState notifies the statusCallback. Each item
 * stores only a file name, and paths are rebuilt under the app's audio_cache folder. save and load
 * use one JSON object per key, holding state, fileName, cached and progress.
 */
package com.zenreVex.persibantheme;

import android.net.Uri;
import android.support.v4.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks of one cache file, keyed by track URI. The saver writes it to that file as
 * JSON and the loader reads it back.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * createPath and getDirectory read no entries, so this shared instance can answer them without
     * a real map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    /**
     * Assigned from outside this class; setState reads it once per call.
     */
    CacheTracker.StatusCallback statusCallback;
    // Read by the saver's thread while the service changes it
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean contains(String key) {
        // ConcurrentHashMap rejects null keys, so null is answered before the lookup.
        return key != null && items.containsKey(key);
    }

    // An unknown key gives an empty item, which is not added
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Callers must pass a non-null key, because ConcurrentHashMap.get and put throw on null.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean isInCache(String key) {
        return getItem(key).cached;
    }

    // Takes a track's key, or the fileName of a CacheItem, and gives that file's path
    public String getPath(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Example: a key whose item has fileName "a1_song.mp3" gives
        // <filesDir>/audio_cache/a1_song.mp3. An unknown key such as "x.mp3" is itself taken as
        // the file name. Null or empty gives "".
        String name = (item != null) ? item.fileName : key;
        return (name != null && name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    // Only the file's name is kept: the folder is the cache folder
    public void setPath(String key, String path) {
        // Example: a path ending in "/audio_cache/3f_a.mp3" stores "3f_a.mp3", which getPath later
        // joins back onto getDirectory.
        itemFor(key).fileName = new File(path).getName();
    }

    public void setDownloaded(String key, boolean downloaded) {
        itemFor(key).cached = downloaded;
    }

    public void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public void setState(String key, CacheItem.CacheState state) {
        itemFor(key).state = state;
        // Reading the field once into a local means another thread that clears it between the
        // check and the call cannot make the call hit null.
        CacheTracker.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, state);
        }
    }

    public String getDirectory() {
        // The folder is only named here, not created, so whatever writes into it must make it
        // first.
        return new File(CachePrefs.context().getFilesDir(), "audio_cache").getPath();
    }

    // The same URI always gets the same path
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // A URI with no path segment gives an empty name, which leaves only the hex hash and the
        // underscore.
        name = (name != null) ? name.replaceAll("[^\\w.-]", "_") : "";
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    // Other's entry wins, except that a cached entry here is not replaced by an uncached one
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // Example: mine cached and other uncached keeps mine; mine uncached takes other's
            // whatever it holds; no entry of mine takes other's.
            if (mine == null || !mine.cached || entry.getValue().cached) {
                // The CacheItem object itself is stored, so after a merge both maps share that
                // item.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void save(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("fileName", item.fileName)
                    .put("cached", item.cached)
                    .put("progress", item.progress));
        }
        // AtomicFile keeps the previous contents until finishWrite, so a write that fails part way
        // leaves the last good save for readFully.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(json.toString().getBytes("UTF-8"));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            // failWrite discards the partial write, and the exception is then passed on to the
            // caller.
            atomicFile.failWrite(out);
            throw e;
        }
    }

    static AudioCacheMap load(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), "UTF-8"));
        // A loaded map has no delete callback and no statusCallback until a caller sets them.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject values = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // An unknown state name makes valueOf throw IllegalArgumentException, and a missing
            // field makes a getter throw JSONException. Either one abandons the whole load.
            item.state = CacheItem.CacheState.valueOf(values.getString("state"));
            item.fileName = values.getString("fileName");
            item.cached = values.getBoolean("cached");
            item.progress = values.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
