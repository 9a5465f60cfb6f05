package com.baidu.mobad.feeds.util;

import android.util.Log;

/**
 * Log of the ad feed SDK: the parts of a call are joined by spaces.
 */
public class AdLogger {
	private static final String TAG = "BaiduMobAds";

	public static void debug(Object... parts) {
		Log.d(TAG, join(parts));
	}

	public static void warn(Object... parts) {
		Log.w(TAG, join(parts));
	}

	public static void error(Object... parts) {
		Log.e(TAG, join(parts));
	}

	private static String join(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(part);
		}
		return sb.toString();
	}
}
