/*
 * Before startActivityForResult runs, stores the switch start under the target component's class
 * name, with the current activity's description, or "N/A", as source and the current nanoTime;
 * then closes the launch phase.
 */
package com.baidu.matt.APPMonitor;

import android.content.ComponentName;
import android.content.Intent;

import com.baidu.matt.dexposed.XC_MethodHook;

class StartActivityHook extends XC_MethodHook {

	final ActivityTracker tracker;

	StartActivityHook(ActivityTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
		String currentActivity = ForegroundState.currentActivityName();
		if (currentActivity == null)
			currentActivity = "N/A";
		Intent intent = (Intent) param.args[0];
		ComponentName component = intent.getComponent();
		// Intents without an explicit component are not recorded; a second start to the same class
		// replaces the earlier record.
		if (component != null) {
			this.tracker.recordsByActivity.put(component.getClassName(),
					new ActivityTracker.ActivityRecord(currentActivity, System.nanoTime()));
		}
		tracker.launchPending = false;
	}

}
