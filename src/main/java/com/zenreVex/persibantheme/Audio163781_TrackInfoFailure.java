/*
 * Ends a track info lookup on an Audio163781 screen as a failure. Unlike the fallback, it leaves
 * the lookup task and the pending item as they are.
 */
package com.zenreVex.persibantheme;

import android.widget.Toast;

final class Audio163781_TrackInfoFailure implements Runnable
{
   final Audio163781 owner;

   Audio163781_TrackInfoFailure(Audio163781 owner)
   {
      this.owner = owner;
   }

   /**
    * Closes dialog 3 and tells that there is no track info.
    */
   public final void run()
   {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
