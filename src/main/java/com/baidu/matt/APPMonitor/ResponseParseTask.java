/*
 * Parses a response body as a JSON object and passes it to ReportManager's data check. A body that
 * is not a JSON object is reported as business error -10005, but only when reportOnFailure is set.
 */
package com.baidu.matt.APPMonitor;

import org.json.JSONObject;

class ResponseParseTask implements Runnable {
    private final String json;
    private final boolean reportOnFailure;
    private final String url;
    private final String postBody;

    ResponseParseTask(String json, boolean reportOnFailure, String url,
                      String postBody) {
        this.json = json;
        this.reportOnFailure = reportOnFailure;
        this.url = url;
        this.postBody = postBody;
    }

    @Override
    public void run() {
        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (Throwable e) {
            // Without reportOnFailure, a parse failure is dropped silently.
            if (!reportOnFailure) return;
            ReportManager.reportBusinessError(url, -10005, "APPM:res no json", postBody);
            return;
        }

        ReportManager.checkAndReportHttpDataError(url, postBody, object);
    }
}
