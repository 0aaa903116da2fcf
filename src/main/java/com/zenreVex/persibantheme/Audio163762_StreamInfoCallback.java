/*
 * Receives the outcome of one item's stream lookup. A result goes straight to the activity's
 * showTrackInfo with that item, and an error may record the failing uri on the activity.
 */
package com.zenreVex.persibantheme;

final class Audio163762_StreamInfoCallback implements StreamInfoTask.DownloadCallback {
    final Audio163762 activity;
    final AudioItem item;

    Audio163762_StreamInfoCallback(final Audio163762 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        // Uses the item captured at construction, not any item the activity holds now.
        this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // Only the no-statistics and connection errors store the uri in lastBadStreamUrl. Any other code
        // is dropped, and lastBadStreamUrl keeps its earlier value.
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_CONNECTION) {
            this.activity.lastBadStreamUrl = uri;
        }
    }
}
