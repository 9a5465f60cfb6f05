/*
 * After onWindowFocusChanged, and only when the window gained focus, reports the switch time from
 * the pending record stored under this activity's class name or, when there is none and the launch
 * phase is still open, the launch time counted from lastEventNanos.
 */
package com.baidu.matt.APPMonitor;

import com.baidu.matt.dexposed.XC_MethodHook;

import java.util.concurrent.TimeUnit;

class FocusChangedHook extends XC_MethodHook {
    final ActivityTracker tracker;

    FocusChangedHook(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
        if ((Boolean) param.args[0]) {
            long currentTime = System.nanoTime();

            String className = param.thisObject.getClass().getName();
            ActivityTracker.ActivityRecord record = tracker.recordsByActivity.get(className);

            if (record != null) {
                // Example: a record started at 1,000,000,000 ns with focus at 1,250,000,000 ns
                // gives 250 ms.
                long activityDelay = TimeUnit.NANOSECONDS.toMillis(currentTime - record.startTime);
                Reporter.reportActivitySwitch(record.activityName, param.thisObject.getClass().getSimpleName(), activityDelay);
                // Every record is dropped, not only this one, so the next switch starts from an
                // empty map.
                tracker.recordsByActivity.clear();
            }
            // 没有跳转记录且仍处于启动阶段时，记录 APP 的启动耗时
            else if (tracker.launchPending) {
                if (tracker.launchUnhook != null) {
                    tracker.launchUnhook.unhook();
                    tracker.launchUnhook = null;
                }
                long launchDelay = TimeUnit.NANOSECONDS.toMillis(currentTime - tracker.lastEventNanos);
                // The empty source name marks this report as the app launch rather than a switch.
                Reporter.reportActivitySwitch("", param.thisObject.getClass().getSimpleName(), launchDelay);
            }
            // Any focus gain closes the launch phase, so later gains without a record report
            // nothing.
            tracker.launchPending = false;
        }
    }
}
