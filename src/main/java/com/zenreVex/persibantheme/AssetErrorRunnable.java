package com.zenreVex.persibantheme;

/**
 * Shows the same track-info dialog, but with artist, album and year left blank. Only the item's
 * own title and description are filled.
 */
final class AssetErrorRunnable implements Runnable {
    final /* synthetic */ Audio163779 this$0;
    final /* synthetic */ AudioItem val$item;

    AssetErrorRunnable(Audio163779 audio163779, AudioItem audioItem) {
        this.this$0 = audio163779;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        // Here this call runs before the fields are filled; the InfoCallback path calls it
        // after.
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
