package com.zenreVex.persibantheme;

final class Audio163762$17 implements InfoCallback {
    final Audio163762 this$0;
    final AudioItem val$item;

    Audio163762$17(final Audio163762 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.currentInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still opens the dialog. Artist, album and year are set to empty strings
        // so nothing from an earlier track is left in them.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        // Every track field, and showingTrackInfo, is assigned before showDialog(2) runs.
        this.this$0.showDialog(2);
    }
}
