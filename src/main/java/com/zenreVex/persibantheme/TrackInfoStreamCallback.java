/*
 * Ties one StreamInfoTask to an item on an Audio163778 screen and forwards the result to
 * presentTrackInfo. This includes the empty result that follows an error.
 */
package com.zenreVex.persibantheme;

final class TrackInfoStreamCallback implements StreamInfoTask.DownloadCallback {
    final Audio163778 owner;
    final AudioItem item;

    TrackInfoStreamCallback(Audio163778 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.presentTrackInfo(item, result);
    }

    /**
     * Only ERROR_NOT_STATISTICS and ERROR_CONNECTION store the uri in owner.lastBadStreamUrl; every
     * other failure is ignored here.
     */
    @Override
    public final void onError(String uri, int code) {
        if (code == StreamInfoTask.ERROR_NOT_STATISTICS || code == StreamInfoTask.ERROR_CONNECTION) {
            owner.lastBadStreamUrl = uri;
        }
    }
}
