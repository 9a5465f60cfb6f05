package com.baidu.matt.APPMonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the report tasks on one worker thread and keeps the config that decides which errors are
 * reported. Records go to Reporter.store; UploadTask sends them.
 */
class ReportManager {

    /**
     * The worker's looper thread. WorkerExceptionHandler starts a new one when it dies.
     */
    static class ReportWorker extends HandlerThread {
        ReportWorker() {
            super("APPM-worker");
            setUncaughtExceptionHandler(new WorkerExceptionHandler(this));
        }

        /**
         * Ends the worker's loop; afterQuit, when given, runs once it is told to.
         */
        void shutdown(Runnable afterQuit) {
            quit();
            if (afterQuit != null) {
                afterQuit.run();
            }
        }
    }

    static volatile ReportWorker reportWorker;
    static volatile Handler reportHandler;
    static volatile MonitorConfig config;

    /**
     * Requests per url (without its query) since the last upload.
     */
    static final Map<String, Integer> requestCounts = new HashMap<String, Integer>();

    static synchronized void init(Context context) {
        Reporter.store = new Reporter.Store(new File(context.getFilesDir(), "appmonitor.log"));
        if (reportWorker == null || !reportWorker.isAlive()) {
            reportWorker = new ReportWorker();
            reportWorker.start();
            reportHandler = new Handler(reportWorker.getLooper());
        }
    }

    static void configure(MonitorConfig monitorConfig) {
        config = monitorConfig;
    }

    /**
     * Runs action on the worker; dropped before init.
     */
    static void asyncExec(Runnable action) {
        Handler handler = reportHandler;
        if (handler != null) {
            handler.post(action);
        }
    }

    static void enqueue(String record) {
        Reporter.saveRecord(record);
    }

    static void upload() {
        asyncExec(new UploadTask());
    }

    /**
     * "none" without a connected network, else "wifi", "mobile" or "other".
     */
    static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) APPMonitor.context()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
    }

    /**
     * Reported when the config asks for network errors (type 1); the behavior goes with it when
     * HttpMonitorBase.uploadBehavior is set.
     */
    static void reportHttpError(String url, int errorNo, String errorMsg, String postBody) {
        MonitorConfig monitorConfig = config;
        if (monitorConfig == null || !monitorConfig.isMonitorNet) {
            return;
        }
        String behavior = HttpMonitorBase.uploadBehavior ? Reporter.behavior() : null;
        asyncExec(new HttpErrorReportTask(System.currentTimeMillis(), errorNo, errorMsg, postBody, url, behavior));
    }

    /**
     * Reported when the config asks for business errors (type 9), with ret 0: the call failed
     * (the monitor's server answers ret 1 for success).
     */
    static void reportBusinessError(String url, int errorNo, String errorMsg, String postBody) {
        MonitorConfig monitorConfig = config;
        if (monitorConfig == null || !monitorConfig.isMonitorBusinessError) {
            return;
        }
        asyncExec(new BusinessErrorReportTask(System.currentTimeMillis(), 0, errorNo, errorMsg));
    }

    /**
     * Checks the response against the config's data cases (type 2) and reports each failed rule.
     */
    static void checkAndReportHttpDataError(String url, String postBody, Object responseData) {
        MonitorConfig monitorConfig = config;
        if (monitorConfig == null || monitorConfig.dataCases == null) {
            return;
        }
        List<RuleMatcher.MatchResult> results = new RuleMatcher(monitorConfig).match(url, responseData, postBody);
        for (RuleMatcher.MatchResult result : results) {
            asyncExec(new RuleHitReportTask(System.currentTimeMillis(), result.key, result.value, result.ruleId,
                    postBody, url));
        }
    }

    static void parseCheckAndReportHttpData(String url, String postBody, String json, boolean reportOnFailure) {
        asyncExec(new ResponseParseTask(json, reportOnFailure, url, postBody));
    }

    static void updateRequestStatistics(String url) {
        if (url == null) {
            return;
        }
        int query = url.indexOf('?');
        String key = query < 0 ? url : url.substring(0, query);
        synchronized (requestCounts) {
            Integer count = requestCounts.get(key);
            requestCounts.put(key, count == null ? 1 : count + 1);
        }
    }
}
