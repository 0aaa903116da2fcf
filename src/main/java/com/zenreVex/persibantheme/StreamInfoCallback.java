/*
 * Passes one stream-info lookup's result to the Audio163779 screen together with the item it was
 * started for, and keeps in the screen the stream whose server should not be asked again.
 */
package com.zenreVex.persibantheme;

/**
 * Bound to one AudioItem, so each result reaches the outer instance together with the item it was
 * fetched for.
 */
final class StreamInfoCallback implements StreamInfoTask.DownloadCallback {
    final Audio163779 activity;
    final AudioItem item;

    StreamInfoCallback(Audio163779 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        // Also runs after onError, with the empty result, so the screen always gets an answer.
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a page without statistics or a failed connection records the URL. Any other code
        // leaves lastBadStreamUrl as it was.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_CONNECTION) {
            this.activity.lastBadStreamUrl = url;
        }
    }
}
