/*
 * Gives screens a banner hook and a restart hook, and both bodies are empty, so calling them loads
 * nothing and changes no state.
 */
package com.zenreVex.persibantheme;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens call it where a banner would load, and it shows no ad.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void loadBanner(Activity activity, LinearLayout container) {
	}

	public static void onActivityRestart() {
	}
}
