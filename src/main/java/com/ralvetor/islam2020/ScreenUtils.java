/*
 * Reads the orientation from the configuration, and the portrait width from the display metrics.
 */
package com.ralvetor.islam2020;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * The screen's orientation and size.
 */
final class ScreenUtils {

	private ScreenUtils() {
	}

	static boolean isLandscape(final Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** The screen's width held upright (portrait): its shorter side, in pixels. */
	static int getScreenWidth(final Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: a 1920 by 1080 pixel display gives 1080 in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
