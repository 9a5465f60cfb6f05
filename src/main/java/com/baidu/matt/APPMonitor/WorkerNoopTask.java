package com.baidu.matt.APPMonitor;

/**
 * Does nothing when run; it only holds the exception handler that posted it.
 */
class WorkerNoopTask implements Runnable {
    final WorkerExceptionHandler exceptionHandler;

    WorkerNoopTask(WorkerExceptionHandler ehandler) {
        exceptionHandler = ehandler;
    }

    public void run() {
    }
}
