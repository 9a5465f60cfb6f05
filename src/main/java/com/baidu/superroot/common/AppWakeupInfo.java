package com.baidu.superroot.common;

import android.content.Context;

import com.baidu.superroot.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A woken app with the records of the apps that woke it. One entry per app: equal by package.
 */
public class AppWakeupInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String appName;
	private String packageName;
	/** The suggestion: 1 allow, 2 block, -1 none. */
	private int permission = -1;
	private final ArrayList<WakeupRecord> records = new ArrayList<WakeupRecord>();

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

	public List<WakeupRecord> getRecords() {
		return records;
	}

	public void addRecord(WakeupRecord record) {
		records.add(record);
	}

	public int indexOfRecord(WakeupRecord record) {
		return records.indexOf(record);
	}

	public WakeupRecord getRecord(int index) {
		return index >= 0 && index < records.size() ? records.get(index) : null;
	}

	public boolean hasDenied() {
		for (WakeupRecord record : records) {
			if (record.isDeny()) {
				return true;
			}
		}
		return false;
	}

	public boolean isAllDenied() {
		for (WakeupRecord record : records) {
			if (!record.isDeny()) {
				return false;
			}
		}
		return !records.isEmpty();
	}

	/**
	 * 1: one record, allowed; 2: one record, blocked; 3: several records.
	 */
	public int getRecordState() {
		if (records.size() > 1) {
			return 3;
		}
		return records.size() == 1 && records.get(0).isDeny() ? 2 : 1;
	}

	/** The suggestion differs from what is blocked now. */
	public boolean needOptimize() {
		return (permission == 2 && !isAllDenied()) || (permission == 1 && hasDenied());
	}

	/** "Woken by <first app> and others: n apps, m times". */
	public String getSummary(Context context) {
		int times = 0;
		for (WakeupRecord record : records) {
			times += record.getNum();
		}
		String first = records.isEmpty() ? "" : records.get(0).getSrcName();
		return context.getString(R.string.app_start_awakend_summary, first, records.size(), times);
	}

	private long latestTime() {
		long latest = 0;
		for (WakeupRecord record : records) {
			latest = Math.max(latest, record.getTime());
		}
		return latest;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AppWakeupInfo
				&& String.valueOf(packageName).equals(((AppWakeupInfo) o).packageName);
	}

	@Override
	public int hashCode() {
		return String.valueOf(packageName).hashCode();
	}

	/**
	 * Apps to optimize first, then the most recently woken.
	 */
	public static class WakeupInfoComparator implements Comparator<AppWakeupInfo> {
		public int compare(AppWakeupInfo a, AppWakeupInfo b) {
			if (a.needOptimize() != b.needOptimize()) {
				return a.needOptimize() ? -1 : 1;
			}
			long ta = a.latestTime();
			long tb = b.latestTime();
			return ta == tb ? 0 : (ta > tb ? -1 : 1);
		}
	}
}
