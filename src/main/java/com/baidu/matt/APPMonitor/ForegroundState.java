/*
 * Keeps process-wide activity state that StartHook and StopHook update once installLifecycleHooks
 * has hooked onStart and onStop, and builds readable names for the current activity.
 * describeActivity appends the visible support fragments, and their visible children recursively,
 * in parentheses after the activity's simple name.
 */
package com.baidu.matt.APPMonitor;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.baidu.matt.dexposed.DexposedBridge;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Tracks foreground state with onStart/onStop hooks. startedCount counts activities that are
 * between onStart and onStop.
 */
public class ForegroundState {
	static volatile int startedCount = 0;

	/**
	 * Set by StartHook to the most recently started activity and cleared by StopHook only when
	 * that same activity stops.
	 */
	static Activity currentActivity = null;
	
	public static void installLifecycleHooks() {
		DexposedBridge.findAndHookMethod(Activity.class, "onStart", new StartHook());
		DexposedBridge.findAndHookMethod(Activity.class, "onStop", new StopHook());
	}

	public static boolean isInBackground() {
		return startedCount == 0;
	}
	
	public static String currentActivityName() {
		return describeActivity(currentActivity);
	}
	
	/**
	 * Returns null for a null activity or when reading its class or fragment manager throws.
	 */
	public static String describeActivity(Activity act) {
		try {
			if (act != null) {
				StringBuilder buf = new StringBuilder();
				buf.append(act.getClass().getSimpleName());
				if (act instanceof FragmentActivity) {
					appendFragments(((FragmentActivity) act).getSupportFragmentManager(), buf);
				}
				return buf.toString();
			}
		} catch (Exception exp) {
			// 得到 Activity 名称失败
		}
		return null;
	}

	/**
	 * Example: appends "(HomeFragment(ListFragment),BarFragment)" when HomeFragment holds a
	 * visible child ListFragment; nothing is appended when no fragment is visible or the fragment
	 * list cannot be read.
	 */
	private static void appendFragments(android.support.v4.app.FragmentManager fman, StringBuilder buf) {
		List<Fragment> fragments;
		try {
			// support-v4 r7 has no getFragments(): its manager keeps the added ones in mAdded
			Field added = fman.getClass().getDeclaredField("mAdded");
			added.setAccessible(true);
			fragments = (List<Fragment>) added.get(fman);
			if (null == fragments)
				return;
		} catch (Throwable exp) {
			return;
		}
		boolean first = true;
		for (Fragment frag : fragments) {
			// Only fragments both added and visible are named; hidden or detached ones are skipped
			// together with their children.
			if (frag != null && frag.isAdded() && frag.isVisible()) {
				if (first) {
					first = false;
					buf.append('(');
				} else {
					buf.append(',');
				}
				buf.append(frag.getClass().getSimpleName());
				android.support.v4.app.FragmentManager childFm = getChildFragmentManager(frag);
				if (childFm != null) {
					appendFragments(childFm, buf);
				}
			}
		}
		if (!first) {
			buf.append(')');
		}

	}

	/**
	 * Returns null when the field is missing, unreadable or unset, which ends the recursion in
	 * appendFragments.
	 */
	private static android.support.v4.app.FragmentManager getChildFragmentManager(Fragment frag) {
		android.support.v4.app.FragmentManager childFm = null;
		try {
			// support-v4 r7 fragments have no child manager, so this finds none there
			Field fmField = Fragment.class.getDeclaredField("mChildFragmentManager");
			fmField.setAccessible(true);
			childFm = (android.support.v4.app.FragmentManager) fmField.get(frag);
		} catch (Exception exp) {
		}
		return childFm;
	}
}
