package com.zenreVex.persibantheme;

final class Audio163776_TrackInfoFallback implements Runnable {
	final Audio163776 activity;
	final AudioItem item;

	Audio163776_TrackInfoFallback(Audio163776 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Runs when no track info is available. It shows dialog 2 with only the item's title and
		// description, and blanks all other fields.
		activity.removeDialog(Audio163776.DIALOG_GET_TRACK_INFO);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio163776.DIALOG_TRACK_INFO);
	}
}
