/*
 * Builds a type 8 record with place "1" for a hooked method call and enqueues it through
 * ReportManager. The record carries the thread, the memory, the arguments, the captured fields and
 * method results under "context", and the ids of the matching rules.
 */
package com.baidu.matt.APPMonitor;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class MethodHookReportTask implements Runnable {
    private final long time;
    private final String caseId;
    private final String thread;
    private final String memory;
    /**
     * The args list becomes a JSONArray; fields and methods are wrapped as JSON objects keyed by
     * their map keys.
     */
    private final List args;
    private final Map fields;
    private final Map methods;
    private final List ruleHits;

    MethodHookReportTask(long time, String caseId, String thread,
                         String memory, List args, Map fields, Map methods,
                         List ruleHits) {
        this.time = time;
        this.caseId = caseId;
        this.thread = thread;
        this.memory = memory;
        this.args = args;
        this.fields = fields;
        this.methods = methods;
        this.ruleHits = ruleHits;
    }

    @Override
    public void run() {
        JSONObject obj = new JSONObject();

        // A failing put or cast stops the rest of the record, but whatever was built so far is
        // still enqueued.
        try {
            obj.put("time", time);
            obj.put("type", 8);
            obj.put("place", "1");
            obj.put("caseId", caseId);
            obj.put("thread", thread);
            obj.put("memory", memory);

            if (args != null)
                obj.put("args", new JSONArray(args));
            // A null collection leaves its key out, and context is added only when fields or
            // methods is present.
            if ((fields != null) || (methods != null)) {
                JSONObject reason = new JSONObject();
                if (fields != null)
                    reason.put("fields", new JSONObject(fields));
                if (methods != null)
                    reason.put("methods", new JSONObject(methods));

                obj.put("context", reason);
            }
            if (ruleHits != null) {
                // A single hit gives its bare ruleId; any other count, including an empty list
                // that gives "[]", gives a bracketed string of the ids.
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
