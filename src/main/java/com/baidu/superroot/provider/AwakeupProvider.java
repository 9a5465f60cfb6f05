/*
 * Exposes one table of the shared StealRunDatabase as a content provider. Each operation ignores
 * the URI's path and passes the selection, values and sort order straight to that table.
 */
package com.baidu.superroot.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.launch.store.StealRunDatabase;

/**
 * ProviderContract.AwakeupTable over the table app_steal_run_data of StealRunDatabase.
 */
public class AwakeupProvider extends ContentProvider {
	private static final String TABLE = "app_steal_run_data";

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * The database is looked up on each call instead of being held in a field, so onCreate has
	 * nothing to set up.
	 */
	private StealRunDatabase db() {
		return StealRunDatabase.getInstance(getContext());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db().getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db().getWritableDatabase().insert(TABLE, null, values);
		// SQLite insert returns -1 on failure, which becomes a null URI; otherwise the new row id
		// is appended, as in …/awakeup/7.
		return id == -1 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db().getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db().getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.com.baidu.superroot.awakeup";
	}
}
