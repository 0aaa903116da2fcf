/*
 * Background task that opens a MediaMetadataRetriever on the byte range of the first asset
 * descriptor and turns it into a TrackInfo. The callback receives the result on completion.
 */
package com.zenreVex.persibantheme;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset track; the callback gets null when they cannot be read. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final InfoCallback callback;

	public AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The descriptor is closed on every path, including failure, so callers must not
				// reuse it after execution.
				files[0].close();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
