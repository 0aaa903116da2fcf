package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.view.View;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class Audio163762Test extends ScreenJobsTest {
	public Audio163762Test() {
		super("163762");
	}

	View infoDialog() {
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		activity.removeDialog(2);
		return info;
	}

	/** Where this screen's own copies differed: unreadable tags, a missing asset, no pending item. */
	@Test
	public void trackInfoFailuresShowTheItemAloneOrTheToast() throws Exception {
		AssetFileDescriptor file = host.app.getAssets().openFd(folder() + "/track1.mp3");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), new IllegalArgumentException());
		host.choose(activity, 0, R.string.audio_context_menu_track_info);
		View info = infoDialog();
		assertEquals("First anthem", AppHost.text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		Audio163762_PlaylistManager.getCurrentPlaylist().folder = "missing";
		host.choose(activity, 1, R.string.audio_context_menu_track_info);
		info = infoDialog();
		assertEquals("Track 2", AppHost.text(info, R.id.title_text));
		assertEquals("Second anthem", AppHost.text(info, R.id.description_text));

		activity.showDialog(3);
		host.run();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** A stream whose server is gone is kept in lastHtml and not asked again. */
	@Test
	public void aStreamWithoutStatisticsIsNotAskedAgain() throws Exception {
		java.lang.reflect.Field server = AppHost.class.getDeclaredField("server");
		server.setAccessible(true);
		((com.sun.net.httpserver.HttpServer) server.get(host)).stop(0);
		host.choose(activity, 3, R.string.audio_context_menu_track_info);
		assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(activity.getString(R.string.live_stream_url), ((Audio163762) activity).lastHtml);
		// The server is back, yet the stream is shown without its statistics.
		com.sun.net.httpserver.HttpServer back = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 8089), 0);
		back.createContext("/7.html", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html><body>12,1,40,500,9,128,Persib Live</body></html>".getBytes("UTF-8"));
			exchange.close();
		});
		back.start();
		try {
			host.choose(activity, 3, R.string.audio_context_menu_track_info);
			assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			back.stop(0);
		}
	}
}
