/*
 * The Audio163779 counterpart of the track-info completion. When the lookup returns, it clears the
 * running task and the pending item, writes the title, the description and the looked-up tags into
 * the activity, resets the scroll to the top and opens dialog 2.
 */
package com.zenreVex.persibantheme;

/**
 * Fills the track-info fields from the item and the lookup result, then shows dialog 2.
 */
final class MetadataInfoCallback implements InfoCallback {
    final Audio163779 activity;
    final AudioItem item;

    MetadataInfoCallback(Audio163779 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.activity.removeDialog(3);
        // The lookup has finished, so the activity no longer keeps its task.
        this.activity.pendingTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result stores empty strings, so no field keeps a previous track's values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared, whether or not a result arrived.
        this.activity.trackInfoShoutcast = "";
        // The title and description always come from the item itself, never from the lookup.
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog(2) is called.
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
