package com.baidu.eos;

import android.content.Context;

import java.io.File;

/**
 * The host context and folders that ApkHub loads plugins with.
 */
public class PluginEnvironment {
	public static Context hostContext;
	public static File dexDir;

	public static synchronized void prepare(Context context) {
		hostContext = context.getApplicationContext();
		dexDir = new File(context.getFilesDir(), ".dex");
		dexDir.mkdirs();
	}
}
