package com.zenreVex.persibantheme;

final class Audio163774_TrackInfoFallback
  implements Runnable
{
  final Audio163774 outer;
  final AudioItem item;

  Audio163774_TrackInfoFallback(Audio163774 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  /**
   * This fills the same fields as the null-info path in Audio163774_TrackInfoCallback. Here the
   * item is cleared before the fields are set.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.trackInfoItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
