package com.zenreVex.persibantheme;

/**
 * Bound to one AudioItem, so each result reaches the outer instance together with the item it was
 * fetched for.
 */
final class Audio163779$16 implements DownloadCallbacks.DownloadCallback {
    final /* synthetic */ Audio163779 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio163779$16(Audio163779 audio163779, AudioItem audioItem) {
        this.this$0 = audio163779;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(FetchResult result) {
        Audio163779.access$3300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 record the URL. Any other code leaves lastMetadataUrl as it was.
        if (code == -3 || code == -1) {
            this.this$0.lastMetadataUrl = url;
        }
    }
}
