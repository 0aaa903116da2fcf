package com.zenreVex.persibantheme;

import android.widget.Toast;

final class Audio163776$19 implements Runnable {
	final /* synthetic */ Audio163776 this$0;

	Audio163776$19(Audio163776 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first so the toast is not hidden behind it.
		this$0.removeDialog(3);
		Toast.makeText(this$0,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
