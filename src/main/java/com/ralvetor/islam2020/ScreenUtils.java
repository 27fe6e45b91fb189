package com.ralvetor.islam2020;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen's orientation and size.
 */
final class ScreenUtils {

	private ScreenUtils() {
	}

	static boolean isLandscape(final Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** The screen's width in pixels. */
	static int getScreenWidth(final Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
