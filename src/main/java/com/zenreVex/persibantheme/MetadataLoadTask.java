/*
 * Runs MediaMetadataRetriever on a worker thread and hands it to TrackInfo.read. The result, or
 * null, reaches the InfoCallback on the main thread.
 */
package com.zenreVex.persibantheme;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote or local track by its uri; the callback gets null on failure. */
public class MetadataLoadTask extends MetadataTask<String, TrackInfo> {
	private final InfoCallback callback;

	public MetadataLoadTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// A URL uses the overload that takes a header map, here with no headers; anything else
			// is opened as a local path.
			if (AudioItem.isUrl(uris[0])) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
