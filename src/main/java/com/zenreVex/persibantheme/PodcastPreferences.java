/*
 * Answers which player type to use. The context is not read, and the answer is always STREAM.
 */
package com.zenreVex.persibantheme;

import android.content.Context;

/** The player settings; tracks always play through the app's own AudioService. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
