package com.daldato.superuser.appmanager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * An installed app: its package, uid, whether it is a system app, label and icon.
 */
public class AppInfo {
	public final String packageName;
	public final int uid;
	public final boolean system;
	private final ApplicationInfo info;
	private final PackageManager pm;

	AppInfo(PackageManager pm, ApplicationInfo info) {
		this.pm = pm;
		this.info = info;
		this.packageName = info.packageName;
		this.uid = info.uid;
		this.system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	public String getLabel() {
		return String.valueOf(info.loadLabel(pm));
	}

	public Drawable getIcon() {
		return info.loadIcon(pm);
	}
}
