/*
 * Runs the shared ScreenJobsTest checks on screen 163774. The override only calls the inherited
 * track-info test.
 */
package com.zenreVex.persibantheme;

import org.junit.Test;

public class Audio163774Test extends ScreenJobsTest {
	public Audio163774Test() {
		super("163774");
	}

	@Test
	@Override
	public void trackInfoLookupGoesOnInTheRecreatedScreen() throws Exception {
		super.trackInfoLookupGoesOnInTheRecreatedScreen();
	}
}
