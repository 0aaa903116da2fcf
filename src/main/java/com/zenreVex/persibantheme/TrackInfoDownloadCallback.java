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
	public final void onError(final String uri, int code)
	{
		/* remember the stream whose statistics page is missing or whose server could not be reached */
		if ((code == StreamInfoTask.ERROR_NOT_STATISTICS) || (code == StreamInfoTask.ERROR_CONNECTION))
		{
			// Each such stream replaces the last one kept.
			owner.lastBadStreamUrl = uri;
		}
	}
	
	@Override
	public final void onResult(LoadResult result)
	{
		owner.parseTrackInfo(item, result);
	}
}
