/*
 * Dexposed calls the two hooks around each call of the hooked method on the caller's thread, and
 * the ThreadLocal hands the start time from the first to the second, so calls on different threads
 * are timed apart. Both hooks share check: null means no rules were given, an empty list means
 * every rule passed, and only that empty case skips the record. Records are built on the calling
 * thread but written by the report worker.
 */
package com.baidu.matt.APPMonitor;

import com.baidu.matt.dexposed.XC_MethodHook;
import com.baidu.matt.util.ReflectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One type 8 case. Before the call it checks ruleList against the object called and records the
 * arguments with the named fields and methods (place 1); after it checks returnRuleList against
 * the result and records it with the time the call took (place 2). A place is recorded when a
 * rule fails, or on each call when the case gives no rules for it.
 */
class MethodRuleHook extends XC_MethodHook {
    private final String caseId;
    private final RuleParser.RuleNode ruleList;
    private final RuleParser.RuleNode returnRuleList;
    private final JSONArray fieldNames;
    private final JSONArray methodNames;
    private final IParameterSerializer serializer;
    /**
     * A nested call on the same thread overwrites the stored start, so the outer call's time is
     * then measured from the inner call's start.
     */
    private final ThreadLocal<Long> startNanos = new ThreadLocal<Long>();

    MethodRuleHook(JSONObject item, IParameterSerializer serializer) throws JSONException {
        caseId = item.getString("caseId");
        // A missing key gives null, not an empty rule set; a present key with malformed JSON makes
        // the constructor throw.
        ruleList = item.has("ruleList") ? RuleParser.parseRules(item.getJSONArray("ruleList")) : null;
        returnRuleList = item.has("returnRuleList") ? RuleParser.parseRules(item.getJSONArray("returnRuleList")) : null;
        fieldNames = item.optJSONArray("fields");
        methodNames = item.optJSONArray("methods");
        this.serializer = serializer;
    }

    @Override
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
        // The time is taken before the rules are checked, so execTime also covers the checking and
        // serialising done here.
        startNanos.set(System.nanoTime());
        List<RuleMatcher.MatchResult> hits = check(ruleList, param.thisObject);
        if (hits != null && hits.isEmpty()) {
            return;
        }
        List<String> args = new ArrayList<String>();
        if (param.args != null) {
            for (Object arg : param.args) {
                args.add(serializer.serialize(arg));
            }
        }
        Map<String, String> fields = null;
        if (fieldNames != null) {
            fields = new HashMap<String, String>();
            for (int i = 0; i < fieldNames.length(); i++) {
                String name = fieldNames.getString(i);
                fields.put(name, serializer.serialize(ReflectUtils.getFieldValue(param.thisObject, name)));
            }
        }
        Map<String, String> methods = null;
        if (methodNames != null) {
            methods = new HashMap<String, String>();
            for (int i = 0; i < methodNames.length(); i++) {
                String name = methodNames.getString(i);
                try {
                    // getMethod finds only public methods without parameters; any failure,
                    // including a missing method or one that throws, is recorded as the exception
                    // text in place of a value.
                    methods.put(name, serializer.serialize(param.thisObject.getClass().getMethod(name).invoke(param.thisObject)));
                } catch (Exception e) {
                    methods.put(name, e.toString());
                }
            }
        }
        Runtime runtime = Runtime.getRuntime();
        // Used and maximum heap in KB, e.g. 8 MB used of 256 MB maximum gives "8192/262144".
        String memory = (runtime.totalMemory() - runtime.freeMemory()) / 1024 + "/" + runtime.maxMemory() / 1024;
        ReportManager.asyncExec(new MethodHookReportTask(System.currentTimeMillis(), caseId,
                Thread.currentThread().getName(), memory, args, fields, methods, hits));
    }

    @Override
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
        Long start = startNanos.get();
        // execTime is null when this thread has no start time stored.
        Long execTime = start == null ? null : TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        List<RuleMatcher.MatchResult> hits = check(returnRuleList, param.getResult());
        if (hits != null && hits.isEmpty()) {
            return;
        }
        ReportManager.asyncExec(new MethodReturnReportTask(System.currentTimeMillis(), caseId,
                Thread.currentThread().getName(), serializer.serialize(param.getResult()), execTime, hits));
    }

    /**
     * The failed rules, or null when there are no rules.
     */
    private static List<RuleMatcher.MatchResult> check(RuleParser.RuleNode rules, Object data) {
        if (rules == null) {
            return null;
        }
        List<RuleMatcher.MatchResult> hits = new ArrayList<RuleMatcher.MatchResult>();
        // collect appends each failing rule's result to hits.
        RuleMatcher.collect(rules, data, hits);
        return hits;
    }
}
