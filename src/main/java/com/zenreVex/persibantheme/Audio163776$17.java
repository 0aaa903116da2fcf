package com.zenreVex.persibantheme;

final class Audio163776$17 implements InfoCallback {
	final /* synthetic */ Audio163776 this$0;
	final /* synthetic */ AudioItem const$item;

	Audio163776$17(Audio163776 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		const$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The title and description always come from
		// the item.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = const$item.title;
		// A null trackInfo leaves artist, album and year blank instead of failing.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
			this$0.trackInfoShoutcast = "";
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
		}
		this$0.trackInfoDescription = const$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}
}
