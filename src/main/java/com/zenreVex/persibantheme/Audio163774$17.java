package com.zenreVex.persibantheme;

final class Audio163774$17
  implements InfoCallback
{
  final Audio163774 outer;
  final AudioItem item;

  Audio163774$17(Audio163774 activity, AudioItem audioItem)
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
    Audio163774.access$5300(this.outer);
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
    Audio163774.access$5100(this.outer);
    // showingTrackInfo is set after access$5100 and before access$5500 and showDialog(2) run.
    this.outer.showingTrackInfo = true;
    Audio163774.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
