/*
 * Serves as the ANR watchdog's callback: on a timeout it captures the main thread's current stack,
 * one frame a line, and queues a report with memory and recent activities.
 */
package com.baidu.matt.APPMonitor;

import android.os.Looper;

/**
 * The watchdog's listener: when the main thread is stuck, records its stack trace (type 6).
 */
class ApkUtils implements AnrWatchDog.TimeoutListener {
    final AnrWatchDog watchDog;

    ApkUtils(AnrWatchDog watchDog) {
        this.watchDog = watchDog;
    }

    @Override
    public void onTimeout() {
        StringBuilder trace = new StringBuilder(1024);
        for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
            trace.append(element).append('\n');
        }
        // The report is written by the report worker thread.
        ReportManager.asyncExec(new ActivityTraceReportTask(System.currentTimeMillis(),
                ForegroundState.currentActivityName(), trace.toString(), Reporter.pss(), Reporter.availMem(),
                Reporter.behavior()));
    }
}
