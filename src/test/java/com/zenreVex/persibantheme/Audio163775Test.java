/*
 * Runs the shared ScreenJobsTest checks on screen 163775 with nothing added.
 */
package com.zenreVex.persibantheme;

public class Audio163775Test extends ScreenJobsTest {
	public Audio163775Test() {
		super("163775");
	}
}
