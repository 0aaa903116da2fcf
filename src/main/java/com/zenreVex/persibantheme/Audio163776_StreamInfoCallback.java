package com.zenreVex.persibantheme;

final class Audio163776_StreamInfoCallback implements StreamInfoTask.DownloadCallback {
	final Audio163776 activity;
	final AudioItem item;

	Audio163776_StreamInfoCallback(Audio163776 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int errorReason) {
		// A missing statistics page or a failed connection keeps the stream's uri in lastBadStreamUrl.
		// An error status and any other code are ignored.
		switch (errorReason) {
		case StreamInfoTask.ERROR_NOT_STATISTICS:
		case StreamInfoTask.ERROR_CONNECTION:
			activity.lastBadStreamUrl = uri;
			return;
		case StreamInfoTask.ERROR_STATUS:
		default:
			return;
		}
	}
}
