/*
 * After onStop, uncounts the activity and sends the enterbackground broadcast when the count
 * reaches zero; currentActivity is cleared only if it is still the stopping activity, since the
 * next activity's onStart normally runs before this onStop and has already replaced it.
 */
package com.baidu.matt.APPMonitor;

import android.content.Intent;

import com.baidu.matt.dexposed.XC_MethodHook;

class StopHook extends XC_MethodHook {

    @Override
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {

        ForegroundState.startedCount--;

        if (ForegroundState.startedCount == 0) {
            // 后台
            APPMonitor.getLocalBroadcastManager().sendBroadcast(new Intent("com.baidu.matt.action.enterbackground"));
        }
        
        // 当 activity 变为后台状态时，需要将 currentActivity 清空
        if (ForegroundState.currentActivity == param.thisObject)
            ForegroundState.currentActivity = null;
    }

}
