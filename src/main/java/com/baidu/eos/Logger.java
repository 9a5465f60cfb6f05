/*
 * Sends the loader's messages to the Android debug log under one tag, and turns a throwable's
 * stack trace into a string.
 */
package com.baidu.eos;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log of the plugin loader.
 */
public class Logger {
	private static final String TAG = "PluginLoader";

	public static void log(String msg) {
		// valueOf logs a null message as "null".
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String msg, Throwable e) {
		Log.d(TAG, String.valueOf(msg), e);
	}

	public static String stackTraceOf(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
