/*
 * Two static lookups on the context's resources, read afresh on each call.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to know of the device's display.
 */
final class DisplayUtils {

	static boolean isTablet(Context context) {
		// Smallest width in dp, so rotating the device does not change the answer.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The width, in pixels, that a screen's base column count is made for: the display's width
	 * when held upright, its shorter side.
	 */
	static int getReferenceWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: a 1080 by 1920 display gives 1080 in both orientations.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
