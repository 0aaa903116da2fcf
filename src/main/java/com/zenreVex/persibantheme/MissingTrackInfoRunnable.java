package com.zenreVex.persibantheme;

import android.widget.Toast;

final class MissingTrackInfoRunnable
    implements Runnable
{

    MissingTrackInfoRunnable(Audio163761 audio163761)
    {
        super();
        outer = audio163761;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    final Audio163761 outer;
}
