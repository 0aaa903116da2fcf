/*
 * Runnable that closes dialog 3, clears trackInfoTask and pendingItem, and opens dialog 2 from the
 * item's title and description only, with the scroll reset to 0.
 */
package com.zenreVex.persibantheme;

final class Audio163773_TrackInfoFallback implements Runnable {
    final Audio163773 activity;
    final AudioItem item;

    Audio163773_TrackInfoFallback(final Audio163773 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Opens the same track dialog using only the item's title and description. Every other field
     * is set to an empty string, and showingTrackInfo is set before showDialog(2).
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Both references are cleared before any field is written, while the TrackInfoCallback
        // path clears pendingItem last.
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
