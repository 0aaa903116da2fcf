package com.zenreVex.persibantheme;

/**
 * Passes download results for one item back to its owner.
 */
final class TrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback
{
	final Audio163775 owner;
	final AudioItem item;
	
	TrackInfoDownloadCallback(Audio163775 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(final String pageContent, int position)
	{
		/* remember the page content reported with codes -3 and -1 */
		if ((position == -3) || (position == -1))
		{
			// Each matching page overwrites the last one kept.
			owner.lastHtml = pageContent;
		}
	}
	
	@Override
	public final void onResult(LoadResult result)
	{
		owner.parseTrackInfo(item, result);
	}
}
