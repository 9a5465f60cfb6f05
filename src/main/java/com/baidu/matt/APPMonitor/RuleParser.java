/*
 * Turns the JSON rule configuration into objects that RuleMatcher evaluates. CaseRule.parse reads
 * one case; parseRules makes a PathNode with a RuleBase for each condition through parseCondition,
 * and buildTree groups them by the '/'-separated segments of their keyPath into a RuleNode tree
 * rooted at ".". Each rule class answers matches, where false means the value violates the rule,
 * and getValue is how values are read, from JSONObject keys or object fields.
 */
package com.baidu.matt.APPMonitor;

import com.baidu.matt.util.ReflectUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleParser {
    /**
     * Working form of one condition during tree building; depth is the index of the next path
     * segment and buildTree advances it, so a PathNode can be placed in only one tree.
     */
    public static class PathNode {
        public RuleBase rule;
        public String keyPath;
        public String[] path;
        public int depth = 0;

        public String currentKey() {
            return path[depth];
        }
    }

    /**
     * One tree level: key is a single path segment ("." at the root), while rule and keyPath are
     * set only on nodes where some condition's path ends.
     */
    public static class RuleNode {
        public String key;
        public RuleBase rule;
        public List<RuleNode> children;
        public String keyPath;

        public void addChild(RuleNode item) {
            if (children == null)
                children = new ArrayList<RuleNode>(5);
            children.add(item);
        }
    }

    /**
     * Fails only for Java null; an explicit JSON null read through JSONObject.opt is the
     * JSONObject.NULL object and passes.
     */
    public static class NotNullRule extends RuleBase {
        public NotNullRule(int ruleType, String ruleId) {
            super(ruleType, ruleId);
        }

        @Override
        public boolean matches(Object data) {
            return data != null;
        }
    }

    public static class EqualsRule extends RuleBase {
        public final String expectedValue;

        public EqualsRule(int ruleType, String ruleId, Object expectedValue) {
            super(ruleType, ruleId);
            // String.valueOf turns a missing value into the text "null", so the comparison is
            // always done on text: 5 and "5" are equal.
            this.expectedValue = String.valueOf(expectedValue);
        }

        @Override
        public boolean matches(Object data) {
            if (data == null && expectedValue == null)
                return true;
            else if (data == null || expectedValue == null)
                return false;
            else
                return expectedValue.equals(String.valueOf(data));
        }
    }

    public static class NotEqualsRule extends RuleBase {
        public final String expectedValue;

        public NotEqualsRule(int ruleType, String ruleId, Object expectedValue) {
            super(ruleType, ruleId);
            // Same text comparison as EqualsRule with the result inverted, so null data passes.
            this.expectedValue = String.valueOf(expectedValue);
        }

        @Override
        public boolean matches(Object data) {
            if (data == null && expectedValue == null)
                return false;
            else if (data == null || expectedValue == null)
                return true;
            else
                return !expectedValue.equals(String.valueOf(data));
        }
    }

    public static class RangeRule extends RuleBase {
        public RangeRule(int ruleType, String ruleId, String range) {
            super(ruleType, ruleId);
            // The limit -1 keeps empty trailing parts, so "5," has an open upper bound; an empty
            // part leaves that side open, and anything but two parts, such as "5", leaves both
            // open.
            String[] list = range.split(",", -1);
            if (list.length == 2) {
                if (list[0].trim().length() == 0) {
                    min = -Double.MAX_VALUE;
                } else {
                    // A part that is not a number throws, and CaseRule.parse then drops the whole
                    // case.
                    min = Double.valueOf(list[0]);
                }
                if (list[1].trim().length() == 0) {
                    max = Double.MAX_VALUE;
                } else {
                    max = Double.valueOf(list[1]);
                }

            } else {
                min = -Double.MAX_VALUE;
                max = Double.MAX_VALUE;
            }
        }

        public double min;
        public double max;

        @Override
        public boolean matches(Object data) {
            if (data == null) {
                // Null passes only when min truncates to 0, e.g. "0,5" or "0.9,5", or when there
                // is no lower bound, e.g. ",5".
                return (int) min == 0 || min == -Double.MAX_VALUE;
            } else if (data instanceof Number) {
                double value = ((Number) data).doubleValue();
                return value >= min && value <= max;
            } else if (data instanceof String) {
                // Strings, JSONArrays, collections and arrays are measured by length or count
                // against the bounds cast to int: "1.5,3.9" accepts 1 to 3, and an open bound
                // becomes Integer.MIN_VALUE or Integer.MAX_VALUE.
                int length = ((String) data).length();
                return length >= (int) min && length <= (int) max;
            } else if (data instanceof JSONArray) {
                int itemCount = ((JSONArray) data).length();
                return itemCount >= (int) min && itemCount <= (int) max;
            } else if (data instanceof Collection) {
                int itemCount = ((Collection) data).size();
                return itemCount >= (int) min && itemCount <= (int) max;
            } else if (data.getClass().isArray()) {
                int itemCount = java.lang.reflect.Array.getLength(data);
                return itemCount >= (int) min && itemCount <= (int) max;
            } else {
                // Values of any other type, such as a Boolean or a JSONObject, pass.
                return true;
            }
        }
    }

    public static class UniqueRule extends RuleBase {
        public final String[] path;

        public UniqueRule(int ruleType, String ruleId, String path) {
            super(ruleType, ruleId);
            // A '/'-separated route from each element to the value that must be distinct; a "."
            // segment stops the walk at the current object.
            this.path = path.split("/");
        }

        @Override
        public boolean matches(Object data) {
            // Items are compared by the text of their extracted value, so 1 and "1" count as
            // duplicates, as do two items whose walk ends in null; data that is not a list or
            // array passes.
            Set<String> memo = new HashSet<String>();
            if (data instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) data).length(); i++) {
                    String key = extractPath(((JSONArray) data).opt(i));
                    if (!memo.add(key))
                        return false;
                }
                return true;
            } else if (data instanceof Collection) {
                for (Object item : (Collection<?>) data) {
                    String key = extractPath(item);
                    if (!memo.add(key))
                        return false;
                }
                return true;
            } else if (data != null && data.getClass().isArray()) {
                int itemCount = java.lang.reflect.Array.getLength(data);
                for (int idx = 0; idx < itemCount; idx++) {
                    String key = extractPath(java.lang.reflect.Array.get(data, idx));
                    if (!memo.add(key))
                        return false;
                }
                return true;
            } else
                return true; // do nothing
        }

        private String extractPath(Object item) {
            Object cur = item;
            // Example: with path "user/id", an item {"user":{"id":7}} yields "7", and an item
            // without "user" yields "null".
            for (int idx = 0; idx < path.length; idx++) {
                if (cur == null)
                    return "null";
                if (".".equals(path[idx]))
                    break;
                cur = RuleParser.getValue(cur, path[idx]);
            }
            return String.valueOf(cur);
        }
    }

    /**
     * ruleType is the numeric kind from the configuration and ruleId is reported back in
     * MatchResult when matches returns false.
     */
    public abstract static class RuleBase {
        public final int ruleType;
        public final String ruleId;

        public RuleBase(int ruleType, String ruleId) {
            this.ruleType = ruleType;
            this.ruleId = ruleId;
        }

        public abstract boolean matches(Object data);
    }

    /**
     * getString and getInt throw when keyPath, ruleDefine or id is missing, while value is
     * optional; an unknown ruleDefine returns null instead of a node.
     */
    public static PathNode parseCondition(JSONObject condition) throws JSONException {
        PathNode node = new PathNode();
        node.keyPath = condition.getString("keyPath");
        node.path = node.keyPath.split("/");
        Object value = null;
        if (condition.has("value"))
            value = condition.get("value");
        int ruleType = condition.getInt("ruleDefine");
        String ruleId = condition.getString("id");
        switch (ruleType) {
        case 1:
            node.rule = new EqualsRule(1, ruleId, value);
            break;
        case 2:
            node.rule = new NotEqualsRule(2, ruleId, value);
            break;
        // Kinds 3, 4 and 5 all build the same RangeRule stored as type 5; value must be present
        // and a JSON string, otherwise the cast or the split throws.
        case 3:
        case 4:
        case 5:
            node.rule = new RangeRule(5, ruleId, (String) value);
            break;
        case 6:
            node.rule = new NotNullRule(6, ruleId);
            break;
        case 7:
            // A non-string value leaves rule null, so the node checks nothing itself and only its
            // children are evaluated.
            if (value instanceof String)
                node.rule = new UniqueRule(7, ruleId, (String) value);
            break;
        default:
            return null;
        }
        return node;
    }

    /**
     * A condition with keyPath "." sets the root's own rule, a later one replacing an earlier; all
     * others go into the tree below the root. With no conditions the root has neither rule nor
     * children and reports nothing.
     */
    public static RuleNode parseRules(JSONArray conditions) throws JSONException {
        RuleNode root = new RuleNode();
        root.key = ".";
        List<PathNode> items = new ArrayList<PathNode>();

        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            PathNode item = parseCondition(condition);

            if (item.keyPath.equals(".")) {
                root.rule = item.rule;
                root.keyPath = item.keyPath;
            } else {
                items.add(item);
            }
        }
        if (items.size() > 0)
            buildTree(root, items);
        return root;
    }

    /**
     * Example: keyPaths "a", "a/b" and "a/c" all go under child "a", which takes the rule of "a"
     * and gets children "b" and "c" with theirs. Conditions sharing a keyPath end on one node and
     * the last rule wins; children follow HashMap order, not input order.
     */
    private static void buildTree(RuleNode parent, List<PathNode> items) {
        Map<String, List<PathNode>> nodeMap = new HashMap<String, List<PathNode>>();
        for (PathNode one : items) {
            if (one.depth == one.path.length) {
                parent.rule = one.rule;// set rule of the parent
                parent.keyPath = one.keyPath;
            } else {
                String key = one.currentKey();
                List<PathNode> subItems = nodeMap.get(key);
                if (subItems == null) {
                    subItems = new ArrayList<PathNode>(5);
                    nodeMap.put(key, subItems);
                }
                subItems.add(one);
                one.depth++;
            }
        }
        // Leaves also get an empty children list here, which collect treats the same as none.
        parent.children = new ArrayList<RuleNode>(nodeMap.size());
        for (Map.Entry<String, List<PathNode>> entry : nodeMap.entrySet()) {
            RuleNode child = new RuleNode();
            child.key = entry.getKey();
            buildTree(child, entry.getValue());
            parent.addChild(child);
        }

    }

    /**
     * One monitoring case: url is matched as a fragment of request urls, params hold "key=value"
     * strings that must appear in the query or body, conditionRules decide whether the case
     * applies and ruleList holds the rules whose failures are reported.
     */
    public static class CaseRule {
        public String caseId;

        public String url;
        public List<String> params;

        public RuleNode conditionRules;

        public RuleNode ruleList;

        public static CaseRule parse(JSONObject item) {
            CaseRule rule = new CaseRule();
            try {
                // Items of any type but 2 return null, as does any exception while reading, so a
                // malformed item drops the whole case rather than part of it.
                if (item.getInt("type") != 2)
                    return null;
                rule.caseId = item.getString("caseId");
                rule.url = item.getString("url");
                if (item.has("params")) {
                    JSONObject params = item.getJSONObject("params");
                    rule.params = new ArrayList<String>(params.length());
                    Iterator<String> iter = params.keys();
                    StringBuilder buf = new StringBuilder(128);
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = params.getString(key);
                        buf.setLength(0);
                        // Values are URL-encoded so they compare with encoded request text:
                        // {"q":"a b"} becomes "q=a+b".
                        buf.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
                        rule.params.add(buf.toString());
                    }
                }

                if (item.has("conditionRuleList"))
                    rule.conditionRules = parseRules(item.getJSONArray("conditionRuleList"));

                if (item.has("ruleList"))
                    rule.ruleList = parseRules(item.getJSONArray("ruleList"));

            } catch (Exception exp) {
                rule = null;
            }
            return rule;
        }
    }

    /**
     * JSONObjects are read by key with opt, so a missing key gives null; any other object goes to
     * ReflectUtils.getFieldValue with the key as a field name.
     */
    public static Object getValue(Object data, String key) {
        if (data instanceof JSONObject) {
            return ((JSONObject) data).opt(key);
        } else {
            return ReflectUtils.getFieldValue(data, key);
        }
    }
}
