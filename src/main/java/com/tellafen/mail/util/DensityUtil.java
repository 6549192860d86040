/*
 * Converts sizes using the current screen's display metrics.
 */
package com.tellafen.mail.util;

import android.content.Context;

public class DensityUtil {

	/**
	 * Density-independent pixels to pixels on this screen, rounded.
	 */
	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values: 3 dp at density 1.5 gives 4.5, plus
		// 0.5 is 5.0, so 5.
		return (int) (dp * density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
