package com.baidu.superroot.provider;

import android.net.Uri;

public class ProviderContract {
	public static final String AUTHORITY = "com.baidu.superroot.provider";

	/**
	 * The rows of app_steal_run_data: type 0 holds auto-start choices, type 1 wake-up records.
	 */
	public static class AwakeupTable {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/awakeup");
	}
}
