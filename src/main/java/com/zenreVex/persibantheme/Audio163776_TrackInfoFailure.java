package com.zenreVex.persibantheme;

import android.widget.Toast;

final class Audio163776_TrackInfoFailure implements Runnable {
	final Audio163776 activity;

	Audio163776_TrackInfoFailure(Audio163776 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first so the toast is not hidden behind it.
		activity.removeDialog(Audio163776.DIALOG_GET_TRACK_INFO);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
