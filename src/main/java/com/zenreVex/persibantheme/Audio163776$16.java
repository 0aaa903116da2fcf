package com.zenreVex.persibantheme;

final class Audio163776$16 implements StreamInfoTask.DownloadCallback {
	final /* synthetic */ Audio163776 this$0;
	final /* synthetic */ AudioItem const$item;

	Audio163776$16(Audio163776 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		const$item = audioItem;
	}

	@Override
	public final void onResult(LoadResult result) {
		this$0.showTrackInfo(const$item, result);
	}

	@Override
	public final void onError(String html, int errorReason) {
		// Codes -3 and -1 keep the stream's uri in lastBadHtml. Code -2 and any other code are
		// ignored.
		switch (errorReason) {
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			return;
		case -2:
		default:
			return;
		}
	}
}
