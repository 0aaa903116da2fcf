/*
 * Receives the outcome of a StreamInfoTask run for one item on an Audio163781 screen. A result
 * goes, with the item, to the screen's showTrackInfo. A connection error or a missing-statistics
 * error stores the failing URL in the screen's lastBadStreamUrl.
 */
package com.zenreVex.persibantheme;

final class Audio163781_StreamInfoCallback
        implements StreamInfoTask.DownloadCallback
{
    final Audio163781 owner;
    final AudioItem item;

    Audio163781_StreamInfoCallback(final Audio163781 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final LoadResult result) {
        Audio163781.showTrackInfo(this.owner, this.item, result);
    }
    
    /**
     * Only a failed connection or a page without statistics keeps the URL on the owner.
     */
    @Override
    public final void onError(final String url, final int code) {
        if (code == StreamInfoTask.ERROR_CONNECTION || code == StreamInfoTask.ERROR_NOT_STATISTICS) {
            this.owner.lastBadStreamUrl = url;
        }
    }
}
