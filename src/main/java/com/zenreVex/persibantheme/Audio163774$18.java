package com.zenreVex.persibantheme;

final class Audio163774$18
  implements Runnable
{
  final Audio163774 outer;
  final AudioItem item;

  Audio163774$18(Audio163774 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  /**
   * This fills the same fields as the null-info path in Audio163774$17. Here access$5500 runs
   * before the fields are set.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio163774.access$5300(this.outer);
    Audio163774.access$5500(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio163774.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
