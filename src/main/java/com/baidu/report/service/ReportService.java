/*
 * Unbound service whose only work is passing the alive action on to ReportServiceHelper, which
 * returns at once.
 */
package com.baidu.report.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the daily alive report when started with the action "com.baidu.report.alive".
 */
public class ReportService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.baidu.report.alive".equals(intent.getAction())) {
            ReportServiceHelper.getInstance(this).startAlive();
        }
        // Not sticky: after the process is killed, the system does not restart the service to run
        // it again.
        return START_NOT_STICKY;
    }
}
