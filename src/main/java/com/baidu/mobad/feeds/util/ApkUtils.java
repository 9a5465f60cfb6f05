package com.baidu.mobad.feeds.util;

import android.content.Context;

public class ApkUtils {

	/**
	 * Loads a class of the ad service through the given context's class loader.
	 */
	public static Class<?> loadClass(Context context, String className) throws ClassNotFoundException {
		return context.getClassLoader().loadClass(className);
	}
}
