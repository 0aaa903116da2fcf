package com.zenreVex.persibantheme;

final class Audio163774$16
  implements StreamInfoTask.DownloadCallback
{
  final Audio163774 outer;
  final AudioItem item;

  Audio163774$16(Audio163774 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String content, int code)
  {
    // Only codes -3 and -1 keep the returned content in lastBadHtml. Every other error code is
    // ignored.
    if ((code == -3) || (code == -1)) {
      this.outer.lastBadHtml = content;
    }
  }
}
