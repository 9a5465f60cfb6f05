/*
 * Builds one type-5 record with the current activity, a delay value, the memory strings and a
 * behavior path, and passes its JSON text to Reporter.saveRecord when run.
 */
package com.baidu.matt.APPMonitor;

import org.json.JSONObject;

class ResourceReportTask implements Runnable {
    private final long time;
    private final String curActivity;
    private final long delay;
    private final String pss;
    private final String availMem;
    private final String behavior;

    ResourceReportTask(long timestamp, String curActivity, long delay, String pss, String availMem, String behaviorPath) {
        this.time = timestamp;
        this.curActivity = curActivity;
        this.delay = delay;
        this.pss = pss;
        this.availMem = availMem;
        this.behavior = behaviorPath;
    }

    @Override
    public void run() {
        JSONObject data = new JSONObject();
        // Put failures are swallowed so whatever was already added is still saved.
        try {
            data.put("time", time);
            data.put("type", 5);
            // A null activity leaves this key out of the record instead of writing "N/A".
            if (curActivity != null) {
                data.put("curActivity", curActivity);
            }
            data.put("delay", delay);
            data.put("pss", pss);
            data.put("availMem", availMem);
            data.put("behavior", behavior);
        } catch (Throwable ignore) {
        }
        Reporter.saveRecord(data.toString());
    }
}
