package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio163776Test extends ScreenJobsTest {
	public Audio163776Test() {
		super("163776");
	}

	/** The screen's own helpers $16, $18 and $19 answer when no track info can be had. */
	@Test
	public void trackInfoFailuresShowTheItemAloneOrTheToast() throws Exception {
		leave();
		File saved = activity.getFileStreamPath("Audio163776_playlist.json");
		Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("track1.mp3", "missing.mp3").getBytes("UTF-8"));
		reopen();
		host.choose(activity, 0, R.string.audio_context_menu_track_info);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Track 1", AppHost.text(info, R.id.title_text));
		assertEquals("First anthem", AppHost.text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		activity.removeDialog(2);

		java.lang.reflect.Field server = AppHost.class.getDeclaredField("server");
		server.setAccessible(true);
		((com.sun.net.httpserver.HttpServer) server.get(host)).stop(0);
		host.choose(activity, 3, R.string.audio_context_menu_track_info);
		assertEquals("Live Radio", AppHost.text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
		assertEquals(activity.getString(R.string.live_stream_url), ((Audio163776) activity).lastBadHtml);
		activity.removeDialog(2);

		activity.showDialog(3);
		host.run();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** A track asked for at launch plays only on a stopped service, never over playback. */
	@Test
	public void autoPlayStartsOnlyWhenTheServiceIsStopped() {
		leave();
		autoPlay(1);
		assertEquals("Track 2", title());
		leave();
		autoPlay(0);
		assertEquals("Track 2", title());
		assertEquals(1, host.player().getPlaylist().getCurrentIndex());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void autoPlay(int track) {
		controller = (org.robolectric.android.controller.ActivityController) Robolectric.buildActivity(Audio163776.class,
				new Intent(host.app, Audio163776.class).putExtra("AutoPlayTrack", track)).setup();
		activity = controller.get();
		host.play(100);
	}
}
