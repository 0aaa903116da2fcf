/*
 * Declares a single constant; no other way of playing is defined.
 */
package com.zenreVex.persibantheme;

/** How the player plays a track: streamed by the app's own AudioService. */
public enum PlayerType {
	STREAM
}
