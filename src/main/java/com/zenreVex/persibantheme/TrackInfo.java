/*
 * Copies artist, album and year out of a MediaMetadataRetriever whose data source the caller has
 * already set.
 */
package com.zenreVex.persibantheme;

import android.media.MediaMetadataRetriever;

/** A track's own tags. */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;

	/** Reads the tags of the retriever's source and releases it. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		try {
			TrackInfo info = new TrackInfo();
			// extractMetadata returns null for a missing tag, so any of the three fields may be
			// null.
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} finally {
			try {
				// The release is in finally, so the retriever is freed even when extraction
				// throws. A failure while releasing is printed and swallowed, so the tags already
				// read are still returned.
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
