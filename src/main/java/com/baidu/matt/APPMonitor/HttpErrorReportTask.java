/*
 * Builds a type 9 JSON record of an HTTP failure, including the current network type, and enqueues
 * it through ReportManager.
 */
package com.baidu.matt.APPMonitor;

import org.json.JSONObject;

class HttpErrorReportTask implements Runnable {
    private final long time;
    private final int errorNo;
    private final String errorMsg;
    private final String postBody;
    private final String url;
    private final String behavior;

    HttpErrorReportTask(long time, int errorNo, String errorMsg,
                        String postBody,
                        String url, String behavior) {
        this.time = time;
        this.errorNo = errorNo;
        this.errorMsg = errorMsg;
        this.postBody = postBody;
        this.url = url;
        this.behavior = behavior;
    }

    public void run() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("time", time);
            obj.put("type", 9);
            // The network type is read when the task runs, not when it was created, so it can
            // differ from the type at the moment of failure.
            obj.put("net", ReportManager.getNetworkType());
            obj.put("errorNo", errorNo);
            obj.put("errorMsg", errorMsg);
            obj.put("postBody", postBody);
            obj.put("url", url);
            // org.json drops keys whose value is null, so a missing postBody or behavior leaves no
            // field; a failing put is swallowed and the record is still enqueued.
            obj.put("behavior", behavior);
        } catch (Throwable e) {
        }

        ReportManager.enqueue(obj.toString());
    }
}
