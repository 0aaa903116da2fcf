/*
 * Shows dialog 2 for an item using only its own title and description, after closing dialog 3 and
 * clearing the pending task and item.
 */
package com.zenreVex.persibantheme;

final class TrackInfoFallbackTask implements Runnable
{
	final Audio163775 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio163775 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.releaseTrackInfoTask();
		owner.clearPendingTrackInfoItem();
		owner.trackInfoTitle = item.title;
		// These fields are blanked so dialog 2 shows nothing left over from an earlier track.
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
