/*
 * Runs the shared ScreenJobsTest checks on screen 163778. The override only calls the inherited
 * track-info test.
 */
package com.zenreVex.persibantheme;

import org.junit.Test;

public class Audio163778Test extends ScreenJobsTest {
	public Audio163778Test() {
		super("163778");
	}

	@Test
	@Override
	public void trackInfoLookupGoesOnInTheRecreatedScreen() throws Exception {
		super.trackInfoLookupGoesOnInTheRecreatedScreen();
	}
}
