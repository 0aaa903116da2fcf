/*
 * Drives the per-screen playlist managers, which are IntentServices, with intents whose action
 * names carry the screen number, and records every local broadcast they send. Assertions read the
 * action and STATUS extra of the last broadcast, and also the manager's static playlist and its
 * stored status. The static playlist is shared state: an expansion reads it, so the test sets an
 * unexpanded one first. Files are shared too: expansion and save write to app-private storage, and
 * a later load reads from there, so a load only finds what an earlier step wrote.
 */
package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Audio163761's manager carries the full set. The nine others run its logic; what each holds of
 * its own is the names it is asked and answers under (its load intent, broadcasts, preferences)
 * and its status reader.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra key; unlike the action and broadcast names, it carries no screen
	 * number, so all ten managers read and write the same extra keys.
	 */
	static final String EXTRA = "com.zenreVex.persibantheme.PlaylistManager.extra.";
	/**
	 * The first screen gets the detailed tests; all ten go through the cancel test, and the other
	 * nine through the naming test.
	 */
	static final String[] SCREENS = {"163761", "163762", "163773", "163774", "163775", "163776", "163778", "163779", "163780", "163781"};
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in arrival order by the receiver registered in listen(); last() reads its end.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		// One filter covers five broadcast names for each of the ten screens, 50 actions in all,
		// so a broadcast sent under the wrong screen's name is still recorded and shows up in the
		// assertions.
		IntentFilter filter = new IntentFilter();
		for (String screen : SCREENS) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction("com.zenreVex.persibantheme.Audio" + screen + ".PlaylistManager.broadcast." + name);
			}
		}
		// Broadcasts that carry the default category still match; an intent with no categories
		// matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// LocalBroadcastManager delivers on the main looper, so nothing is recorded until
				// handle() idles that looper.
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Gives a bare action intent with no component; handle() names the service class. A null
	 * filename leaves the extra out, as for CANCEL, while an empty string is still put.
	 */
	static Intent intent(String screen, String action, String filename) {
		Intent intent = new Intent("com.zenreVex.persibantheme.Audio" + screen + ".PlaylistManager.action." + action);
		return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Resolves the four track arrays by resource name, e.g. "Audio163761_track_files";
	 * getIdentifier gives 0 when a name is missing. SAVE_AFTER_EXPANDING is why one expansion
	 * yields two broadcasts, EXPANDED then SAVED.
	 */
	static Intent expand(String screen, String filename) {
		Context context = RuntimeEnvironment.getApplication();
		String[] arrays = {"files", "titles", "descriptions", "types"};
		String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
		Intent intent = intent(screen, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (int i = 0; i < arrays.length; i++) {
			String name = "Audio" + screen + "_track_" + arrays[i];
			intent.putExtra(EXTRA + extras[i], context.getResources().getIdentifier(name, "array", context.getPackageName()));
		}
		return intent;
	}

	/**
	 * Only the storage key is set, e.g. "Audio163761/playlist_635257_417767_163761"; the loaded
	 * playlist's id and folder must equal it.
	 */
	static Playlist unexpanded(String screen) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.storageKey = "Audio" + screen + "/playlist_635257_417767_" + screen;
		return builder.build();
	}

	/**
	 * handleIntent runs onHandleIntent synchronously on the test thread; idling afterwards
	 * delivers the broadcasts it queued.
	 */
	private void handle(Class<? extends IntentService> manager, Intent intent) {
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last() {
		// Throws when nothing was broadcast, so a manager that stays silent fails here.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private String lastStatus() {
		return last().getStringExtra(EXTRA + "STATUS");
	}

	private void writeFile(String name, String text) throws Exception {
		// MODE_PRIVATE replaces any earlier content of the file.
		try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/** Rewrites a saved playlist's time as if it had been saved the given hours ago. */
	private void age(String name, int hours) throws Exception {
		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(name).toPath()), "UTF-8"));
		// Sets the timestamp back in milliseconds; 25 hours is 25 × 3,600,000 = 90,000,000 ms. The
		// long literal keeps the product in long arithmetic.
		writeFile(name, json.put("timestamp", System.currentTimeMillis() - hours * 3600000L).toString());
	}

	@Test
	public void expandsSavesAndLoadsThePlaylist() {
		Audio163761_PlaylistManager.setCurrentPlaylist(unexpanded("163761"));
		handle(Audio163761_PlaylistManager.class, expand("163761", "Audio163761_playlist.json"));
		// Exactly two broadcasts: no load or error is sent alongside the expansion and save.
		assertEquals(2, broadcasts.size());
		assertEquals("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_SAVED", last().getAction());
		assertEquals(PlaylistStatus.SAVED, Audio163761_PlaylistManager.readStatus(app));

		// Clearing the static playlist makes the load rebuild it from the file alone.
		Audio163761_PlaylistManager.setCurrentPlaylist(null);
		handle(Audio163761_PlaylistManager.class, intent("163761", "LOAD", "Audio163761_playlist.json"));
		assertEquals("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_LOADED", last().getAction());
		assertEquals(PlaylistStatus.FRESH, Audio163761_PlaylistManager.readStatus(app));
		Playlist loaded = Audio163761_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio163761/playlist_635257_417767_163761", loaded.id);
		assertEquals(loaded.folder, loaded.id);
		// Four tracks from the resource arrays: index 2 has a remote URI and index 3 is a live
		// stream.
		assertEquals(4, loaded.size());
		assertEquals("Track 2", loaded.getItem(1).title);
		assertEquals("http://127.0.0.1:8089/remote.mp3", loaded.getUri(2));
		assertEquals(true, loaded.getItem(3).type.isLiveStream());
	}

	@Test
	public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
		Audio163761_PlaylistManager.setCurrentPlaylist(unexpanded("163761"));
		handle(Audio163761_PlaylistManager.class, expand("163761", "old.json"));
		// Ages the file 25 hours, so the bare LOAD action below reports STALE.
		age("old.json", 25);
		handle(Audio163761_PlaylistManager.class, intent("163761", "LOAD", "old.json"));
		assertEquals("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals("STALE", lastStatus());
		// The screen's own load intent takes a file of any age.
		handle(Audio163761_PlaylistManager.class, Audio163761_PlaylistManager.createLoadIntent(app, "old.json"));
		assertEquals(PlaylistStatus.FRESH, Audio163761_PlaylistManager.readStatus(app));

		// A missing file gives NOT_FOUND, while an existing file holding invalid JSON gives
		// ERROR_LOADING; both come under the NOT_LOADED action.
		handle(Audio163761_PlaylistManager.class, intent("163761", "LOAD", "missing.json"));
		assertEquals("NOT_FOUND", lastStatus());
		writeFile("bad.json", "not json");
		handle(Audio163761_PlaylistManager.class, intent("163761", "LOAD", "bad.json"));
		assertEquals("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals("ERROR_LOADING", lastStatus());
	}

	/** On every manager, a cancel ends later loads and expansions, each reported once as cancelled. */
	@Test
	public void cancelStopsLaterLoadsAndExpansions() throws Exception {
		for (String screen : SCREENS) {
			// Built with no intent and only created, so each intent below goes in by hand.
			IntentService manager = Robolectric.buildIntentService(Class.forName("com.zenreVex.persibantheme.Audio" + screen + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
			// Screen 163778 names its setter setLastPlaylist; the other nine use
			// setCurrentPlaylist.
			manager.getClass().getDeclaredMethod(screen.equals("163778") ? "setLastPlaylist" : "setCurrentPlaylist", Playlist.class).invoke(null, unexpanded(screen));
			// onHandleIntent is protected, so reflection opens it for direct calls.
			java.lang.reflect.Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			// The cancel goes in through onStartCommand, while the load and expansion after it
			// call onHandleIntent directly; both must still see it.
			manager.onStartCommand(intent(screen, "CANCEL", null), 0, 1);
			handle.invoke(manager, intent(screen, "LOAD", "any.json"));
			shadowOf(Looper.getMainLooper()).idle();
			// The screen number is the assertion message, so a failure names the manager.
			assertEquals(screen, "CANCELLED_LOADING", lastStatus());
			// Clearing here lets the count below cover the expansion alone: one broadcast, with no
			// SAVED despite SAVE_AFTER_EXPANDING.
			broadcasts.clear();
			handle.invoke(manager, expand(screen, "any.json"));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screen, 1, broadcasts.size());
			assertEquals(screen, "CANCELLED_EXPANDING", lastStatus());
		}
	}

	@Test
	public void errorsAreBroadcastWithTheirStatus() {
		// An empty filename is an error, not a missing file.
		handle(Audio163761_PlaylistManager.class, intent("163761", "LOAD", ""));
		assertEquals("ERROR_LOADING", lastStatus());
		Audio163761_PlaylistManager.setCurrentPlaylist(null);
		// Expanding with no current playlist fails, and the error carries no playlist id.
		handle(Audio163761_PlaylistManager.class, expand("163761", "x.json"));
		assertEquals("ERROR_EXPANDING", lastStatus());
		assertNull(last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		// Saving with no playlist reports under the generic ERROR action, not a playlist
		// broadcast.
		handle(Audio163761_PlaylistManager.class, intent("163761", "SAVE", "x.json"));
		assertEquals("ERROR_SAVING", lastStatus());
		assertEquals("com.zenreVex.persibantheme.Audio163761.PlaylistManager.broadcast.ERROR", last().getAction());
	}

	@Test
	public void eachManagerAnswersUnderItsOwnNames() throws Exception {
		String file = "none.json";
		check("163762", Audio163762_PlaylistManager.createLoadIntent(app, file), () -> Audio163762_PlaylistManager.readStatus(app));
		check("163773", Audio163773_PlaylistManager.createLoadIntent(app, file), () -> Audio163773_PlaylistManager.readStatus(app));
		// Screens 163774, 163779 and 163780 name their status reader getStatus; the others use
		// readStatus.
		check("163774", Audio163774_PlaylistManager.createLoadIntent(app, file), () -> Audio163774_PlaylistManager.getStatus(app));
		check("163775", Audio163775_PlaylistManager.createLoadIntent(app, file), () -> Audio163775_PlaylistManager.readStatus(app));
		check("163776", Audio163776_PlaylistManager.createLoadIntent(app, file), () -> Audio163776_PlaylistManager.readStatus(app));
		check("163778", Audio163778_PlaylistManager.createLoadIntent(app, file), () -> Audio163778_PlaylistManager.readStatus(app));
		check("163779", Audio163779_PlaylistManager.createLoadIntent(app, file), () -> Audio163779_PlaylistManager.getStatus(app));
		check("163780", Audio163780_PlaylistManager.createLoadIntent(app, file), () -> Audio163780_PlaylistManager.getStatus(app));
		check("163781", Audio163781_PlaylistManager.createLoadIntent(app, file), () -> Audio163781_PlaylistManager.readStatus(app));
	}

	/** Runs a screen's load of a missing file; NOT_FOUND must come back on its broadcast and its status. */
	@SuppressWarnings("unchecked")
	private void check(String screen, Intent load, java.util.function.Supplier<PlaylistStatus> status) throws Exception {
		broadcasts.clear();
		// The service class comes from the load intent's component, so each createLoadIntent must
		// name its own manager explicitly.
		handle((Class<? extends IntentService>) Class.forName(load.getComponent().getClassName()), load);
		// Exactly one broadcast: a missing file ends the load with nothing sent after it.
		assertEquals(screen, 1, broadcasts.size());
		assertEquals(screen, "com.zenreVex.persibantheme.Audio" + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals(screen, "NOT_FOUND", lastStatus());
		assertEquals(screen, PlaylistStatus.NOT_FOUND, status.get());
	}
}
