/*
 * Fills Audio163774's track fields from a finished metadata read and the item, then clears
 * trackInfoItem and opens dialog 2. It follows the same steps as the other activities' callbacks,
 * with trackInfoTask and trackInfoItem as the references it clears.
 */
package com.zenreVex.persibantheme;

final class Audio163774_TrackInfoCallback
  implements InfoCallback
{
  final Audio163774 outer;
  final AudioItem item;

  Audio163774_TrackInfoCallback(Audio163774 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  /**
   * When info is null, artist, album and year are set to empty strings. The shoutcast field is
   * always cleared. Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    // Cleared right after dialog 3 closes, before any text field is written.
    this.outer.trackInfoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    // showingTrackInfo is set after the scroll reset and before the item is cleared and showDialog(2) runs.
    this.outer.showingTrackInfo = true;
    this.outer.trackInfoItem = null;
    this.outer.showDialog(2);
  }
}
