package com.zenreVex.persibantheme;

import android.widget.Toast;

final class Audio163762$19 implements Runnable {
    final Audio163762 this$0;

    Audio163762$19(final Audio163762 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed before the toast is shown. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
