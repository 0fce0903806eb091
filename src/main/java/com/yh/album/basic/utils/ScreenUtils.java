/*
 * Reports the default display's width and height in pixels, asking the window service for fresh
 * metrics on every call so the result follows rotation.
 */
package com.yh.album.basic.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {

	private static String[] deviceModels = new String[] { "PAAM00","PAAT00","CPH1831","CPH1833","vivo X20A"};

	public static int getScreenHeight(Context mContext) {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		// getMetrics fills in the area available to apps, which can be smaller than the physical
		// panel when system bars are excluded.
		display.getMetrics(dm);
		return dm.heightPixels;
	}

	public static int getScreenWidth(Context mContext) {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		return dm.widthPixels;
	}
}
