/*
 * Asks the system media scanner to index the given file paths so they appear in the gallery,
 * optionally reporting completion through a callback.
 */
package com.yh.album.basic.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;

public class MediaScanHelper {

	/**
	 * 更新系统图库
	 * @param context
	 * @param targets
	 */
	public static void scanFiles(Context context, String[] targets) {
		scanFiles(context, targets, null);
	}
	
	/**
	 * 更新系统图库
	 * @param context
	 * @param targets
	 */
	public static void scanFiles(Context context, String[] targets, final MediaScannerConnection.OnScanCompletedListener callback) {
		// Null or empty targets do nothing and the callback is never called. Below API 16 no scan
		// runs, and the callback is called once, synchronously, with a null path and URI.
		if (targets != null && targets.length != 0){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				MediaScannerConnection
						.scanFile(context, targets, null, callback);
			} else {
				if (callback != null) {
					callback.onScanCompleted(null, null);
				}
			}
		}
	}
}
