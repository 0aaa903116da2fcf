/*
 * A Runnable that shows track info built only from an AudioItem: it removes dialog 3, clears the
 * owner's pending task and item, fills in title and description, blanks the other fields, resets
 * scroll and opens dialog 2.
 */
package com.zenreVex.persibantheme;

final class ShowTrackInfoTask
		implements Runnable {
	final Audio163780 owner;
	final AudioItem item;
	ShowTrackInfoTask(Audio163780 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
