package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;

import android.view.View;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio163775Test extends ScreenJobsTest {
	public Audio163775Test() {
		super("163775");
	}

	/** This screen's track-info helpers when no info can be had: the item alone, or a toast. */
	@Test
	public void trackInfoFallsBackToTheItemAlone() throws Exception {
		host.tag(folder() + "/track1.mp3", "Persib Singers", "Anthems", "2020");
		leave();
		// The saved playlist names a missing asset folder and a stream that no server answers.
		Path saved = activity.getFileStreamPath("Audio163775_playlist.json").toPath();
		JSONObject playlist = new JSONObject(new String(Files.readAllBytes(saved), StandardCharsets.UTF_8));
		playlist.put("folder", "gone");
		playlist.getJSONArray("items").getJSONObject(3).put("uri", "http://127.0.0.1:9/stream");
		Files.write(saved, playlist.toString().getBytes(StandardCharsets.UTF_8));
		reopen();

		host.choose(activity, 0, R.string.audio_context_menu_track_info);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Track 1", AppHost.text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("First anthem", AppHost.text(info, R.id.description_text));
		activity.removeDialog(2);

		host.choose(activity, 3, R.string.audio_context_menu_track_info);
		info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Live Radio", AppHost.text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// The stream is not asked again.
		assertEquals("http://127.0.0.1:9/stream", ((Audio163775) activity).lastHtml);
		activity.removeDialog(2);

		activity.showDialog(3);
		host.run();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
