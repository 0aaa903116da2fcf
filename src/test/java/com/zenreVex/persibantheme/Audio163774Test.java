package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio163774Test extends ScreenJobsTest {
	public Audio163774Test() {
		super("163774");
	}

	/** Where the first commit's inline copies toasted, the screen's own helpers answer. */
	@Test
	public void trackInfoErrorPathsShowTheItemAloneOrTheToast() {
		Audio163774_PlaylistManager.getCurrentPlaylist().folder = "missing";
		host.choose(activity, 0, R.string.audio_context_menu_track_info);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Track 1", AppHost.text(info, R.id.title_text));
		assertEquals("First anthem", AppHost.text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		activity.removeDialog(2);

		activity.showDialog(3);
		host.run();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
