package com.zenreVex.persibantheme;

final class TrackInfoLoadCallback implements Downloader.DownloadCallback {
    final Audio163778 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio163778 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        owner.presentTrackInfo(item, result);
    }

    /**
     * Only response codes -3 and -1 store the html in owner.lastBadHtml; every other failure is
     * ignored here.
     */
    @Override
    public final void onFailed(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
