/*
 * Names the states a playlist manager moves through when loading, expanding and saving a playlist,
 * with UNKNOWN when none is recorded.
 */
package com.zenreVex.persibantheme;

/**
 * What a playlist manager is doing or last did; the managers keep its name in shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
