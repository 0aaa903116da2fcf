package com.zenreVex.persibantheme;

final class Audio163776_TrackInfoCallback implements InfoCallback {
	final Audio163776 activity;
	final AudioItem item;

	Audio163776_TrackInfoCallback(Audio163776 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The title and description always come from
		// the item.
		activity.removeDialog(Audio163776.DIALOG_GET_TRACK_INFO);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year blank instead of failing.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
			activity.trackInfoShoutcast = "";
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
		}
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(Audio163776.DIALOG_TRACK_INFO);
	}
}
