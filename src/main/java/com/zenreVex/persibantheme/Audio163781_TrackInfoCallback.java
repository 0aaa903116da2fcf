/*
 * Receives the looked-up track info for one item and shows it in dialog 2 of the owning
 * Audio163781 screen. The lookup task and the pending item are released on the way. Every display
 * field is written on the owner, whether or not info came back, so the dialog never shows values
 * left over from an earlier track.
 */
package com.zenreVex.persibantheme;

final class Audio163781_TrackInfoCallback
        implements InfoCallback
{
    final Audio163781 owner;
    final AudioItem item;

    Audio163781_TrackInfoCallback(final Audio163781 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Closes dialog 3, then fills the track fields. A null trackInfo blanks artist, album and
     * year. Shoutcast is always cleared. Views and the showing flag are set before dialog 2 opens.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio163781.releaseTrackInfoTask(this.owner);
        // The title always comes from the item and never from trackInfo.
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoYear = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
        }
        this.owner.trackInfoShoutcast = "";
        // The description also comes from the item, so it is shown even when trackInfo has one of
        // its own.
        this.owner.trackInfoDescription = this.item.description;
        Audio163781.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio163781.clearPendingTrackInfoItem(this.owner);
        this.owner.showDialog(2);
    }
}
