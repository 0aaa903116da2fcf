package com.zenreVex.persibantheme;

/**
 * Receives stream info for one item; results go back to the outer activity.
 */
final class Audio163761$16 implements StreamInfoTask.DownloadCallback {
	final Audio163761 outer;
	final AudioItem item;

	Audio163761$16(Audio163761 audio163761, AudioItem audioitem) {
		super();
		outer = audio163761;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult loadresult) {
		Audio163761.access$3300(outer, item, loadresult);
	}

	@Override
	public final void onStatus(String s, int i) {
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
