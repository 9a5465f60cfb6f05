/*
 * Lists installed apps that declare receivers for the boot, screen-unlock or connectivity
 * broadcasts, with each receiver's enabled state. For every package but this app, the receivers
 * come from LaunchCache by package and versionCode. Otherwise one package manager query is made
 * per broadcast, and a fresh result is cached only when it found receivers. A receiver matching
 * several broadcasts is listed once per app.
 */
package com.baidu.superroot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.baidu.superroot.common.AppComponent;
import com.baidu.superroot.common.AppLaunch;
import com.baidu.superroot.common.AutoStartApp;
import com.baidu.superroot.common.LaunchAction;

import app.launch.store.LaunchCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the installed apps whose receivers start them on boot and other start broadcasts.
 */
public class AutoStartScanner {
	/** The start broadcasts; a LaunchAction's type is the index here. */
	static final String[] START_ACTIONS = {
			Intent.ACTION_BOOT_COMPLETED,
			Intent.ACTION_USER_PRESENT,
			"android.net.conn.CONNECTIVITY_CHANGE"
	};

	/**
	 * Every other app with at least one start receiver. The receivers of a package version are
	 * scanned once and then read from LaunchCache.
	 */
	public static List<AutoStartApp> scan(Context context) {
		PackageManager pm = context.getPackageManager();
		LaunchCache cache = LaunchCache.getInstance(context);
		List<AutoStartApp> apps = new ArrayList<AutoStartApp>();
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			// Packages without application info are skipped, since the label, icon and system flag
			// come from it.
			if (info.packageName.equals(context.getPackageName()) || info.applicationInfo == null) {
				continue;
			}
			// The versionCode and the package together form the cache key, so an updated app is
			// scanned afresh.
			String version = String.valueOf(info.versionCode);
			AppLaunch launch = cache == null ? null : cache.queryLaunch(info.packageName, version);
			if (launch == null) {
				launch = scanPackage(pm, info.packageName);
				// Empty results are not saved, so packages without receivers are queried again on
				// each scan.
				if (cache != null && !launch.getActions().isEmpty()) {
					cache.saveLaunch(launch, version);
				}
			}
			if (launch.getActions().isEmpty()) {
				continue;
			}
			ApplicationInfo appInfo = info.applicationInfo;
			AutoStartApp app = new AutoStartApp(info.packageName,
					String.valueOf(appInfo.loadLabel(pm)), appInfo.loadIcon(pm),
					(appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
			// A receiver listening for two broadcasts yields two actions with the same component;
			// this list keeps one AppComponent per receiver.
			List<ComponentName> added = new ArrayList<ComponentName>();
			for (LaunchAction action : launch.getActions()) {
				ComponentName name = action.getComponent();
				if (!added.contains(name)) {
					added.add(name);
					app.addComponent(new AppComponent(name, isEnabled(pm, name)));
				}
			}
			apps.add(app);
		}
		return apps;
	}

	private static AppLaunch scanPackage(PackageManager pm, String packageName) {
		AppLaunch launch = new AppLaunch();
		launch.setPackageName(packageName);
		// type is the index into START_ACTIONS, the value each LaunchAction stores.
		for (int type = 0; type < START_ACTIONS.length; type++) {
			Intent intent = new Intent(START_ACTIONS[type]).setPackage(packageName);
			// GET_DISABLED_COMPONENTS includes receivers already turned off, so they still appear
			// and can be shown as disabled.
			for (ResolveInfo ri : pm.queryBroadcastReceivers(intent,
					PackageManager.GET_DISABLED_COMPONENTS)) {
				LaunchAction action = new LaunchAction();
				action.setType(type);
				action.setComponent(new ComponentName(ri.activityInfo.packageName,
						ri.activityInfo.name));
				action.setClassName(ri.activityInfo.name);
				launch.addAction(action);
			}
		}
		return launch;
	}

	private static boolean isEnabled(PackageManager pm, ComponentName name) {
		int setting = pm.getComponentEnabledSetting(name);
		// With no override, the manifest's enabled attribute decides; when that lookup throws, the
		// receiver counts as enabled.
		if (setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
			try {
				return pm.getReceiverInfo(name, PackageManager.GET_DISABLED_COMPONENTS).enabled;
			} catch (Exception e) {
				return true;
			}
		}
		// Any other explicit state, such as a disabled one, counts as off.
		return setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}
}
