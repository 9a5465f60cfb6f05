/*
 * Before onPause, drops the pending switch record keyed by the pausing activity's class, so that
 * target's later focus gain is not timed as a switch.
 */
package com.baidu.matt.APPMonitor;

import com.baidu.matt.dexposed.XC_MethodHook;

class PauseHook extends XC_MethodHook {
    final ActivityTracker tracker;

    PauseHook(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
        String className = param.thisObject.getClass().getName();
        tracker.recordsByActivity.remove(className);
    }
}
