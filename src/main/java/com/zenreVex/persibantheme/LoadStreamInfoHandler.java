/*
 * Bound to one item and one Audio163761. A result goes straight to the activity along with the
 * item, and for the two error codes below the failing URI is stored in lastBadStreamUrl.
 */
package com.zenreVex.persibantheme;

/**
 * Receives stream info for one item; results go back to the outer activity.
 */
final class LoadStreamInfoHandler implements StreamInfoTask.DownloadCallback {
	final Audio163761 outer;
	final AudioItem item;

	LoadStreamInfoHandler(Audio163761 activity, AudioItem item) {
		super();
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		outer.showTrackInfoOnUiThread(item, result);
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
