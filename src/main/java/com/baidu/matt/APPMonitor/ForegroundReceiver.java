package com.baidu.matt.APPMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pauses the monitors when the app enters the background, writes the records out and uploads
 * them; resumes the monitors when it comes back.
 */
class ForegroundReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.baidu.matt.action.enterbackground".equals(intent.getAction())) {
            APPMonitor.pauseMonitors();
            ReportManager.asyncExec(new FlushTask());
            ReportManager.upload();
        } else if ("com.baidu.matt.action.enterforeground".equals(intent.getAction())) {
            APPMonitor.resumeMonitors();
        }
    }
}
