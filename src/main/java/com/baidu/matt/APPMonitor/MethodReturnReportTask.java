/*
 * Counterpart of the hook record for a method's return: type 8 with place "2", carrying the return
 * value, the execution time and the rule ids, enqueued through ReportManager.
 */
package com.baidu.matt.APPMonitor;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class MethodReturnReportTask implements Runnable {
    private final long time;
    private final String caseId;
    private final String thread;
    private final String returnValue;
    /**
     * Boxed, so a null time leaves exectime out of the record.
     */
    private final Long execTime;
    private final List ruleHits;

    MethodReturnReportTask(long time, String caseId, String thread,
                           String retVal, Long execTime, List ruleHits) {
        this.time = time;
        this.caseId = caseId;
        this.thread = thread;
        this.returnValue = retVal;
        this.execTime = execTime;
        this.ruleHits = ruleHits;
    }

    @Override
    public void run() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("time", time);
            obj.put("type", 8);
            obj.put("place", "2");
            obj.put("caseId", caseId);
            obj.put("thread", thread);
            obj.put("return", returnValue);
            obj.put("exectime", execTime);

            // Uses the same ruleIds format as MethodHookReportTask: a single hit is bare,
            // otherwise the ids form a bracketed string.
            if (ruleHits != null) {
                if (ruleHits.size() == 1) {
                    obj.put("ruleIds", ((RuleMatcher.MatchResult) ruleHits.get(0)).ruleId);
                } else {
                    StringBuilder sb = new StringBuilder(128);

                    sb.append("[");
                    for (Iterator it = ruleHits.iterator(); it.hasNext();) {
                        RuleMatcher.MatchResult match = (RuleMatcher.MatchResult) it.next();
                        sb.append(match.ruleId).append(",");
                    }
                    sb.append("]");

                    obj.put("ruleIds", sb.toString());
                }
            }
        } catch (Throwable e) {
        }

        ReportManager.enqueue(obj.toString());
    }
}
