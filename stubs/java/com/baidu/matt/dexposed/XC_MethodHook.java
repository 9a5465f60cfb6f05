package com.baidu.matt.dexposed;

/**
 * Stand-in for the method hooking runtime's hook (the runtime can't be had here): code run
 * before and after a hooked method, with the hooked call's object and arguments.
 */
public abstract class XC_MethodHook {

	protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	}

	protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	}

	/** One hooked call. */
	public static class MethodHookParam {
		public Object thisObject;
		public Object[] args;
		public String methodName;
		Object result;

		/** What the hooked method returned; null before it has run. */
		public Object getResult() {
			return result;
		}

		@Override
		public String toString() {
			return methodName + " on " + thisObject;
		}
	}

	/** Takes a hook off again. */
	public class Unhook {
		final String key;

		Unhook(String key) {
			this.key = key;
		}

		public XC_MethodHook getCallback() {
			return XC_MethodHook.this;
		}

		public void unhook() {
			DexposedBridge.remove(key, XC_MethodHook.this);
		}
	}
}
