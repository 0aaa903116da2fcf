/*
 * Base screen whose onCreate asks the subclass to set its content, turns on the Up arrow when the
 * subclass reports a reachable parent, and posts onDelayedAdLoad to run later on the main thread.
 * onPostCreate passes the colour resolved from colorPrimary to onToolbarSwatchReady, with -1 as
 * the foreground. For Up, it finds the first loadable class in getParentClassNamesArray, starts it
 * with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen. When no name loads, the item goes to the
 * default handling.
 */
package com.zenreVex.persibantheme;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content and title, offers Up to the parent
 * named by the screen, and calls the screen's toolbar colour and delayed ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Tells whether a screen's parent activity exists, so that Up can go there. */
	public static class ParentChecker {
		/**
		 * Reachability depends only on whether some parent class name resolves to a class.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			return parentClass(activity) != null;
		}
	}

	/**
	 * Names are tried in array order and the first one Class.forName loads wins. The result is
	 * null when the array is empty or no name loads.
	 */
	private static Class<?> parentClass(AndromoActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// The next name is tried.
			}
		}
		return null;
	}

	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// Posting moves the ad hook to a later pass of the message queue, after onCreate has
		// finished building the screen.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	/** The toolbar's background and text colours are known; -1 stands for none. */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item triggers the parent lookup. Any other item, or home with no loadable
		// parent, goes to the superclass.
		Class<?> parent = item.getItemId() == android.R.id.home ? parentClass(this) : null;
		if (parent == null) {
			return super.onOptionsItemSelected(item);
		}
		startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
		return true;
	}
}
