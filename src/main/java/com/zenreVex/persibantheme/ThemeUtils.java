/*
 * Static lookups against a context's theme. Colours are read through a one-attribute TypedArray
 * that is recycled right after use, resource ids come from Theme.resolveAttribute, and a wrapper
 * context applies a given style.
 */
package com.zenreVex.persibantheme;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	public static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		// Returns 0 when the theme does not set the attribute.
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The resource a theme attribute names, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references through to the final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The wrapper leaves the original context unchanged. Pass it to the text-colour methods to
	 * read colours from that style.
	 */
	public static Context getThemedContext(Context context, int style) {
		return new ContextThemeWrapper(context, style);
	}

	public static int getPrimaryTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	public static int getSecondaryTextColor(Context themed, int fallbackColor) {
		TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		// fallbackColor is returned when the theme does not set textColorSecondary.
		int color = values.getColor(0, fallbackColor);
		values.recycle();
		return color;
	}
}
