/*
 * Builds a type 4 record of a toast with the current activity, the network type and the behavior,
 * and enqueues it.
 */
package com.baidu.matt.APPMonitor;

import org.json.JSONObject;

class ToastReportTask implements Runnable {

    final private long time;
    final private String toast;
    final private String curActivity;
    final private String behavior;

    ToastReportTask(long time, String toast, String curActivity, String behavior) {
        this.time = time;
        this.toast = toast;
        this.curActivity = curActivity;
        this.behavior = behavior;
    }

    @Override
    public void run() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("time", time);
            obj.put("type", 4);
            obj.put("toast", toast);
            // A missing activity is written as "N/A", so the key is present even without one.
            if (null != curActivity) {
                obj.put("curActivity", curActivity);
            } else {
                obj.put("curActivity", "N/A");
            }
            // The network type is taken when the task runs.
            obj.put("net", ReportManager.getNetworkType());
            obj.put("behavior", behavior);
        } catch (Throwable e) {
        }

        ReportManager.enqueue(obj.toString());
    }
}
