package com.daldato.superuser.appmanager;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks an app up by package in the package manager of the context given to init.
 */
public class AppLookup {
	private static Context appContext;

	private final String packageName;

	private AppLookup(String packageName) {
		this.packageName = packageName;
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static AppLookup forPackage(String packageName) {
		return new AppLookup(packageName);
	}

	/** The app, or null when it is not installed. */
	public AppInfo getAppInfo() {
		try {
			PackageManager pm = appContext.getPackageManager();
			return new AppInfo(pm, pm.getApplicationInfo(packageName, 0));
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isInstalled() {
		return getAppInfo() != null;
	}
}
