package com.daldato.superuser.perm;

import com.daldato.superuser.appmanager.AppInfo;
import com.daldato.superuser.appmanager.AppLookup;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * The root permission states of one app: per category (2 phone call, 4 send SMS, ... 34 audio)
 * 1 prompt, 2 deny or 3 allow. Category 0 is the app as a whole: 3 allows and 2 denies every
 * category, 1 leaves each to its own state.
 */
public class PermEntry {
	public long id;
	public int uid;
	public long addedTime;
	public boolean viewed;
	private final String packageName;
	final Map<Integer, Integer> states = new HashMap<Integer, Integer>();

	public PermEntry(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageName() {
		return packageName;
	}

	public AppInfo getAppInfo() {
		return AppLookup.forPackage(packageName).getAppInfo();
	}

	/** Whether the app asks for the category; every app has category 0. */
	public boolean hasCategory(int type) {
		return type == 0 || states.containsKey(type);
	}

	/** The stored state, 1 (prompt) when none is. */
	public int getState(int type) {
		Integer state = states.get(type);
		return state == null ? 1 : state;
	}

	/** True when the state changed. */
	public boolean setState(int type, int state) {
		if (getState(type) == state && hasCategory(type)) {
			return false;
		}
		states.put(type, state);
		return true;
	}

	/**
	 * The state that applies to the category: the whole app's when it allows or denies all,
	 * else the category's own. With inherit false, category 0 reports its own state.
	 */
	public int getEffectiveState(int type, boolean inherit) {
		int all = getState(0);
		if ((all == 2 || all == 3) && (type != 0 || inherit)) {
			return all;
		}
		return getState(type);
	}

	/** The suggestion type of a category in the suggestion store. */
	public static int toOpType(int permType) {
		return 100 + permType;
	}

	/** Newest first. */
	public static class EntryComparator implements Comparator<PermEntry> {
		public int compare(PermEntry a, PermEntry b) {
			return a.addedTime == b.addedTime ? 0 : (a.addedTime > b.addedTime ? -1 : 1);
		}
	}
}
