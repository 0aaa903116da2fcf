package com.zenreVex.persibantheme;

final class Audio163762$16 implements StreamInfoTask.DownloadCallback {
    final Audio163762 this$0;
    final AudioItem val$item;

    Audio163762$16(final Audio163762 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        this.this$0.showTrackInfo(this.val$item, loadResult);
    }

    @Override
    public final void onError(final String str, final int n) {
        // Only error codes -3 and -1 store the error string in lastHtml. Any other code is
        // dropped, and lastHtml keeps its earlier value.
        if (n == -3 || n == -1) {
            this.this$0.lastHtml = str;
        }
    }
}
