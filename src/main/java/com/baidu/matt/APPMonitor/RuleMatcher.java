/*
 * Checks a request's decoded data against the case rules of a MonitorConfig and returns the
 * violations of the first applicable case that reports any. A case applies when its url fragment
 * and every parameter are found in the request and none of its condition rules fails; its rule
 * tree is then walked by collect, which reads values through RuleParser.getValue and fans out over
 * lists and arrays.
 */
package com.baidu.matt.APPMonitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RuleMatcher {
	
    /**
     * One violation: the failing rule's id, the keyPath of its node and the offending value as
     * text from Reporter.stringify.
     */
    public static class MatchResult {
        public String key;
        public String value;
        public String ruleId;
    }

    private final MonitorConfig ruleSet;
    public RuleMatcher(MonitorConfig ruleSet) {
        this.ruleSet = ruleSet;
    }

    public List<MatchResult> match(String url, Object data, String body) {
        List<MatchResult> results = new ArrayList<MatchResult>(5);
        if (ruleSet == null || ruleSet.dataCases == null) {
            return results;
        }

        for (RuleParser.CaseRule cond : ruleSet.dataCases) {
            // Cleared per case, so the returned list holds only the violations of the case that
            // ended the loop, or nothing.
            results.clear();
            if (isPathMatch(url, cond.url)) {
                if (cond.params != null) {
                    boolean paramsMatch = true;
                    for (String param : cond.params) {
                        // Each parameter must appear in the url or the body; one missing parameter
                        // skips the whole case.
                        if (isParamMatch(url, param) || isParamMatch(body, param)) {
                            continue;
                        } else {
                            paramsMatch = false;
                            break;
                        }
                    }
                    if (!paramsMatch)
                        continue;
                }

                if (cond.conditionRules != null) {
                    collect(cond.conditionRules, data, results);
                    // Condition rules act as a gate: any failing condition means the case does not
                    // apply, so its findings are discarded and the next case is tried.
                    if (results.size() > 0) {
                        results.clear();
                        continue;
                    }
                }

                if (cond.ruleList != null)
                    collect(cond.ruleList, data, results);
                if (results.size() > 0) {
                    break;
                }
            }
        }
        return results;
    }

    /**
     * A node keyed "." tests the data itself; others read their key from it. A failing rule
     * records a violation and skips the node's children; otherwise children are checked against a
     * non-null value.
     */
    public static void collect(RuleParser.RuleNode leaf, Object data, List<MatchResult> results) {
        Object leafData;
        if (leaf.key.equals(".")) {
            leafData = data;
        } else {
            leafData = RuleParser.getValue(data, leaf.key);
        }

        if (leaf.rule != null && !leaf.rule.matches(leafData)) {
            MatchResult result = new MatchResult();
            result.value = Reporter.stringify(leafData);
            result.ruleId = leaf.rule.ruleId;
            result.key = leaf.keyPath;
            results.add(result);
        } else if (leaf.children != null && leaf.children.size() > 0 && leafData != null) {
            collectList(leaf.children, leafData, results);
        }
    }

    private static void collectList(List<RuleParser.RuleNode> branchList, Object data, List<MatchResult> results) {
        // Lists, JSONArrays and Java arrays are unwrapped element by element, nested ones too, so
        // every child rule sees each innermost element.
        if (data instanceof List) {
            for (Object obj : (List) data)
                collectList(branchList, obj, results);
        } else if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            for (int i = 0; i < array.length(); i++) {
                collectList(branchList, array.opt(i), results);
            }
        } else if (data != null && data.getClass().isArray()) {
            int cnt = java.lang.reflect.Array.getLength(data);
            for (int i = 0; i < cnt; i++) {
                collectList(branchList, java.lang.reflect.Array.get(data, i), results);
            }
        } else {
            for (RuleParser.RuleNode leafNode : branchList)
                collect(leafNode, data, results);
        }
    }

    static boolean isPathMatch(String url, String series) {
        if (url != null && series != null) {
            int index = url.indexOf(series);
            if (index > 0) {
                index += series.length();
                if (index < url.length()) {
                    char ch = url.charAt(index);
                    if (ch == '?' || ch == '&' || ch == '/')
                        return true;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first occurrence is checked: it matches at the start of body or right after '&' or
     * '?'. Example: "a=1" matches in "x=2&a=1" but not in "ba=1".
     */
    static boolean isParamMatch(String body, String param) {
        if (body == null)
            return false;
        int index = body.indexOf(param);
        if (index < 0)
            return false;
        if (index > 0) {
            char ch = body.charAt(index - 1);
            return ch == '&' || ch == '?';
        }
        return true;
    }
}
