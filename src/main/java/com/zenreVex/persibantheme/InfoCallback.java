/*
 * Implemented by the track-info handlers and invoked by MetadataLoadTask.
 */
package com.zenreVex.persibantheme;

/** Receives a track's tags on the main thread, or null when they cannot be read. */
public interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
