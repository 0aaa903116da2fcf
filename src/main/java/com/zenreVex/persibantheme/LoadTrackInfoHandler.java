package com.zenreVex.persibantheme;

final class LoadTrackInfoHandler
    implements InfoCallback
{

    LoadTrackInfoHandler(Audio163761 audio163761, AudioItem audioitem)
    {
        super();
        outer = audio163761;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are set and dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result shows the item's title and description with blank artist, album and year.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, because this path has no Shoutcast data.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All track info fields must be set before this call and before showDialog(2).
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }

    final Audio163761 outer;
    final AudioItem item;
}
