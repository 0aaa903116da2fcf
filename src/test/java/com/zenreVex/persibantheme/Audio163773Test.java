package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio163773Test extends ScreenJobsTest {
	public Audio163773Test() {
		super("163773");
	}

	/** The track-info fallbacks of this screen's own helpers, which replace its inline copies. */
	@Test
	public void trackInfoFallsBackToTheItemOrTheToast() {
		Playlist playlist = host.player().getPlaylist();
		// A stream recorded as bad is not asked again: the dialog shows the item without statistics.
		new Audio163773$16((Audio163773) activity, playlist.getItem(3)).onError(playlist.getItem(3).uri, StreamInfoTask.ERROR_CONNECTION);
		host.choose(activity, 3, R.string.audio_context_menu_track_info);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Live Radio", AppHost.text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		activity.removeDialog(2);

		// An asset that cannot be opened shows its title and description alone.
		playlist.folder = "missing";
		host.choose(activity, 0, R.string.audio_context_menu_track_info);
		info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Track 1", AppHost.text(info, R.id.title_text));
		assertEquals("First anthem", AppHost.text(info, R.id.description_text));
		activity.removeDialog(2);

		// The progress dialog with no track to look up closes with a toast.
		activity.showDialog(3);
		host.run();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
