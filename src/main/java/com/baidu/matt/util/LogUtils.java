/*
 * Static tag and on/off switch for logging: each call checks the shared flag, then passes through
 * to android.util.Log under the current tag.
 */
package com.baidu.matt.util;

import android.util.Log;

/**
 * The app monitor's log: silent until setEnable(true).
 */
public class LogUtils {
    private static String tag = "LogUtils";
    private static boolean enable = false;

    public static void setTag(String logTag) {
        tag = logTag;
    }

    public static void setEnable(Boolean isEnable) {
        // A null Boolean counts as false instead of failing on unboxing.
        enable = isEnable != null && isEnable;
    }

    public static void debug(String msg) {
        if (enable) {
            Log.d(tag, msg);
        }
    }

    public static void error(String msg, Throwable tr) {
        if (enable) {
            Log.e(tag, msg, tr);
        }
    }
}
