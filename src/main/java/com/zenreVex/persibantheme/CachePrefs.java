/*
 * Reads two boolean cache switches without being given a Context. Each lookup gets the running
 * application, opens the private preferences file and falls back to a resource default.
 */
package com.zenreVex.persibantheme;

import android.app.ActivityThread;
import android.content.Context;

/**
 * The cache settings, kept in the "AudioCacheService" preferences, with their defaults in
 * res/values/cache.xml.
 */
public class CachePrefs {

    public static boolean isCacheEnabled() {
        return getBoolean("cache_enabled", R.bool.cache_enabled);
    }

    public static boolean isAutoDownloadEnabled() {
        return getBoolean("auto_download", R.bool.auto_download);
    }

    private static boolean getBoolean(String key, int defaultId) {
        Context context = context();
        // The resource default is evaluated on every call, because it is an argument, but it is
        // used only when the key has no stored value; clearing the preferences restores every
        // default.
        return context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean(key, context.getResources().getBoolean(defaultId));
    }

    // The callers hand in no Context, so the running application is asked for.
    static Context context() {
        return ActivityThread.currentApplication();
    }
}
