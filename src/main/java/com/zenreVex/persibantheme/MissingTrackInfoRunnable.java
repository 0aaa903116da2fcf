/*
 * Used with Audio163761: it closes dialog 3, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.zenreVex.persibantheme;

import android.widget.Toast;

final class MissingTrackInfoRunnable
    implements Runnable
{

    MissingTrackInfoRunnable(Audio163761 activity)
    {
        super();
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    final Audio163761 outer;
}
