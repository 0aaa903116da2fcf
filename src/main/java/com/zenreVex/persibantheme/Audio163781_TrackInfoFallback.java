/*
 * Ends a track info lookup on an Audio163781 screen that found no info, for posting as a Runnable.
 * The task and the pending item are released first. Then the display fields are filled from the
 * item alone.
 */
package com.zenreVex.persibantheme;

final class Audio163781_TrackInfoFallback implements Runnable
{
   final Audio163781 owner;
   final AudioItem item;

   Audio163781_TrackInfoFallback(Audio163781 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Used when no info is available. Closes dialog 3 and shows dialog 2 with only the item's title
    * and description, with all other fields blank.
    */
   public final void run()
   {
      this.owner.removeDialog(3);
      Audio163781.releaseTrackInfoTask(this.owner);
      // Same steps as the info callback's null case, except that both releases come before the
      // fields are written.
      Audio163781.clearPendingTrackInfoItem(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio163781.resetTrackInfoScroll(this.owner);
      // Set before showDialog, as in the info callback, so the dialog finds the flag already on.
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
