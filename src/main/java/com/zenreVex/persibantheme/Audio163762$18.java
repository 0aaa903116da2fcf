package com.zenreVex.persibantheme;

final class Audio163762$18 implements Runnable {
    final Audio163762 this$0;
    final AudioItem val$item;

    Audio163762$18(final Audio163762 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Opens the same track dialog using only the item's title and description. Every other field
     * is set to an empty string, and showingTrackInfo is set before showDialog(2).
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.currentInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
