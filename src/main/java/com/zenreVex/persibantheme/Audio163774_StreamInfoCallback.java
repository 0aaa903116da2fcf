/*
 * Receives the outcome of one item's stream lookup. A result goes to the activity's showTrackInfo
 * with that item, and an error may record the failing uri on the activity.
 */
package com.zenreVex.persibantheme;

final class Audio163774_StreamInfoCallback
  implements StreamInfoTask.DownloadCallback
{
  final Audio163774 outer;
  final AudioItem item;

  Audio163774_StreamInfoCallback(Audio163774 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    // Uses the item captured at construction, not any item the activity holds now.
    this.outer.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only ERROR_NOT_STATISTICS and ERROR_CONNECTION keep the stream's uri in lastBadStreamUrl. Every
    // other error code is ignored.
    if ((code == StreamInfoTask.ERROR_NOT_STATISTICS) || (code == StreamInfoTask.ERROR_CONNECTION)) {
      this.outer.lastBadStreamUrl = uri;
    }
  }
}
