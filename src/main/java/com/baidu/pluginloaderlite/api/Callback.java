package com.baidu.pluginloaderlite.api;

/**
 * What the host hears of a plugin loader call; override what is needed.
 */
public abstract class Callback {

	public void onBegin() {
	}

	/** Loading ended. */
	public void onEnd() {
	}

	/** An engine method returned. */
	public void onEnd(Object result) {
	}

	/**
	 * 1 no method name, 2 the method failed, 3 the call failed or the plugin is updating, 4 the
	 * plugin is not loaded.
	 */
	public void onError(int code) {
	}
}
