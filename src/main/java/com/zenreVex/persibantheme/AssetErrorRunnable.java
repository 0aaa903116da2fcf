/*
 * Runnable that closes dialog 3 and drops the activity's pending task and item. It fills the track
 * fields from the item alone, leaving artist, album, year and shoutcast blank, and opens dialog 2
 * with the scroll reset to 0.
 */
package com.zenreVex.persibantheme;

/**
 * Shows the same track-info dialog, but with artist, album and year left blank. Only the item's
 * own title and description are filled.
 */
final class AssetErrorRunnable implements Runnable {
    final Audio163779 activity;
    final AudioItem item;

    AssetErrorRunnable(Audio163779 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Runs first, so dialog 3 is gone before dialog 2 opens.
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        // Here this call runs before the fields are filled; the InfoCallback path calls it
        // after.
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
