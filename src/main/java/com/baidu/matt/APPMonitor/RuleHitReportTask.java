/*
 * Builds a type 2 record carrying a rule id with its key and value, the request URL and the post
 * body, and enqueues it through ReportManager.
 */
package com.baidu.matt.APPMonitor;

import org.json.JSONObject;

class RuleHitReportTask implements Runnable {
    private final long time;
    private final String key;
    private final String value;
    private final String ruleId;
    private final String postBody;
    private final String url;

    RuleHitReportTask(long time, String key, String value, String ruleId,
                      String postBody, String url) {
        this.time = time;
        this.key = key;
        this.value = value;
        this.ruleId = ruleId;
        this.postBody = postBody;
        this.url = url;
    }

    @Override
    public void run() {
        JSONObject obj = new JSONObject();

        try {
            // Null values drop their keys and a failing put is swallowed; the record is enqueued
            // either way.
            obj.put("time", time);
            obj.put("type", 2);
            obj.put("key", key);
            obj.put("value", value);
            obj.put("ruleId", ruleId);
            obj.put("postBody", postBody);
            obj.put("url", url);
        } catch (Throwable e) {
        }

        ReportManager.enqueue(obj.toString());
    }
}
