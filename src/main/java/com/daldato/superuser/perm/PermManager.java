/*
 * Keeps a per-app list of root permission categories in step with the installed apps and lets the
 * UI read and change it. refresh scans installed packages inside one transaction. It adds an entry
 * and a state for each category an app requests, and deletes rows of uninstalled packages.
 * getEntries reads both tables and joins them in memory by package into PermEntry objects. save
 * and setViewed write user changes back. The writers are synchronized on the class while
 * getEntries is not, and every method opens its own Helper and closes the database before
 * returning.
 */
package com.daldato.superuser.perm;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daldato.superuser.appmanager.AppLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The root permission entries, kept in the app's database perm.db: perm_entry, one row an app,
 * and perm_state, one row an app and category.
 */
public class PermManager {

	/** The Android permissions that put an app in each category. */
	static final Map<String, Integer> CATEGORIES = new HashMap<String, Integer>();
	static {
		// A requested permission that is not a key here puts the app in no category, so refresh
		// skips it.
		CATEGORIES.put(Manifest.permission.CALL_PHONE, 2);
		CATEGORIES.put(Manifest.permission.SEND_SMS, 4);
		CATEGORIES.put(Manifest.permission.READ_PHONE_STATE, 6);
		CATEGORIES.put(Manifest.permission.READ_CONTACTS, 8);
		CATEGORIES.put(Manifest.permission.READ_CALL_LOG, 10);
		CATEGORIES.put(Manifest.permission.READ_SMS, 12);
		// Both location permissions share category 14, so an app asking for both still gets one
		// perm_state row, because the second insert hits the (package, type) key and is ignored.
		CATEGORIES.put(Manifest.permission.ACCESS_FINE_LOCATION, 14);
		CATEGORIES.put(Manifest.permission.ACCESS_COARSE_LOCATION, 14);
		CATEGORIES.put(Manifest.permission.CHANGE_NETWORK_STATE, 16);
		CATEGORIES.put(Manifest.permission.BLUETOOTH, 18);
		CATEGORIES.put(Manifest.permission.INTERNET, 20);
		CATEGORIES.put(Manifest.permission.CHANGE_WIFI_STATE, 22);
		CATEGORIES.put(Manifest.permission.REQUEST_INSTALL_PACKAGES, 24);
		CATEGORIES.put(Manifest.permission.PROCESS_OUTGOING_CALLS, 26);
		CATEGORIES.put(Manifest.permission.RECEIVE_SMS, 28);
		CATEGORIES.put(Manifest.permission.CAMERA, 32);
		CATEGORIES.put(Manifest.permission.RECORD_AUDIO, 34);
	}

	/**
	 * Each public method builds a fresh Helper and closes the database it opens; no connection is
	 * kept between calls.
	 */
	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "perm.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE package column is what lets refresh insert an entry once per matching
			// permission and still end with one row per app.
			db.execSQL("CREATE TABLE perm_entry (_id INTEGER PRIMARY KEY, uid INTEGER,"
					+ " package TEXT UNIQUE, added_time INTEGER, viewed INTEGER NOT NULL DEFAULT 0)");
			// The composite key gives one state per app and category; save overwrites by it and
			// refresh's ignore-insert keeps it.
			db.execSQL("CREATE TABLE perm_state (package TEXT, type INTEGER, state INTEGER,"
					+ " PRIMARY KEY (package, type))");
		}

		/**
		 * With the version fixed at 1 this is never called, so the tables keep the shape onCreate
		 * gave them.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Adds an entry, every category prompting, for each installed app that requests a
	 * category's permission, adds categories an app newly requests, and drops the entries of
	 * apps no longer installed.
	 */
	public static synchronized void refresh(Context context) {
		AppLookup.init(context);
		PackageManager pm = context.getPackageManager();
		SQLiteDatabase db = new Helper(context).getWritableDatabase();
		try {
			// If anything throws before setTransactionSuccessful, endTransaction rolls back every
			// insert and delete of this pass.
			db.beginTransaction();
			// Every package name goes in, even ones skipped below, so only uninstalled apps lose
			// their rows; an app that stops requesting category permissions keeps them.
			Set<String> installed = new HashSet<String>();
			for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
				installed.add(info.packageName);
				if (info.requestedPermissions == null || info.applicationInfo == null) {
					continue;
				}
				for (String permission : info.requestedPermissions) {
					Integer type = CATEGORIES.get(permission);
					if (type == null) {
						continue;
					}
					ContentValues entry = new ContentValues();
					entry.put("uid", info.applicationInfo.uid);
					entry.put("package", info.packageName);
					entry.put("added_time", System.currentTimeMillis());
					// CONFLICT_IGNORE keeps an existing entry's uid, added_time and viewed flag;
					// e.g. an app requesting CAMERA and RECORD_AUDIO gets its entry on the first
					// permission and the second insert does nothing.
					db.insertWithOnConflict("perm_entry", null, entry, SQLiteDatabase.CONFLICT_IGNORE);
					ContentValues state = new ContentValues();
					state.put("package", info.packageName);
					state.put("type", type);
					// New categories start in state 1; the ignore below leaves any state the user
					// already saved untouched.
					state.put("state", 1);
					db.insertWithOnConflict("perm_state", null, state, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
			// Second pass: any stored package absent from the scan has its entry and all its
			// states removed.
			Cursor cursor = db.query("perm_entry", new String[] { "package" }, null, null, null, null, null);
			while (cursor.moveToNext()) {
				String pkg = cursor.getString(0);
				if (!installed.contains(pkg)) {
					db.delete("perm_entry", "package = ?", new String[] { pkg });
					db.delete("perm_state", "package = ?", new String[] { pkg });
				}
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/** The entries of apps in the category; 0 gives all. */
	public static ArrayList<PermEntry> getEntries(Context context, int type) {
		// Keyed by package so that perm_state rows, which carry only the package, can be attached
		// to their entry.
		Map<String, PermEntry> entries = new HashMap<String, PermEntry>();
		SQLiteDatabase db = new Helper(context).getReadableDatabase();
		try {
			Cursor cursor = db.query("perm_entry", null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				PermEntry entry = new PermEntry(cursor.getString(cursor.getColumnIndex("package")));
				entry.id = cursor.getLong(cursor.getColumnIndex("_id"));
				entry.uid = cursor.getInt(cursor.getColumnIndex("uid"));
				entry.addedTime = cursor.getLong(cursor.getColumnIndex("added_time"));
				entry.viewed = cursor.getInt(cursor.getColumnIndex("viewed")) != 0;
				entries.put(entry.getPackageName(), entry);
			}
			cursor.close();
			cursor = db.query("perm_state", null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				// State rows whose package has no entry are dropped.
				PermEntry entry = entries.get(cursor.getString(cursor.getColumnIndex("package")));
				if (entry != null) {
					entry.states.put(cursor.getInt(cursor.getColumnIndex("type")),
							cursor.getInt(cursor.getColumnIndex("state")));
				}
			}
			cursor.close();
		} finally {
			db.close();
		}
		// Filtering runs after both tables are fully read, so each call loads the whole database
		// whatever the type; the order follows the HashMap and is not sorted.
		ArrayList<PermEntry> result = new ArrayList<PermEntry>();
		for (PermEntry entry : entries.values()) {
			if (entry.hasCategory(type)) {
				result.add(entry);
			}
		}
		return result;
	}

	/** The entries of one app, by uid. */
	public static ArrayList<PermEntry> getEntriesForUid(Context context, int uid) {
		ArrayList<PermEntry> result = new ArrayList<PermEntry>();
		// Several packages can share a uid, so the list can hold more than one entry.
		for (PermEntry entry : getEntries(context, 0)) {
			if (entry.uid == uid) {
				result.add(entry);
			}
		}
		return result;
	}

	/** Marks the app's entries as viewed, which clears their "new" mark. */
	public static synchronized void setViewed(Context context, int uid) {
		SQLiteDatabase db = new Helper(context).getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("viewed", 1);
			// Matching by uid marks every package with that uid as viewed at once.
			db.update("perm_entry", values, "uid = ?", new String[] { String.valueOf(uid) });
		} finally {
			db.close();
		}
	}

	/** Stores every state of the entry. */
	public static synchronized void save(Context context, PermEntry entry) {
		SQLiteDatabase db = new Helper(context).getWritableDatabase();
		try {
			// Each state is its own write with no transaction, so a failure part way leaves the
			// earlier rows stored. CONFLICT_REPLACE overwrites an existing (package, type) row or
			// inserts a missing one, and categories absent from the map are left as they are.
			for (Map.Entry<Integer, Integer> state : entry.states.entrySet()) {
				ContentValues values = new ContentValues();
				values.put("package", entry.getPackageName());
				values.put("type", state.getKey());
				values.put("state", state.getValue());
				db.insertWithOnConflict("perm_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} finally {
			db.close();
		}
	}
}
