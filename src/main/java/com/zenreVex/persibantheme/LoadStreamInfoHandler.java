package com.zenreVex.persibantheme;

/**
 * Receives stream info for one item; results go back to the outer activity.
 */
final class LoadStreamInfoHandler implements StreamInfoTask.DownloadCallback {
	final Audio163761 outer;
	final AudioItem item;

	LoadStreamInfoHandler(Audio163761 audio163761, AudioItem audioitem) {
		super();
		outer = audio163761;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult) {
		outer.showTrackInfoOnUiThread(item, loadresult);
	}

	@Override
	public final void onError(String uri, int code) {
		switch (code) {
		default:
			break;

		// Only the connection and no-statistics errors record the uri; all other codes are ignored.
		case StreamInfoTask.ERROR_CONNECTION:
		case StreamInfoTask.ERROR_NOT_STATISTICS:
			outer.lastBadStreamUrl = uri;
			break;
		}
	}
}
