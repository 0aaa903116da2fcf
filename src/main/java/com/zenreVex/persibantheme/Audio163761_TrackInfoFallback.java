/*
 * Runnable that closes dialog 3 and clears the activity's track-info task and pending item. It
 * then opens dialog 2 showing only the item's title and description, with the scroll position
 * reset to 0.
 */
package com.zenreVex.persibantheme;

/**
 * Fallback that shows dialog 2 with only the item's own title and description.
 */
final class Audio163761_TrackInfoFallback
    implements Runnable
{

    Audio163761_TrackInfoFallback(Audio163761 activity, AudioItem item)
    {
        super();
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // The other fields are blanked so values from an earlier track are not shown.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set after every text field is assigned and just before showDialog(2).
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio163761 outer;
    final AudioItem item;
}
