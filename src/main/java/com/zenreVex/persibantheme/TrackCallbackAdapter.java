/*
 * Binds one AudioItem to StreamInfoTask callbacks for its owner: a LoadResult is passed with that
 * item to showTrackInfo, and errors may update the owner's lastBadStreamUrl.
 */
package com.zenreVex.persibantheme;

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
	public final void onError(String uri, int code) {
		// Only ERROR_CONNECTION and ERROR_NOT_STATISTICS keep the uri; all other codes are ignored.
		switch (code) {
		case StreamInfoTask.ERROR_CONNECTION:
		case StreamInfoTask.ERROR_NOT_STATISTICS:
			owner.lastBadStreamUrl = uri;
		break;
		}
	}
}
