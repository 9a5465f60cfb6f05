/*
 * While the launch phase is open, stamps lastEventNanos before each
 * ActivityThread.performLaunchActivity call, so FocusChangedHook measures launch time from the
 * latest launch.
 */
package com.baidu.matt.APPMonitor;

import com.baidu.matt.dexposed.XC_MethodHook;

class LaunchHook extends XC_MethodHook {
    final ActivityTracker tracker;

    LaunchHook(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
        if (tracker.launchPending) {
            tracker.lastEventNanos = System.nanoTime();
        }
    }
}
