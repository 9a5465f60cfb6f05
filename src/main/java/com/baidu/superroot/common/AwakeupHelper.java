package com.baidu.superroot.common;

import android.content.Context;

public class AwakeupHelper {

	/**
	 * Stores when the wake-up page was last left, so later records can be told apart as new.
	 */
	public static void onAwakeupPageHidden(Context context) {
		context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putLong("awakeup_seen_time", System.currentTimeMillis()).commit();
	}
}
