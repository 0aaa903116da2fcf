/*
 * Runs the shared ScreenJobsTest checks on screen 163762. The override only calls the inherited
 * track-info test.
 */
package com.zenreVex.persibantheme;

import org.junit.Test;

public class Audio163762Test extends ScreenJobsTest {
	public Audio163762Test() {
		super("163762");
	}

	@Test
	@Override
	public void trackInfoLookupGoesOnInTheRecreatedScreen() throws Exception {
		super.trackInfoLookupGoesOnInTheRecreatedScreen();
	}
}
