/*
 * Holds only its Audio163779. The dialog removal and the long toast happen only when run is
 * called, and in that order.
 */
package com.zenreVex.persibantheme;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
final class NoPendingItemRunnable implements Runnable {
    final Audio163779 activity;

    NoPendingItemRunnable(Audio163779 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
