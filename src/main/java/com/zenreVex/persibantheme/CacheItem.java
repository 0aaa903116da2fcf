/*
 * A plain record of public mutable fields with no checks, so any code that holds an item can
 * change it directly.
 */
package com.zenreVex.persibantheme;

/**
 * One track of an AudioCacheMap: its state, the name of its file in the cache folder, whether
 * that file is complete, and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean cached;
    public int progress;

    /**
     * Returns a new instance on each call, so changing one item never affects another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
