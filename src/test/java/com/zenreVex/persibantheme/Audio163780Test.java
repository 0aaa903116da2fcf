/*
 * Runs the shared ScreenJobsTest checks on screen 163780. The override only calls the inherited
 * track-info test.
 */
package com.zenreVex.persibantheme;

import org.junit.Test;

public class Audio163780Test extends ScreenJobsTest {
	public Audio163780Test() {
		super("163780");
	}

	@Test
	@Override
	public void trackInfoLookupGoesOnInTheRecreatedScreen() throws Exception {
		super.trackInfoLookupGoesOnInTheRecreatedScreen();
	}
}
