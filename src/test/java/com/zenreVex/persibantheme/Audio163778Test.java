package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;

import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio163778Test extends ScreenJobsTest {
	public Audio163778Test() {
		super("163778");
	}

	/** The failures of a track-info lookup, through this screen's own helpers (TrackInfo*.java). */
	@Test
	public void trackInfoFailuresShowTheItemAloneOrAToast() throws Exception {
		leave();
		File saved = activity.getFileStreamPath("Audio163778_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		Files.write(saved.toPath(), json.replace("track1.mp3", "missing.mp3").replace("127.0.0.1:8089", "127.0.0.1:1").getBytes("UTF-8"));
		reopen();
		// An asset that cannot be opened: the item's own title and description.
		host.choose(activity, 0, R.string.audio_context_menu_track_info);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Track 1", AppHost.text(info, R.id.title_text));
		assertEquals("First anthem", AppHost.text(info, R.id.description_text));
		activity.removeDialog(2);
		// A stream server that cannot be reached: the item alone, and the stream is not asked again.
		host.choose(activity, 3, R.string.audio_context_menu_track_info);
		info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Live Radio", AppHost.text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("http://127.0.0.1:1/stream", ((Audio163778) activity).lastBadHtml);
		activity.removeDialog(2);
		// The progress dialog with no item to look up closes with a toast.
		activity.showDialog(3);
		host.run();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
