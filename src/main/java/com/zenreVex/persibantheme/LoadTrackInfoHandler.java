/*
 * Completes an Audio163761 track-info lookup. It closes dialog 3, copies the item's title and
 * description and the lookup's artist, album and year into the activity, resets the scroll and
 * pending state, then opens dialog 2.
 */
package com.zenreVex.persibantheme;

final class LoadTrackInfoHandler
    implements InfoCallback
{

    LoadTrackInfoHandler(Audio163761 activity, AudioItem item)
    {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before the fields are set and dialog 2 is shown.
        outer.removeDialog(3);
        // The finished task is released here and the pending item further down, so the activity
        // holds nothing left over from this lookup.
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result shows the item's title and description with blank artist, album and year.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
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
