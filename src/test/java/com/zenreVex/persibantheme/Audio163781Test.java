/*
 * Runs the shared ScreenJobsTest checks on screen 163781 with nothing added.
 */
package com.zenreVex.persibantheme;

public class Audio163781Test extends ScreenJobsTest {
	public Audio163781Test() {
		super("163781");
	}
}
