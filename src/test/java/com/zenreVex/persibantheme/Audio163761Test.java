/*
 * Runs the shared ScreenJobsTest checks on screen 163761. The override only calls the inherited
 * track-info test.
 */
package com.zenreVex.persibantheme;

import org.junit.Test;

public class Audio163761Test extends ScreenJobsTest {
	public Audio163761Test() {
		super("163761");
	}

	@Test
	@Override
	public void trackInfoLookupGoesOnInTheRecreatedScreen() throws Exception {
		super.trackInfoLookupGoesOnInTheRecreatedScreen();
	}
}
