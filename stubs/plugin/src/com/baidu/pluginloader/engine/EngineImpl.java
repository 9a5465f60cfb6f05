package com.baidu.pluginloader.engine;

import android.content.Context;

/**
 * Stand-in for the engine of a plugin APK, as PluginManager calls it by reflection. It is not
 * built into the stand-in APK: no dex tool is at hand, and under Robolectric a DexClassLoader
 * finds no classes anyway.
 */
public class EngineImpl {
	private static EngineImpl instance;
	private String appKey;
	private boolean started;

	public static synchronized EngineImpl getInstance(Context context) {
		if (instance == null) {
			instance = new EngineImpl();
		}
		return instance;
	}

	public void setSecurityVerifyInfo(String ak, String sk) {
		appKey = ak;
	}

	public boolean init() {
		return appKey != null;
	}

	public boolean start() {
		started = true;
		return started;
	}

	public boolean unload() {
		started = false;
		return true;
	}
}
