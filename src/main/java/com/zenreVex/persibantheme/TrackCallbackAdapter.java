package com.zenreVex.persibantheme;

/**
 * Ties one AudioItem to the owner's download callbacks.
 */
final class TrackCallbackAdapter
		implements StreamInfoTask.DownloadCallback {
	final Audio163780 owner;
	final AudioItem item;
	TrackCallbackAdapter(Audio163780 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(LoadResult result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String htmlBuf, int result) {
		// Only results -1 and -3 keep the HTML; all other results are ignored.
		switch (result) {
		case -1:
		case -3:
			owner.lastBadHtml = htmlBuf;
		break;
		}
	}
}
