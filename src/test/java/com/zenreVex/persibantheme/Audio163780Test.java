package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;

import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio163780Test extends ScreenJobsTest {
	public Audio163780Test() {
		super("163780");
	}

	/** Track info's failure paths, through the helper files this screen creates. */
	@Test
	public void trackInfoFailuresShowTheItemAloneOrSaySo() throws Exception {
		// A saved list naming an asset the app lacks: ShowTrackInfoTask shows the item alone.
		leave();
		File saved = activity.getFileStreamPath("Audio163780_playlist.json");
		Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("track1.mp3", "gone.mp3").getBytes("UTF-8"));
		reopen();
		host.choose(activity, 0, R.string.audio_context_menu_track_info);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Track 1", AppHost.text(info, R.id.title_text));
		assertEquals("First anthem", AppHost.text(info, R.id.description_text));
		activity.removeDialog(2);

		// An unreachable stream server: TrackCallbackAdapter records the stream, which is not asked again.
		java.lang.reflect.Field server = AppHost.class.getDeclaredField("server");
		server.setAccessible(true);
		((com.sun.net.httpserver.HttpServer) server.get(host)).stop(0);
		host.choose(activity, 3, R.string.audio_context_menu_track_info);
		assertEquals(activity.getString(R.string.live_stream_url), ((Audio163780) activity).lastBadHtml);
		info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Live Radio", AppHost.text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		activity.removeDialog(2);

		// No item to look up: TrackInfoErrorTask closes the progress with a toast.
		activity.showDialog(3);
		host.run();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
