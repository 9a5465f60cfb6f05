package dxsu.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The switches of the auto-start and wake-up screens, in the preferences "settings".
 */
public class SettingsStore {
	private final SharedPreferences prefs;

	public SettingsStore(Context context) {
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** Apply the suggestions to every optimizable app on each load ("auto_optimize", off). */
	public boolean isAutoOptimizeEnabled() {
		return prefs.getBoolean("auto_optimize", false);
	}

	/** Push the user's apps to one direction on each load ("auto_manage", off). */
	public boolean isAutoManageEnabled() {
		return prefs.getBoolean("auto_manage", false);
	}

	/** With auto-manage: block (true) or allow (false) them ("deny_managed", off). */
	public boolean shouldDenyManagedApps() {
		return prefs.getBoolean("deny_managed", false);
	}

	/** Wake-up records are kept and listed ("awakeup_enabled", on). */
	public boolean isAwakeupEnabled() {
		return prefs.getBoolean("awakeup_enabled", true);
	}
}
