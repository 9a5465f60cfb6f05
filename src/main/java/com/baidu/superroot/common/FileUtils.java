package com.baidu.superroot.common;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;

/**
 * Keeps the app's own records of the auto-start screen in files under its files dir.
 */
public class FileUtils {
	private static FileUtils instance;

	public static synchronized FileUtils getInstance() {
		if (instance == null) {
			instance = new FileUtils();
		}
		return instance;
	}

	/**
	 * Appends each package disabled from the screen, with the time, to files/disabled_packages.
	 */
	public synchronized void onPackagesDisabled(Context context, String[] packages) {
		try {
			FileWriter writer = new FileWriter(new File(context.getFilesDir(), "disabled_packages"), true);
			try {
				for (String pkg : packages) {
					writer.write(pkg + "\t" + System.currentTimeMillis() + "\n");
				}
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores when the auto-start page was last shown.
	 */
	public static void onPageShown(Context context) {
		context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putLong("autostart_shown_time", System.currentTimeMillis()).commit();
	}
}
