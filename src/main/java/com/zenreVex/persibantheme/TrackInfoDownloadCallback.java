package com.zenreVex.persibantheme;

/**
 * Passes download results for one item back to its owner.
 */
final class TrackInfoDownloadCallback implements Downloader.DownloadCallback
{
	final Audio163775 owner;
	final AudioItem item;
	
	TrackInfoDownloadCallback(Audio163775 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onPageLoaded(final String pageContent, int position)
	{
		/* remember the page content reported with codes -3 and -1 */
		if ((position == -3) || (position == -1))
		{
			// Each matching page overwrites the last one kept.
			owner.lastHtml = pageContent;
		}
	}
	
	@Override
	public final void onLoaded(LoadResult result)
	{
		owner.parseTrackInfo(item, result);
	}
}
