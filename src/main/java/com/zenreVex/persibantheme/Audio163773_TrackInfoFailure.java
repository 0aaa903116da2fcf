/*
 * Runnable that closes dialog 3 and shows the long unable-to-get-track-info toast. Unlike the
 * fallback, it leaves every track field and pending reference untouched.
 */
package com.zenreVex.persibantheme;

import android.widget.Toast;

final class Audio163773_TrackInfoFailure implements Runnable {
    final Audio163773 activity;

    Audio163773_TrackInfoFailure(final Audio163773 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed before the toast is shown.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
