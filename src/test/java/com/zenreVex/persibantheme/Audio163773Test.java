/*
 * Runs the shared ScreenJobsTest checks on screen 163773. The override only calls the inherited
 * track-info test.
 */
package com.zenreVex.persibantheme;

import org.junit.Test;

public class Audio163773Test extends ScreenJobsTest {
	public Audio163773Test() {
		super("163773");
	}

	@Test
	@Override
	public void trackInfoLookupGoesOnInTheRecreatedScreen() throws Exception {
		super.trackInfoLookupGoesOnInTheRecreatedScreen();
	}
}
