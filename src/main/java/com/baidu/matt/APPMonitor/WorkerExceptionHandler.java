/*
 * Replaces the report worker after it dies from an uncaught exception. A new ReportWorker is
 * started, a Handler on its looper gets a no-op task, and only then is ReportManager.reportHandler
 * switched to it.
 */
package com.baidu.matt.APPMonitor;

import android.os.Handler;

import com.baidu.matt.util.LogUtils;

class WorkerExceptionHandler implements Thread.UncaughtExceptionHandler {
    final ReportManager.ReportWorker worker;

    WorkerExceptionHandler(ReportManager.ReportWorker w) {
        worker = w;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtils.debug("appm worker handle uncaughtException:" + ex.toString());
        ReportManager.reportWorker = new ReportManager.ReportWorker();
        // The worker is started before its looper is asked for.
        ReportManager.reportWorker.start();

        Handler handler = new Handler(ReportManager.reportWorker.getLooper());
        handler.post(new WorkerNoopTask(this));

        ReportManager.reportHandler = handler;
    }
}
