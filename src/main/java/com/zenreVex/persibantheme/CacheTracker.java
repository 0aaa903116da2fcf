/*
 * Declares only the nested callback, which listeners implement to receive a track's file name and
 * its new state.
 */
package com.zenreVex.persibantheme;

/**
 * Tracks the cache state of tracks. A StatusCallback hears of every state change.
 */
public interface CacheTracker {

    interface StatusCallback {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
