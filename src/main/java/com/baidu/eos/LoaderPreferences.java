/*
 * Opens the private "pluginloader" preferences and one shared editor for reading and writing them.
 */
package com.baidu.eos;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The plugin loader's preferences ("init_once", "backup_apk", "security_verify_info").
 */
public class LoaderPreferences {
	public SharedPreferences sharedPreferences;
	public SharedPreferences.Editor editor;

	public LoaderPreferences(Context context) {
		sharedPreferences = context.getSharedPreferences("pluginloader", Context.MODE_PRIVATE);
		// Edits made through editor persist only once committed or applied.
		editor = sharedPreferences.edit();
	}
}
