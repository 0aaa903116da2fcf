package com.zenreVex.persibantheme;

final class Audio163761$17
    implements InfoCallback
{

    Audio163761$17(Audio163761 audio163761, AudioItem audioitem)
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
        Audio163761.access$5300(outer);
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
        Audio163761.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio163761.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio163761 outer;
    final AudioItem item;
}
