/*
 * Exercises the app's user-facing jobs on one screen, whose number a subclass passes in, and opens
 * that screen from the launcher through AppHost before each test. The host, controller and
 * activity fields are fresh for every test; leave() and reopen() replace the activity mid-test,
 * and the helpers always read the current one. Most steps act through a menu, a click or a row
 * tap, then call host.run() or host.play() so queued work finishes before the assertions read
 * preferences, views, dialogs, toasts or the player. Fixed qualifiers give every screen the same
 * window size.
 */
package com.zenreVex.persibantheme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each job of the app, through one screen's own code, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1000dp")
public abstract class ScreenJobsTest {
	/**
	 * The bare number, e.g. "163761"; names of files, preferences, resources and launcher items
	 * are built from it.
	 */
	private final String screen;
	AppHost host;
	ActivityController<Activity> controller;
	Activity activity;

	ScreenJobsTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void open() throws Exception {
		host = new AppHost();
		// The launcher item for the screen is titled "Anthems " plus its number.
		controller = host.open(host.launch(), "Anthems " + screen);
		activity = controller.get();
	}

	@After
	public void close() {
		host.close();
	}

	/**
	 * Asset folder of the screen's tracks, also the id of its playlist.
	 */
	String folder() {
		return "Audio" + screen + "/playlist_635257_417767_" + screen;
	}

	String status() {
		// The manager's own preferences file; null until the manager has written a status.
		return activity.getSharedPreferences("com.zenreVex.persibantheme.Audio" + screen + ".PlaylistManager", 0).getString("STATUS", null);
	}

	int rows() {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	String title() {
		return AppHost.text(activity.getWindow().getDecorView(), R.id.track_title);
	}

	/**
	 * Runs the host afterwards, so whatever the click started has settled before the next
	 * assertion.
	 */
	void click(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	void leave() {
		// Ends the screen fully, so reopening it loads the playlist from the saved file and not
		// from the activity in memory.
		controller.pause().stop().destroy();
		host.run();
	}

	Activity reopen() throws Exception {
		controller = host.open(host.launch(), "Anthems " + screen);
		return activity = controller.get();
	}

	@Test
	public void launcherOpensTheScreenAndUpGoesBack() {
		assertEquals(activity.getString(activity.getResources().getIdentifier("Audio" + screen + "_activity_title", "string", activity.getPackageName())), activity.getTitle().toString());
		// The controls bar takes the theme's primary colour.
		assertEquals(ThemeUtils.getAttrColor(activity, R.attr.colorPrimary), ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void playlistIsExpandedSavedLoadedAndRefreshed() throws Exception {
		// The first opening expands the four tracks and saves them, hence SAVED.
		assertEquals(4, rows());
		assertEquals("SAVED", status());
		leave();
		File saved = activity.getFileStreamPath("Audio" + screen + "_playlist.json");
		// Renaming a title inside the saved file shows whether the reopened screen read that file
		// or expanded the playlist anew.
		java.nio.file.Files.write(saved.toPath(), new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").replace("Track 1", "Saved Track").getBytes("UTF-8"));
		reopen();
		assertEquals("Saved Track", host.playlistTitle(activity, 0));
		leave();
		// Truncates the saved file to zero bytes; the reopened screen then falls back to
		// expanding, and "Track 1" is back.
		host.app.openFileOutput("Audio" + screen + "_playlist.json", Context.MODE_PRIVATE).close();
		reopen();
		assertEquals("Track 1", host.playlistTitle(activity, 0));
		shadowOf(activity).clickMenuItem(R.id.refresh);
		host.run();
		assertEquals("SAVED", status());
	}

	@Test
	public void tracksPlayPauseStopAndStep() {
		AppHost.tap(activity, 0);
		host.play(500);
		assertEquals("Track 1", title());
		// The test track is one second long, shown as "0:01".
		assertEquals("0:01", AppHost.text(activity.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		java.util.List<android.app.Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		// The one notification opens this same screen class.
		assertEquals(activity.getClass().getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		click(R.id.pause);
		assertTrue(host.player().isPaused());
		click(R.id.play);
		assertTrue(host.player().isPlaying());
		click(R.id.next);
		host.play(100);
		assertEquals("Track 2", title());
		click(R.id.prev);
		host.play(100);
		assertEquals("Track 1", title());
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		// With a track playing, going to the current track must not toast that there is none.
		assertFalse(activity.getString(R.string.no_current_track).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(host.player().isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreKeptAndFollowed() {
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		// Repeat-one shows its own icon, checked by the resource it was made from.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		AppHost.tap(activity, 1);
		// Playing past the track's end stays on Track 2 under repeat-one.
		host.play(AppHost.TRACK_MILLIS + 200);
		assertEquals("Track 2", title());
		// Clicking the indicator moves repeat-one to all tracks; playing past the end then reaches
		// row 2, "Remote Track".
		click(R.id.indicator_repeat);
		host.play(AppHost.TRACK_MILLIS + 200);
		assertEquals("Remote Track", title());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		// Modes are kept in one preferences file shared by every screen, not in the screen's own.
		assertEquals("SHUFFLE", activity.getSharedPreferences("com.zenreVex.persibantheme.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.zenreVex.persibantheme.AudioActivity", 0).getString("REPEAT_MODE", null));
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		// With repeat and shuffle off, playing past the end of the last row stops the player
		// rather than wrapping.
		AppHost.tap(activity, 3);
		host.play(AppHost.TRACK_MILLIS + 200);
		assertTrue(host.player().isStopped());
	}

	@Test
	public void trackInfoShowsTagsStreamInfoOrTheItemAlone() throws Exception {
		// Gives track1 tags, so its info shows them together with the playlist's description.
		host.tag(folder() + "/track1.mp3", "Persib Singers", "Anthems", "2020");
		assertTrue(host.choose(activity, 0, R.string.audio_context_menu_track_info));
		View info = infoDialog();
		assertEquals("Track 1", AppHost.text(info, R.id.title_text));
		assertEquals("Persib Singers", AppHost.text(info, R.id.artist_text));
		assertEquals("2020", AppHost.text(info, R.id.year_text));
		assertEquals("First anthem", AppHost.text(info, R.id.description_text));

		host.choose(activity, 3, R.string.audio_context_menu_track_info);
		info = infoDialog();
		// Row 3 is the live stream: its title comes from the stream, and an online status is
		// shown.
		assertTrue(AppHost.text(info, R.id.title_text).endsWith("Persib Live"));
		assertTrue(AppHost.text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));

		host.choose(activity, 2, R.string.audio_context_menu_track_info);
		info = infoDialog();
		// Row 2, the remote track, has no tags, so the artist line is hidden.
		assertEquals("Remote Track", AppHost.text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}


	void allowSettings(int mode) {
		// Sets this app's WRITE_SETTINGS app-op, which decides whether the settings grant is
		// needed.
		shadowOf((android.app.AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), mode);
	}

	@Test
	public void tracksBecomeRingtoneNotificationAndAlarmSounds() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// The first choice asks for the settings grant on the system's screen.
		allowSettings(android.app.AppOpsManager.MODE_IGNORED);
		host.choose(activity, 0, R.string.audio_context_menu_ringtone);
		((android.app.Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
		host.run();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// Allowing the op before the result comes back lets the pending ringtone choice go
		// through.
		allowSettings(android.app.AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		host.run();
		// Pairs each menu entry with the ringtone type it sets; every one must point at the bytes
		// of track1.
		int[][] choices = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
				{R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
				{R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
		for (int[] choice : choices) {
			assertTrue(host.choose(activity, 0, choice[0]));
			try (java.io.InputStream sound = activity.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(activity, choice[1]))) {
				assertArrayEquals(host.asset(folder() + "/track1.mp3"), sound.readAllBytes());
			}
		}

		// With phone type 0, no phone, the ringtone entry is not offered and choose() gives false.
		shadowOf((android.telephony.TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(0);
		assertFalse(host.choose(activity, 0, R.string.audio_context_menu_ringtone));
		// A live stream cannot become a sound, and the toast says so for the alarm.
		host.choose(activity, 3, R.string.audio_context_menu_alarm_sound);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		// Without external storage the choice fails with its own toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheTrack() {
		assertTrue(host.choose(activity, 2, R.string.audio_context_menu_share));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the title and the URL, joined by one space.
		assertEquals(activity.getString(R.string.listening_to, "Remote Track http://127.0.0.1:8089/remote.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void remoteTrackIsCachedAndThenPlayedFromTheCache() throws Exception {
		// The first play of the remote track streams it and fills the cache.
		AppHost.tap(activity, 2);
		host.play(100);
		assertTrue(host.player().isStreaming());
		assertTrue(host.cache().isInCache("http://127.0.0.1:8089/remote.mp3"));
		assertTrue(new File(host.cache().getCachePath("http://127.0.0.1:8089/remote.mp3")).exists());
		// Moving off and tapping the row again plays it from the cached file, not as a stream.
		click(R.id.next);
		AppHost.tap(activity, 2);
		host.play(100);
		assertFalse(host.player().isStreaming());
		assertEquals("Remote Track", title());
	}

	@Test
	public void stepsWithoutAPlaylistSayThereIsNone() {
		leave();
		// Built directly rather than from the launcher, the activity has no playlist to step
		// through.
		Activity fresh = Robolectric.buildActivity(activity.getClass()).setup().get();
		fresh.findViewById(R.id.next).performClick();
		assertEquals(fresh.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * With no track info to be had: unreadable tags or an asset that cannot be opened show the
	 * item alone, so does a stream that no server answers, which is then not asked again; the
	 * progress dialog without an item closes with a toast.
	 */
	@Test
	public void trackInfoFailuresShowTheItemAloneOrSaySo() throws Exception {
		AssetFileDescriptor file = host.app.getAssets().openFd(folder() + "/track2.mp3");
		// Makes the metadata reader throw for track2's exact file descriptor, offset and length,
		// so only the item's own description is shown.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), new IllegalArgumentException());
		host.choose(activity, 1, R.string.audio_context_menu_track_info);
		assertEquals("Second anthem", AppHost.text(infoDialog(), R.id.description_text));
		leave();
		File saved = activity.getFileStreamPath("Audio" + screen + "_playlist.json");
		// Pointing track1's entry at a file name with no asset makes the asset fail to open on the
		// next load.
		Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("track1.mp3", "gone.mp3").getBytes("UTF-8"));
		reopen();
		host.choose(activity, 0, R.string.audio_context_menu_track_info);
		View info = infoDialog();
		assertEquals("Track 1", AppHost.text(info, R.id.title_text));
		assertEquals("First anthem", AppHost.text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		// With no server answering, the stream's info falls back to "Live Radio"; once serving
		// again, the stream is not asked again, so no status is shown.
		host.stopServing();
		host.choose(activity, 3, R.string.audio_context_menu_track_info);
		assertEquals("Live Radio", AppHost.text(infoDialog(), R.id.title_text));
		host.serve();
		host.choose(activity, 3, R.string.audio_context_menu_track_info);
		assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());

		// Dialog 3 is the progress dialog; shown with no item, it closes with a toast.
		activity.showDialog(3);
		host.run();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A lookup still running when the screen is recreated goes on there before its playlist has
	 * loaded. The device restores the open progress dialog; under Robolectric the test shows it.
	 */
	public void trackInfoLookupGoesOnInTheRecreatedScreen() throws Exception {
		host.tag(folder() + "/track1.mp3", "Persib Singers", "Anthems", "2020");
		// The swallowing executor keeps the lookup from running before the screen is recreated;
		// the one after it runs later tasks inline.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		host.choose(activity, 0, R.string.audio_context_menu_track_info);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = controller.recreate().get();
		// Shows the progress dialog by hand, where a device would restore it, so the carried-over
		// lookup finishes into an info dialog.
		activity.showDialog(3);
		host.run();
		assertEquals("Persib Singers", AppHost.text(infoDialog(), R.id.artist_text));
	}

	/** The shown info dialog's view; the dialog is removed, so the next lookup builds it anew. */
	View infoDialog() {
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		activity.removeDialog(2);
		return info;
	}
}
