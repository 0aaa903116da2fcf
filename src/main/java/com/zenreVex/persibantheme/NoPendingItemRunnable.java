package com.zenreVex.persibantheme;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
final class NoPendingItemRunnable implements Runnable {
    final /* synthetic */ Audio163779 this$0;

    NoPendingItemRunnable(Audio163779 audio163779) {
        this.this$0 = audio163779;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
