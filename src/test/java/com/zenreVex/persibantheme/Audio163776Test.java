/*
 * Screen 163776 accepts an AutoPlayTrack extra when it starts. The added test builds the screen
 * directly with that extra after leaving the current one, and checks which track the player holds.
 */
package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;

public class Audio163776Test extends ScreenJobsTest {
	public Audio163776Test() {
		super("163776");
	}

	/** A track asked for at launch plays only on a stopped service, never over playback. */
	@Test
	public void autoPlayStartsOnlyWhenTheServiceIsStopped() {
		leave();
		// The service is stopped, so index 1 starts and shows as "Track 2".
		autoPlay(1);
		assertEquals("Track 2", title());
		leave();
		// Now the service is playing, so the request for index 0 is ignored and both the title and
		// the current index stay on the second track.
		autoPlay(0);
		assertEquals("Track 2", title());
		assertEquals(1, host.player().getPlaylist().getCurrentIndex());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void autoPlay(int track) {
		controller = (org.robolectric.android.controller.ActivityController) Robolectric.buildActivity(Audio163776.class,
				new Intent(host.app, Audio163776.class).putExtra("AutoPlayTrack", track)).setup();
		activity = controller.get();
		// 100 ms is well below TRACK_MILLIS (1500), so the first track is still playing when the
		// second launch arrives.
		host.play(100);
	}

	@Test
	@Override
	public void trackInfoLookupGoesOnInTheRecreatedScreen() throws Exception {
		super.trackInfoLookupGoesOnInTheRecreatedScreen();
	}
}
