package com.baidu.matt.APPMonitor;

import com.baidu.matt.dexposed.DexposedBridge;
import com.baidu.matt.util.LogUtils;
import com.baidu.matt.util.ReflectUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hooks the methods that the config's type 8 cases name:
 * {"type": 8, "caseId": ..., "className": ..., "methodName": ..., "paramTypes": ["int", ...],
 * "ruleList": [conditions on the object called], "returnRuleList": [conditions on the result],
 * "fields": [field names], "methods": [names of methods without parameters]}.
 * The conditions are those of type 2 cases. A case that fails to load is skipped.
 */
class RuleLoader {

    static void load(JSONArray cases, IParameterSerializer serializer) {
        for (int i = 0; i < cases.length(); i++) {
            try {
                JSONObject item = cases.getJSONObject(i);
                JSONArray types = item.optJSONArray("paramTypes");
                int count = types == null ? 0 : types.length();
                Object[] typesAndHook = new Object[count + 1];
                for (int j = 0; j < count; j++) {
                    typesAndHook[j] = types.getString(j);
                }
                typesAndHook[count] = new MethodRuleHook(item, serializer);
                DexposedBridge.findAndHookMethod(ReflectUtils.findClass(item.getString("className")),
                        item.getString("methodName"), typesAndHook);
            } catch (Throwable e) {
                LogUtils.error("RuleLoader case " + i, e);
            }
        }
    }
}
