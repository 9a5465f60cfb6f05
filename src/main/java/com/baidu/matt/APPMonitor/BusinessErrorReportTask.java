/*
 * Builds a type 7 JSON record of a business error and hands its string to ReportManager.enqueue.
 */
package com.baidu.matt.APPMonitor;

import org.json.JSONObject;

class BusinessErrorReportTask implements Runnable {
    private final long time;
    private final int ret;
    private final int errorNo;
    private final String errorMsg;

    BusinessErrorReportTask(long time, int ret, int errorNo, String errorMsg) {
        this.time = time;
        this.ret = ret;
        this.errorNo = errorNo;
        this.errorMsg = errorMsg;
    }

    @Override
    public void run() {
        JSONObject obj = new JSONObject();

        try {
            // A put that throws is swallowed, so the record is enqueued with whatever fields were
            // set; a null errorMsg leaves its key out.
            obj.put("time", time);
            obj.put("type", 7);
            obj.put("ret", ret);
            obj.put("errorNo", errorNo);
            obj.put("errorMsg", errorMsg);
        } catch (Throwable e) {
        }

        ReportManager.enqueue(obj.toString());
    }
}
