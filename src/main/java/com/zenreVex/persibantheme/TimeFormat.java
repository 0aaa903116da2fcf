/*
 * Uses integer arithmetic only, so partial seconds are dropped and negative input shows as 0:00.
 */
package com.zenreVex.persibantheme;

import java.util.Locale;

/** Formats a player position or duration in milliseconds as m:ss, or h:mm:ss from an hour up. */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		// 3,725,000 ms is 3725 s, which is 1 hour, so the result is "1:02:05". 65,000 ms has no
		// hours and gives "1:05". Locale.US keeps the digits ASCII.
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
