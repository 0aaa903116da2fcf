/*
 * Shows track-info dialog 2 without fetched metadata. It closes dialog 3, clears the pending task
 * and item, and takes the title and description from the item with other fields blank.
 */
package com.zenreVex.persibantheme;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio163778 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio163778 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Fields are set before showDialog(2) so the dialog reads these values.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
