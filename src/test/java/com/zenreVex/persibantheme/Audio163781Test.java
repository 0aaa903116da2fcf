package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio163781Test extends ScreenJobsTest {
	public Audio163781Test() {
		super("163781");
	}

	/**
	 * The track-info helpers where no info comes: an asset that can't be opened and a stream
	 * whose server does not answer show the row alone, and the stream is marked; no row, a toast.
	 */
	@Test
	public void trackInfoHelpersShowTheRowAloneOrTellThereIsNone() {
		Playlist shown = Audio163781_PlaylistManager.getCurrentPlaylist();
		shown.folder = "missing";
		shown.items.set(3, new AudioItem("http://127.0.0.1:9/live", "Dead Radio", "", AudioItem.Type.LIVE_STREAM));
		int[][] rowsAndHiddenSection = {{0, R.id.artist_text}, {3, R.id.shoutcast_text}};
		for (int[] check : rowsAndHiddenSection) {
			host.choose(activity, check[0], R.string.audio_context_menu_track_info);
			View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
			assertEquals(shown.getItem(check[0]).title, AppHost.text(dialog, R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(check[1]).getVisibility());
			activity.removeDialog(2);
		}
		assertEquals("http://127.0.0.1:9/live", ((Audio163781) activity).lastBadHtml);

		((Audio163781) activity).pendingTrackInfoItem = null;
		activity.showDialog(3);
		host.run();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
