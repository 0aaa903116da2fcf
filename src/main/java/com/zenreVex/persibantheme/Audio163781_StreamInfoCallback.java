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
     * Only codes -1 and -3 keep the HTML on the owner. Other codes are ignored.
     */
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        if (n == -1 || n == -3) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
