package com.baidu.matt.APPMonitor;

/**
 * When run, shuts down the worker it was built with, passing null.
 */
class WorkerStopTask implements Runnable {
    final ReportManager.ReportWorker worker;

    WorkerStopTask(ReportManager.ReportWorker w) {
        worker = w;
    }

    public void run() {
        worker.shutdown(null);
    }
}
