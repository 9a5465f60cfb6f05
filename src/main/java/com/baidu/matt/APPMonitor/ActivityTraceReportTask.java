/*
 * Builds one type-6 record holding the current activity, a main-thread stack trace, the memory
 * strings and a behavior path, and passes its JSON text to Reporter.saveRecord when run; every
 * value is fixed at construction.
 */
package com.baidu.matt.APPMonitor;

import org.json.JSONObject;

class ActivityTraceReportTask implements Runnable {
    private final long time;
    private final String curActivity;
    private final String mainStackTrace;
    private final String pss;
    private final String availMem;
    private final String behavior;

    ActivityTraceReportTask(long timestamp, String curActivity, String mainStackTrace, String pss, String availMem, String behaviorPath) {
        this.time = timestamp;
        this.curActivity = curActivity;
        this.mainStackTrace = mainStackTrace;
        this.pss = pss;
        this.availMem = availMem;
        this.behavior = behaviorPath;
    }

    @Override
    public void run() {
        JSONObject data = new JSONObject();
        try {
            data.put("time", time);
            data.put("type", 6);
            // A null activity name is written as "N/A", so this key is present in every record of
            // this type, unlike the resource record, which leaves it out.
            if (curActivity != null) {
                data.put("curActivity", curActivity);
            } else {
                data.put("curActivity", "N/A");
            }
            data.put("mainStackTrace", mainStackTrace);
            data.put("pss", pss);
            data.put("availMem", availMem);
            data.put("behavior", behavior);
        } catch (Throwable ignore) {
        }
        Reporter.saveRecord(data.toString());
    }
}
