/*
 * Turns a finished metadata read into the activity's track dialog. It closes dialog 3, clears
 * trackInfoTask, copies the item's title and description plus any tags read, blanks shoutcast and
 * scroll, clears pendingItem and opens dialog 2.
 */
package com.zenreVex.persibantheme;

final class Audio163773_TrackInfoCallback implements InfoCallback {
    final Audio163773 activity;
    final AudioItem item;

    Audio163773_TrackInfoCallback(final Audio163773 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Cleared before any field is written, so the activity no longer refers to the finished
        // task.
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog. Artist, album and year are set to empty strings
        // so nothing from an earlier track is left in them.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // TrackInfo supplies only artist, album and year here, so shoutcast is blanked even when
        // tags were read.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        // Every track field, and showingTrackInfo, is assigned before showDialog(2) runs.
        this.activity.showDialog(2);
    }
}
