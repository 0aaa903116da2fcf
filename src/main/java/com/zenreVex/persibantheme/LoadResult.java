/*
 * A plain holder filled field by field. streamTitle is package-private, so only this package sets
 * it, and it reads as empty until then.
 */
package com.zenreVex.persibantheme;

/** A live stream's server statistics, as its status page gives them. */
public class LoadResult {
	/**
	 * Shared by every empty() call, so a change to its public fields would show in every empty
	 * result.
	 */
	private static final LoadResult EMPTY = new LoadResult();

	public int currentListeners;
	/** 0 when the stream is offline. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String streamTitle = "";

	/** The result that stands for no statistics; callers compare with it by identity. */
	public static LoadResult empty() {
		return EMPTY;
	}

	public String getStreamTitle() {
		return streamTitle;
	}
}
