/*
 * A fixture created once per test. Its constructor resets the broadcast manager, makes async tasks
 * run inline, fakes media lengths, creates one instance of each app service with binders for their
 * bind intents, and starts the local HTTP server. Tests then drive screens through launch, open,
 * tap and choose, and move time forward with play. run pumps the main looper and hands started
 * intents to services until nothing is left. close must be called, or the fixed port stays taken
 * and the next server fails to start.
 */
package com.zenreVex.persibantheme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Hosts the app under Robolectric as the device would: binding returns the app's real services,
 * started intents reach them, tracks "play" for their length, assets carry their tags, and the
 * remote track and live stream of the arrays are served on this machine (127.0.0.1:8089).
 */
final class AppHost {
	/**
	 * Length in milliseconds that every fake track reports. The 10 beside it in the MediaInfo is
	 * the preparation delay.
	 */
	static final int TRACK_MILLIS = 1500;
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, with one instance per service type shared by binding and by started
	 * intents.
	 */
	final Map<String, Service> services = new HashMap<>();
	private HttpServer server;
	/**
	 * Intents that are only bound, never delivered: deliver returns early when one of these
	 * matches.
	 */
	private final java.util.List<Intent> bindOnly = new java.util.ArrayList<>();
	/**
	 * A start id that increases with each delivery, passed to onStartCommand as the system does.
	 */
	private int startId;

	AppHost() throws Exception {
		// The support library's broadcast manager is a singleton that would outlive the test's app.
		java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		// The background part of every async task runs at once on the calling thread. Its result
		// is still posted to the main looper, which run idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every data source plays for TRACK_MILLIS after a 10 ms preparation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 10));
		// An asset's descriptor is keyed as "asset@" plus its offset, so tag and the player or
		// retriever build the same key for the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// AudioService answers binding for the START and PLAY actions, and AudioCacheService for
		// an intent with no action.
		bindable(AudioService.class, "com.zenreVex.persibantheme.audio.action.START", "com.zenreVex.persibantheme.audio.action.PLAY");
		bindable(AudioCacheService.class, (String) null);
		// These two bind intents are also recorded as started, so they are skipped there. A
		// started PLAY intent still reaches onStartCommand.
		bindOnly.add(new Intent("com.zenreVex.persibantheme.audio.action.START", null, app, AudioService.class));
		bindOnly.add(new Intent(app, AudioCacheService.class));
		serve();
	}

	/** Serves the remote track and the live stream's statistics on 127.0.0.1:8089. */
	void serve() throws IOException {
		// A fixed address, matching the URLs the screens use for their remote track and stream.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/remote.mp3", exchange -> {
			// The served remote track is the bytes of a bundled asset track.
			byte[] track = asset("Audio163761/playlist_635257_417767_163761/track2.mp3");
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The exact length is sent as Content-Length, and close ends the exchange.
			exchange.sendResponseHeaders(200, track.length);
			exchange.getResponseBody().write(track);
			exchange.close();
		});
		server.createContext("/7.html", exchange -> {
			// Seven fields in the order StreamInfoTask parses them: 12 current listeners, status
			// 1, peak 40, max 500, unique 9, bitrate 128, and the title "Persib Live".
			byte[] page = "<html><body>12,1,40,500,9,128,Persib Live</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
	}

	void stopServing() {
		// A delay of 0 stops at once without waiting for open exchanges.
		server.stop(0);
	}

	void close() {
		stopServing();
		for (Service service : services.values()) {
			// Called directly because the controllers that created these services are not kept.
			service.onDestroy();
		}
	}

	private void bindable(Class<? extends Service> type, String... actions) {
		Service service = service(type);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			// Calls the real service's onBind for each action, and registers that binder for
			// bindService calls with an equal intent.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		}
	}

	private Service service(Class<? extends Service> type) {
		// Created lazily on first use and then reused for every later bind or delivery.
		Service service = services.get(type.getName());
		if (service == null) {
			ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
			service = controller.get();
			services.put(type.getName(), service);
		}
		return service;
	}

	byte[] asset(String path) throws IOException {
		try (InputStream in = app.getAssets().open(path)) {
			return in.readAllBytes();
		}
	}

	/** Gives an asset track the tags that a device reads from it. */
	void tag(String path, String artist, String album, String year) throws IOException {
		AssetFileDescriptor file = app.getAssets().openFd(path);
		// The offset goes through the transform set in the constructor, so this source equals the
		// one the app builds when it opens the same asset.
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Runs the main thread and delivers started service intents until nothing is left to do. */
	void run() {
		Intent started;
		do {
			// Idles the looper, delivers every started intent, then idles again, since delivery
			// can post more work. It repeats while new starts have appeared.
			shadowOf(Looper.getMainLooper()).idle();
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				deliver(started);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while ((started = shadowOf(app).peekNextStartedService()) != null);
	}

	/** Binding records its intent as started too; a bind-only intent is not delivered. */
	private void deliver(Intent intent) {
		for (Intent bind : bindOnly) {
			// filterEquals compares action, data, type, class and categories, but not extras.
			if (bind.filterEquals(intent)) {
				return;
			}
		}
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// An IntentService is built fresh for each intent and destroyed after handling it, as
			// the system does for one intent. Other services get the intent on their shared
			// instance.
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				// Flags are 0 and the start id increases with each delivery.
				service(type).onStartCommand(intent, 0, ++startId);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The context menu a long press on a row shows. */
	static android.view.ContextMenu contextMenu(Activity screen, int row) {
		// The row's view fills this menu through its context-menu listener, which PlaylistAdapter
		// forwards to the screen.
		android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
		RecyclerView list = screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
		// has to be on screen.
		list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		return menu;
	}

	/** Chooses the context menu entry of the given title for a row; false when it is not offered. */
	boolean choose(Activity screen, int row, int title) {
		android.view.ContextMenu menu = contextMenu(screen, row);
		for (int i = 0; i < menu.size(); i++) {
			// Titles are compared as text taken from the screen's own resources.
			if (screen.getString(title).equals(menu.getItem(i).getTitle().toString())) {
				// Selects the entry the way the screen's menu handling receives it, then lets run
				// process any services it started.
				screen.onContextItemSelected(menu.getItem(i));
				run();
				return true;
			}
		}
		return false;
	}

	static String playlistTitle(Activity screen, int row) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		return text(list.findViewHolderForAdapterPosition(row).itemView, R.id.row_title);
	}

	/**
	 * performClick fires the adapter's click listener, which reports the holder's adapter
	 * position.
	 */
	static void tap(Activity screen, int row) {
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
	}

	static String text(android.view.View view, int id) {
		return ((android.widget.TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The same instance that binding hands to the screens.
	 */
	AudioService player() {
		return (AudioService) services.get(AudioService.class.getName());
	}

	AudioCacheService cache() {
		return (AudioCacheService) services.get(AudioCacheService.class.getName());
	}

	/** Lets the player run for the given time. */
	void play(long millis) {
		run();
		// Moves the fake clock forward, firing delayed posts such as progress updates and track
		// completion. Running before and after picks up services started around the wait.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		run();
	}

	/** Starts the app from its launcher, as a user does. */
	ActivityController<MainActivity> launch() {
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup takes the activity through create, start, resume and visible.
		ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class, main).setup();
		run();
		return launcher;
	}

	/** Taps the screen of the given title on the launcher and opens it. */
	<T extends Activity> ActivityController<T> open(ActivityController<MainActivity> launcher, String title) throws ClassNotFoundException {
		ListView list = launcher.get().getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// List items are compared with the title as strings, and every item that matches is
			// clicked.
			if (title.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		shadowOf(launcher.get()).getNextStartedActivityForResult();
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		run();
		return screen;
	}
}
