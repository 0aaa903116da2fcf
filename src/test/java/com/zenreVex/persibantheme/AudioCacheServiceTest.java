/*
 * Tests AudioCacheService without AppHost. A local HTTP server on a free port serves a short fake
 * track, and a receiver collects the cache's local broadcasts in order. Each test binds a fresh
 * service and names a cache file, then waits by starting the helper services it asks for and
 * idling the main looper until a condition holds. tearDown stops the server, destroys every
 * service created, and unregisters the receiver.
 */
package com.zenreVex.persibantheme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Not real audio: only a byte-for-byte comparison after download is needed.
	 */
	private static final byte[] TRACK = "ID3 a short track".getBytes();
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for the URL so runs never
		// clash.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, TRACK.length);
			exchange.getResponseBody().write(TRACK);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
		IntentFilter filter = new IntentFilter();
		// The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match,
		// since each of an intent's categories must be in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"ERROR", "DOWNLOADED", "DELETED", "LOADED", "SAVED"}) {
			filter.addAction("com.zenreVex.persibantheme.AudioCache.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
		stopServices();
		// LocalBroadcastManager outlives the test
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private void stopServices() {
		for (ServiceController<?> service : services) {
			service.destroy();
		}
		services.clear();
	}

	/** Binds as a screen does and names the cache file, which is loaded when it exists. */
	private AudioCacheService bind(String fileName) {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		// Goes through the binder as a client does. The weak reference still yields the service
		// because its controller holds it.
		AudioCacheService cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
		cache.setCurrentFile(fileName);
		return cache;
	}

	/** Runs the helper services that the cache service starts, until the condition holds. */
	private void await(BooleanSupplier condition) throws Exception {
		// A ten-second wall-clock limit, because downloads run on real threads against the real
		// server.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				// onStartCommand runs with flags 0 and start id 1. Each controller is kept so
				// tearDown destroys it.
				services.add(Robolectric.buildService(type, started).create().startCommand(0, 1));
			}
			// The sleep gives background threads time to progress before idling delivers what they
			// posted.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			// Matches on the action's suffix, and the last match wins, so the latest of repeated
			// broadcasts is returned.
			if (intent.getAction().endsWith("." + action)) {
				found = intent;
			}
		}
		return found;
	}

	private AudioCacheService cacheTrack(String fileName) throws Exception {
		AudioCacheService cache = bind(fileName);
		// download answers true when the URL is accepted.
		assertTrue(cache.download(url));
		await(() -> last("SAVED") != null);
		return cache;
	}

	@Test
	public void downloadedTrackIsCachedAndSurvivesReload() throws Exception {
		AudioCacheService cache = cacheTrack("a_cache.dat");
		String path = cache.getCachePath(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));

		stopServices();
		// Registering null under the file name before binding again makes the new service read the
		// saved file, which shows up as LOADED.
		AudioCacheService.registerMap("a_cache.dat", null);
		AudioCacheService reloaded = bind("a_cache.dat");
		await(() -> last("LOADED") != null);
		assertTrue(reloaded.isInCache(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getCacheItem(url).state);
		assertEquals(path, reloaded.getCachePath(url));
		// The screens find the file from the item's name
		assertEquals(path, reloaded.getCachePath(reloaded.getCacheItem(url).fileName));
	}

	@Test
	public void failedDownloadReportsError() throws Exception {
		AudioCacheService cache = bind("b_cache.dat");
		// The server has no /missing.mp3, so it answers 404.
		String missing = url.replace("track", "missing");
		cache.download(missing);
		await(() -> cache.getCacheItem(missing).state == CacheItem.CacheState.ERROR);
		// The ERROR broadcast's FILE extra carries the HTTP status code.
		assertTrue(last("ERROR").getStringExtra("com.zenreVex.persibantheme.extra.FILE").contains("404"));
		assertFalse(cache.isInCache(missing));
	}

	@Test
	public void deleteReportsDeletedAndResetsTrack() throws Exception {
		AudioCacheService cache = cacheTrack("c_cache.dat");
		String path = cache.getCachePath(url);
		assertTrue(cache.deleteCachedFile(url));
		await(() -> last("DELETED") != null);
		assertEquals(url, last("DELETED").getStringExtra("com.zenreVex.persibantheme.extra.FROM_URI"));
		assertEquals(path, last("DELETED").getStringExtra("com.zenreVex.persibantheme.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isInCache(url));
		// After deletion the item goes back to READY instead of leaving the map.
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
	}

	@Test
	public void downloadNotificationShowsOnlyWhileDownloading() throws Exception {
		AudioCacheService cache = cacheTrack("d_cache.dat");
		// Nothing to download: already cached, or no key
		assertTrue(cache.download(url));
		// An empty key is refused.
		assertFalse(cache.download(""));
		assertNull(shadowOf(cache).getLastForegroundNotification());
		// A download that fails after a switch to another cache file
		String missing = url.replace("track", "missing");
		cache.download(missing);
		// A real download puts the service in the foreground.
		assertNotNull(shadowOf(cache).getLastForegroundNotification());
		cache.setCurrentFile("e_cache.dat");
		// Switching the cache file mid-download does not keep the notification: once the failing
		// download ends, the notification is gone.
		await(() -> !cache.isDownloading(missing));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void trackQueuedBeforeTheFileIsNamedIsKept() throws Exception {
		AudioCacheService cache = bind("");
		assertTrue(cache.download(url));
		cache.setCurrentFile("f_cache.dat");
		// With no file named when the download was asked for, the item waits as QUEUED and then
		// completes under the newly named file.
		assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(url).state);
		await(() -> last("DOWNLOADED") != null);
		assertTrue(cache.isInCache(url));
	}
}
