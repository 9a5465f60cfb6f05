package com.baidu.matt.APPMonitor;

/**
 * Base for the class passed to registerHttpMonitor. Subclasses override start and stop, and the
 * final helpers forward HTTP, data and business errors to ReportManager. applyConfig adds the
 * report monitor for it only when uploadBehavior is set.
 */
public class HttpMonitorBase implements Monitor {

    /**
     * Static, and read by applyConfig only when the HTTP monitor is built, so it must be set
     * before the config is applied.
     */
    public static boolean uploadBehavior = false;

    @Override
    public void start() {

    }

    public void stop() {
    }

    @Override
    public final void pause() {
    }

    /**
     * Resuming calls start again while pausing does nothing, so a subclass's start must cope with
     * being called more than once.
     */
    @Override
    public final void resume() {
        start();
    }

    public final void checkAndReportHttpDataError(String url, String postBody,
                         Object responseData) {
        ReportManager.checkAndReportHttpDataError(url, postBody, responseData);
    }

    public final void reportHttpError(String url, int errorNo,
                   String errorMsg,
                   String postBody) {
        ReportManager.reportHttpError(url, errorNo, errorMsg, postBody);
    }

    public final void reportBusinessRrror(String url, int errorNo,
                       String errorMsg,
                       String postBody) {
        ReportManager.reportBusinessError(url, errorNo, errorMsg, postBody);
    }

    // do not checkAndReportHttpDataError if parse failed
    public static final void parseCheckAndReportHttpData(String url, String postBody,
                            String json,
                            boolean reportOnFailure) {
        ReportManager.parseCheckAndReportHttpData(url, postBody, json, reportOnFailure);
    }

    public static final void asyncExec(Runnable action) {
        ReportManager.asyncExec(action);
    }

    public static final void updateRequestStatistics(String url) {
        ReportManager.updateRequestStatistics(url);
    }
}
