/*
 * Forwards lifecycle, page and event reports to the Umeng MobclickAgent SDK, and skips every SDK
 * call while the static debugMode flag is true. Page reports pair a page start with a resume and a
 * page end with a pause.
 */
package com.yh.album.basic.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.yh.album.app.GlobalApplication;

public class AnalyticsUtils {

	/**
	 * Mutable global switch that each method reads at call time, so changing it affects only later
	 * reports.
	 */
	public static boolean debugMode = false;

	public static void onPause(Context cxt) {
		if (!debugMode)
			MobclickAgent.onPause(cxt);
	}

	public static void onResume(Context cxt) {
		if (!debugMode)
			MobclickAgent.onResume(cxt);
	}

	public static void onPageEndAndPause(Context cxt, String pageName) {
		if (!debugMode) {
			MobclickAgent.onPageEnd(pageName);
			MobclickAgent.onPause(cxt);
		}
	}

	public static void onPageStartAndResume(Context cxt, String pageName) {
		if (!debugMode) {
			MobclickAgent.onPageStart(pageName);
			MobclickAgent.onResume(cxt);
		}
	}

	public static void trackActivityDuration() {
		if (!debugMode)
			MobclickAgent.openActivityDurationTrack(false);
	}

    public static void recordEvent(Context context, String eventId) {
        // The counter rises even in debug mode, where the event id is only logged instead of sent.
        GlobalApplication.eventCount ++;
		if (debugMode)
			LogUtils.logDebug("StatUtils", eventId);
		else
			MobclickAgent.onEvent(context, eventId);
	}

}
