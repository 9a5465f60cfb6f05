/*
 * Builds one activity-switch record (type 3) from the source and target names, the response time
 * and the two memory strings fixed at construction, and passes its JSON text to
 * Reporter.saveRecord when run.
 */
package com.baidu.matt.APPMonitor;

import org.json.JSONObject;

/**
 * APP 页面切换，上报 Activity 的跳转信息
 *
 */
class ActivitySwitchReportTask implements Runnable {

    private final long time;
    private final String fromActivity;
    private final String toActivity;
    private final long respTime;
    private final String pss;
    private final String availMem;

    ActivitySwitchReportTask(long timestamp, String fromActivity, String toActivity, long respTime,
                             String pss, String availMem) {
        this.time = timestamp;
        this.fromActivity = fromActivity;
        this.toActivity = toActivity;
        this.respTime = respTime;
        this.pss = pss;
        this.availMem = availMem;
    }

    @Override
    public void run() {
        JSONObject data = new JSONObject();
        // A failing put is swallowed, so a partly filled record is still saved rather than lost.
        try {
            data.put("time", time);
            // Type 3 tags switch records; the trace and resource tasks in this package use 6 and
            // 5.
            data.put("type", 3);
            data.put("fromActivity", fromActivity);
            data.put("toActivity", toActivity);
            data.put("respTime", respTime);
            data.put("pss", pss);
            data.put("availMem", availMem);
        } catch (Throwable ignore) {
        }
        Reporter.saveRecord(data.toString());
    }
}
