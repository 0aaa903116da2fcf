package com.zenreVex.persibantheme;

import android.widget.Toast;

final class Audio163774_TrackInfoFailure
  implements Runnable
{
  final Audio163774 outer;

  Audio163774_TrackInfoFailure(Audio163774 activity)
  {
    this.outer = activity;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // The toast replaces the track info dialog after dialog 3 is closed.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
