/*
 * Runs a caller's Runnable repeatedly on the main looper. start queues a loop that reposts itself
 * after every tick, and stop removes whatever run is queued.
 */
package com.zenreVex.persibantheme;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop, for a blinking label.
 */
public class BlinkController {
	private static final long PERIOD_MILLIS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// The repost comes only after the tick returns, so each period counts from the end of
			// a tick and a slow tick stretches the interval.
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/** Starts blinking; a second start restarts the period rather than adding a blink. */
	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, PERIOD_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
