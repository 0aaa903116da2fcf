package com.zenreVex.persibantheme;

final class Audio163776$18 implements Runnable {
	final /* synthetic */ Audio163776 this$0;
	final /* synthetic */ AudioItem const$item;

	Audio163776$18(Audio163776 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		const$item = audioItem;
	}

	@Override
	public final void run() {
		// Runs when no track info is available. It shows dialog 2 with only the item's title and
		// description, and blanks all other fields.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = const$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = const$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
