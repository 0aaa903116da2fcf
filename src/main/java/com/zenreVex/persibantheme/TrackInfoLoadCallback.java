/*
 * Receives fetched track info, fills the owner's track info fields from it and from the item, then
 * opens dialog 2 in place of dialog 3.
 */
package com.zenreVex.persibantheme;

final class TrackInfoLoadCallback implements InfoCallback
{
	final Audio163775 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio163775 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		owner.removeDialog(3);
		owner.releaseTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			// A null result still opens the dialog, with artist, album and year blank instead of
			// kept from a previous track.
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfoItem();
		owner.showDialog(2);
	}
}
