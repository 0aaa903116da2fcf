/*
 * Both methods fall back to the app_name string. format uses the given id only when it is
 * positive, so 0 also gives the app name.
 */
package com.zenreVex.persibantheme;

import android.content.Context;

/** The text shared when no track gives one: the app's own name. */
public final class TitleFormatter {
	private TitleFormatter() {
	}

	public static int getDefaultTitleId(Context context) {
		return R.string.app_name;
	}

	public static String format(Context context, int titleId) {
		return context.getString(titleId > 0 ? titleId : R.string.app_name);
	}
}
