package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The nine other managers run Audio163761's logic, which PlaylistManagerTest covers; what each
 * holds of its own is the names it is asked and answers under (its load intent, broadcasts,
 * preferences) and its status reader.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void eachManagerAnswersUnderItsOwnNames() throws Exception {
		String file = "none.json";
		check("163762", Audio163762_PlaylistManager.createLoadIntent(app, file), () -> Audio163762_PlaylistManager.readStatus(app));
		check("163773", Audio163773_PlaylistManager.createLoadIntent(app, file), () -> Audio163773_PlaylistManager.readStatus(app));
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
	private void check(String screen, Intent load, Supplier<PlaylistStatus> status) throws Exception {
		List<Intent> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.zenreVex.persibantheme.Audio" + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(load.getComponent().getClassName());
		Robolectric.buildIntentService(manager, load).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen, 1, broadcasts.size());
		assertEquals(screen, "NOT_FOUND", broadcasts.get(0).getStringExtra(PlaylistManagerTest.EXTRA + "STATUS"));
		assertEquals(screen, PlaylistStatus.NOT_FOUND, status.get());
	}
}
