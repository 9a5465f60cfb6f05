/*
 * Measures how long activity switches and the app launch take by hooking Activity and
 * ActivityThread methods and sharing this object's fields with the hook classes. StartActivityHook
 * stores each target class with its source and start time, PauseHook and BackgroundReceiver drop
 * stored entries, LaunchHook stamps lastEventNanos while launchPending holds, and FocusChangedHook
 * turns an entry or that stamp into a report when a window gains focus. start must run before
 * anything is measured; stop removes all four hooks and the receiver.
 */
package com.baidu.matt.APPMonitor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.baidu.matt.dexposed.DexposedBridge;
import com.baidu.matt.dexposed.XC_MethodHook;
import com.baidu.matt.util.LogUtils;
import com.baidu.matt.util.ReflectUtils;

import java.util.HashMap;
import java.util.Map;

public class ActivityTracker implements Monitor {
	static class ActivityRecord {
		public final String activityName;

		/**
		 * A System.nanoTime value taken when the switch began; only differences against it are
		 * meaningful.
		 */
		public final long startTime;

		public ActivityRecord(String activityName, long startTime) {
			this.activityName = activityName;
			this.startTime = startTime;
		}

	}
	
	/**
	 * 目标 Activity 类名 -> 来源 Activity 及跳转开始时间
	 */
	final Map<String, ActivityRecord> recordsByActivity = new HashMap<String, ActivityRecord>(10);
	
	/**
	 * 最近事件时间
	 */
    long lastEventNanos = System.nanoTime();
    
    /**
     * 是否仍处于 APP 启动阶段
     */
    boolean launchPending = true;

    /**
     * A non-null handle marks an installed hook; stop nulls each handle after unhooking so start
     * can install again.
     */
    private XC_MethodHook.Unhook startActivityUnhook = null;
    private XC_MethodHook.Unhook focusChangedUnhook = null;
    /**
     * Package-visible so FocusChangedHook can remove the launch hook once the launch time has been
     * reported.
     */
    XC_MethodHook.Unhook launchUnhook = null;
    private XC_MethodHook.Unhook pauseUnhook = null;
    

    private XC_MethodHook launchHook = new LaunchHook(this);
    
    private XC_MethodHook startActivityHook = new StartActivityHook(this);
   
    private XC_MethodHook pauseHook = new PauseHook(this);
   
    private XC_MethodHook focusChangedHook = new FocusChangedHook(this);
    
    private BroadcastReceiver backgroundReceiver = new BackgroundReceiver(this);

	@Override
	public void start() {
		// Returns early while hooks are installed, so resume calling start again does not hook the
		// same methods twice.
		if ((this.startActivityUnhook != null) || (this.focusChangedUnhook != null)) {
			return;
		}
		this.startActivityUnhook = DexposedBridge.findAndHookMethod(Activity.class, "startActivityForResult",
				Intent.class, "int", this.startActivityHook);

		this.focusChangedUnhook = DexposedBridge.findAndHookMethod(Activity.class, "onWindowFocusChanged", "boolean", this.focusChangedHook);
		
		this.pauseUnhook = DexposedBridge.findAndHookMethod(Activity.class, "onPause", this.pauseHook);
		// performLaunchActivity is a hidden framework method; if hooking it fails, only the error
		// is logged and the launch time is measured from when this tracker was created.
		try {
			this.launchUnhook = DexposedBridge.findAndHookMethod(ReflectUtils.findClass("android.app.ActivityThread"),
					"performLaunchActivity", "android.app.ActivityThread$ActivityClientRecord",
					Intent.class, this.launchHook);
		} catch (Throwable excep) {
			LogUtils.error("Hook ActivityThread", excep);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.baidu.matt.action.enterbackground");
		filter.addAction("com.baidu.matt.action.enterforeground");
		APPMonitor.getLocalBroadcastManager().registerReceiver(this.backgroundReceiver, filter);
	}
	
	public void stop() {
		APPMonitor.getLocalBroadcastManager().unregisterReceiver(backgroundReceiver);
		if (startActivityUnhook != null) {
			startActivityUnhook.unhook();
			startActivityUnhook = null;
		}
		if (focusChangedUnhook != null) {
			focusChangedUnhook.unhook();
			focusChangedUnhook = null;
		}
		if (launchUnhook != null) {
			launchUnhook.unhook();
			launchUnhook = null;
		}
		if (pauseUnhook != null) {
			pauseUnhook.unhook();
			pauseUnhook = null;
		}
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
		start();
	}
}
