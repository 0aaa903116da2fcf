package com.zenreVex.persibantheme;

/**
 * Fills the track-info fields from the item and the lookup result, then shows dialog 2.
 */
final class MetadataInfoCallback implements InfoCallback {
    final /* synthetic */ Audio163779 this$0;
    final /* synthetic */ AudioItem val$item;

    MetadataInfoCallback(Audio163779 audio163779, AudioItem audioItem) {
        this.this$0 = audio163779;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result stores empty strings, so no field keeps a previous track's values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not a result arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
