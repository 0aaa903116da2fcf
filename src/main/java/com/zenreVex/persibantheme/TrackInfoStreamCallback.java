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
     * Only response codes -3 and -1 store the html in owner.lastBadHtml; every other failure is
     * ignored here.
     */
    @Override
    public final void onError(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
