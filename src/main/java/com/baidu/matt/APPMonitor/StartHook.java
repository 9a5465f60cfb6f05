/*
 * After onStart, makes the started activity current and counts it, sending the enterforeground
 * broadcast when the count moves from zero to one.
 */
package com.baidu.matt.APPMonitor;

import android.app.Activity;
import android.content.Intent;

import com.baidu.matt.dexposed.XC_MethodHook;

class StartHook extends XC_MethodHook {
	@Override
	protected void afterHookedMethod(MethodHookParam param) throws Throwable {
		// 记录当前 Activity
		ForegroundState.currentActivity = (Activity) param.thisObject;

		// APP 进入前台
		if (ForegroundState.startedCount == 0) {
			// 发送广播
			APPMonitor.getLocalBroadcastManager().sendBroadcast(new Intent("com.baidu.matt.action.enterforeground"));
		}
		// Incremented only after the zero check, so only the first started activity triggers the
		// broadcast.
		ForegroundState.startedCount++;
	}

}
