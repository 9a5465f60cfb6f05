/*
 * Keeps one row per plugin key in a single SQLite table and maps rows to and from ApkInfo. One
 * shared helper is built on the application context. Reads go through query and intOf, and single
 * flags are set through update. The whole-record write updates first and inserts only when no row
 * matched. The copied, foreground and updating flags are stored as 0/1 integers.
 */
package com.baidu.pluginloaderlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.apk.ApkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The plugin records, one a key, in pluginloader.db.
 */
public class MyDb extends SQLiteOpenHelper {
	private static MyDb instance;

	private MyDb(Context context) {
		super(context, "pluginloader.db", null, 1);
	}

	public static synchronized MyDb getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the lasting singleton holds no activity alive.
			instance = new MyDb(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// key is the caller's plugin id rather than an auto id; the flag columns default to 0, so
		// a new row starts with init_status 0 and every 0/1 flag cleared.
		db.execSQL("CREATE TABLE plugin (key INTEGER PRIMARY KEY, package TEXT, version TEXT,"
				+ " path TEXT, init_status INTEGER NOT NULL DEFAULT 0, parse_suc INTEGER NOT NULL DEFAULT 0,"
				+ " foreground INTEGER NOT NULL DEFAULT 0, updating INTEGER NOT NULL DEFAULT 0,"
				+ " copied INTEGER NOT NULL DEFAULT 0, url TEXT, md5 TEXT)");
	}

	/**
	 * With the version fixed at 1, this is never called.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Reads by column name, so the column order does not matter; foreground is true only for a
	 * stored 1. The updating and copied columns are not read into ApkInfo.
	 */
	private static ApkInfo read(Cursor c) {
		ApkInfo info = new ApkInfo(c.getInt(c.getColumnIndex("key")),
				c.getString(c.getColumnIndex("version")), c.getString(c.getColumnIndex("path")));
		info.packageName = c.getString(c.getColumnIndex("package"));
		info.initStatus = c.getInt(c.getColumnIndex("init_status"));
		info.apkParseSuc = c.getInt(c.getColumnIndex("parse_suc"));
		info.foreground = c.getInt(c.getColumnIndex("foreground")) == 1;
		info.downloadUrl = c.getString(c.getColumnIndex("url"));
		info.apkMd5 = c.getString(c.getColumnIndex("md5"));
		return info;
	}

	private synchronized List<ApkInfo> query(String where, String... args) {
		List<ApkInfo> list = new ArrayList<ApkInfo>();
		// Null columns select all of them; rows come back ordered by key, and the cursor is closed
		// even when reading a row throws.
		Cursor c = getReadableDatabase().query("plugin", null, where, args, null, null, "key");
		try {
			while (c.moveToNext()) {
				list.add(read(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	private synchronized int update(int key, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		// Returns the number of rows changed: 0 when no row has the key, in which case nothing is
		// stored.
		return getWritableDatabase().update("plugin", values, "key = ?", new String[] { String.valueOf(key) });
	}

	private int intOf(int key, String column) {
		Cursor c = getReadableDatabase().query("plugin", new String[] { column }, "key = ?",
				new String[] { String.valueOf(key) }, null, null, null);
		try {
			// A missing row reads as 0, the same as a cleared flag; for example, isPluginUpdating
			// on an unknown key is false.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public List<ApkInfo> getAllPlugins() {
		return query(null);
	}

	public ApkInfo getPluginByID(int key) {
		List<ApkInfo> list = query("key = ?", String.valueOf(key));
		// key is the primary key, so at most one row matches.
		return list.isEmpty() ? null : list.get(0);
	}

	public boolean isRecordExist(int key) {
		return getPluginByID(key) != null;
	}

	/** Adds the record, or updates the one of its key (keeping its copied flag); the row id or -1. */
	public synchronized long insertOrUpdatePluginRecord(ApkInfo info) {
		ContentValues values = new ContentValues();
		values.put("key", info.key);
		values.put("package", info.packageName);
		values.put("version", info.versionName);
		values.put("path", info.pkgPath);
		values.put("init_status", info.initStatus);
		values.put("parse_suc", info.apkParseSuc);
		values.put("url", info.downloadUrl);
		values.put("md5", info.apkMd5);
		SQLiteDatabase db = getWritableDatabase();
		// The values leave out copied, foreground and updating, so an existing row keeps those
		// flags; only when no row has the key is one inserted, with them at 0.
		if (db.update("plugin", values, "key = ?", new String[] { String.valueOf(info.key) }) > 0) {
			// The key serves as the row id, which it equals because key is the INTEGER PRIMARY
			// KEY.
			return info.key;
		}
		return db.insert("plugin", null, values);
	}

	/** Drops the records whose APK file is gone. */
	public synchronized void deletePluginIfAPKNotExist() {
		for (ApkInfo info : getAllPlugins()) {
			// A null path counts as a missing file.
			if (info.pkgPath == null || !new File(info.pkgPath).exists()) {
				getWritableDatabase().delete("plugin", "key = ?", new String[] { String.valueOf(info.key) });
			}
		}
	}

	/** Drops a record of plugin 5 older than version 2.3, which is not loaded. */
	public synchronized void clearGongfangLower23() {
		ApkInfo info = getPluginByID(5);
		// The versions are compared as strings, character by character: "2.2" and "1.9" fall below
		// "2.3", while "2.3.1" and "3.0" do not.
		if (info != null && info.versionName != null && info.versionName.compareTo("2.3") < 0) {
			getWritableDatabase().delete("plugin", "key = 5", null);
		}
	}

	/** Gives plugins whose load failed (-1) another try (0). */
	public synchronized void setLoadStatusFromFailToInit() {
		ContentValues values = new ContentValues();
		values.put("init_status", 0);
		// Every row at -1 is reset in one statement.
		getWritableDatabase().update("plugin", values, "init_status = -1", null);
	}

	public boolean isPluginLocalApkCopied(int key) {
		return intOf(key, "copied") == 1;
	}

	public void updatePluginLocalApkCopied(int key) {
		update(key, "copied", 1);
	}

	public void updatePluginToForeground(int key) {
		update(key, "foreground", 1);
	}

	public int getPluginInitStatusByPluginKey(int key) {
		return intOf(key, "init_status");
	}

	public void updatePluginInitStatus(int key, int status) {
		update(key, "init_status", status);
	}

	public int changePluginUpdatingStatus(int key, int updating) {
		return update(key, "updating", updating);
	}

	public boolean isPluginUpdating(int key) {
		return intOf(key, "updating") == 1;
	}

	public synchronized void deleteLoadedPluginByPackage(String packageName, String version) {
		// Removes all rows with that package and version, whatever their key.
		getWritableDatabase().delete("plugin", "package = ? and version = ?",
				new String[] { packageName, version });
	}
}
