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
	public final void onError(String s, int i) {
		switch (i) {
		default:
			break;

		// Only codes -1 and -3 record the text; all other codes are ignored.
		case -1:
		case -3:
			outer.lastBadHtml = s;
			break;
		}
	}
}
