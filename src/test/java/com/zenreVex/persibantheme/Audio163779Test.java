/*
 * Adds to the shared checks a test of screen 163779's current time, which blinks while paused.
 */
package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.Test;

public class Audio163779Test extends ScreenJobsTest {
	public Audio163779Test() {
		super("163779");
	}

	/** The current time blinks while paused, also on a screen opened again, and stops on play. */
	@Test
	public void pausedTimeBlinksUntilPlayed() throws Exception {
		AppHost.tap(activity, 0);
		// Plays the first row for 500 ms before pausing.
		host.play(500);
		click(R.id.pause);
		// After 600 ms paused the check expects the blinking time to be hidden.
		host.play(600);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		leave();
		// A new screen instance has to pick up the paused state from the service in order to keep
		// blinking.
		reopen();
		host.play(600);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		// Once playback resumes, the time stays visible.
		host.play(600);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	@Override
	public void trackInfoLookupGoesOnInTheRecreatedScreen() throws Exception {
		super.trackInfoLookupGoesOnInTheRecreatedScreen();
	}
}
