package com.zenreVex.persibantheme;

/**
 * Bound to one AudioItem, so each result reaches the outer instance together with the item it was
 * fetched for.
 */
final class StreamInfoCallback implements StreamInfoTask.DownloadCallback {
    final /* synthetic */ Audio163779 this$0;
    final /* synthetic */ AudioItem val$item;

    StreamInfoCallback(Audio163779 audio163779, AudioItem audioItem) {
        this.this$0 = audio163779;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL. Any other code leaves lastMetadataUrl as it was.
        if (code == -3 || code == -1) {
            this.this$0.lastMetadataUrl = url;
        }
    }
}
