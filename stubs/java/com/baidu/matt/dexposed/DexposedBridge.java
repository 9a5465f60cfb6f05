package com.baidu.matt.dexposed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Stand-in for the method hooking runtime, which can't be had here: it keeps the hooks it is
 * given, by class and method name, and callHooks runs them around a call as the runtime would.
 */
public class DexposedBridge {
	private static final Map<String, List<XC_MethodHook>> hooks = new HashMap<String, List<XC_MethodHook>>();

	public static boolean canDexposed() {
		return true;
	}

	/** The last of paramTypesAndCallback is the hook; the parameter types before it are not checked. */
	public static synchronized XC_MethodHook.Unhook findAndHookMethod(Class<?> cls, String methodName,
			Object... paramTypesAndCallback) {
		XC_MethodHook hook = (XC_MethodHook) paramTypesAndCallback[paramTypesAndCallback.length - 1];
		String key = cls.getName() + "#" + methodName;
		List<XC_MethodHook> list = hooks.get(key);
		if (list == null) {
			list = new ArrayList<XC_MethodHook>();
			hooks.put(key, list);
		}
		list.add(hook);
		return hook.new Unhook(key);
	}

	static synchronized void remove(String key, XC_MethodHook hook) {
		List<XC_MethodHook> list = hooks.get(key);
		if (list != null) {
			list.remove(hook);
		}
	}

	/**
	 * Runs the hooks of cls.methodName around original (which may be null; what it returns is the
	 * call's result), as the runtime does when the hooked method is called on thisObject.
	 */
	public static void callHooks(Class<?> cls, String methodName, Object thisObject, Object[] args,
			Callable<?> original) throws Throwable {
		List<XC_MethodHook> list;
		synchronized (DexposedBridge.class) {
			List<XC_MethodHook> kept = hooks.get(cls.getName() + "#" + methodName);
			list = kept == null ? new ArrayList<XC_MethodHook>() : new ArrayList<XC_MethodHook>(kept);
		}
		XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
		param.thisObject = thisObject;
		param.args = args;
		param.methodName = methodName;
		for (XC_MethodHook hook : list) {
			hook.beforeHookedMethod(param);
		}
		if (original != null) {
			param.result = original.call();
		}
		for (XC_MethodHook hook : list) {
			hook.afterHookedMethod(param);
		}
	}
}
