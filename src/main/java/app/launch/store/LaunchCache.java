/*
 * Caches the launch actions (a type and a component) of an app in a private SQLite database, keyed
 * by package name and version string. One shared instance owns a single writable connection.
 * saveLaunch writes a parent row plus child rows linked to it through _fid, and queryLaunch joins
 * them back into an AppLaunch.
 */
package app.launch.store;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.superroot.common.AppLaunch;
import com.baidu.superroot.common.LaunchAction;

public class LaunchCache {
	private static LaunchCache instance;

	private LaunchCacheHelper helper;

	private SQLiteDatabase database;

	private LaunchCache(Context context) {
		helper = new LaunchCacheHelper(context);
		database = helper.getWritableDatabase();
	}

	/**
	 * Builds the instance lazily under the class lock; if opening the database throws, null is
	 * returned and the next call tries again.
	 */
	public static synchronized LaunchCache getInstance(Context context) {

		try {
			if (instance == null) {
				instance = new LaunchCache(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	/**
	 * The parent and child inserts run without a transaction, so a failure part way keeps the rows
	 * already written. Saving the same package and version twice adds a second parent row.
	 */
	public void saveLaunch(AppLaunch appLaunch, String version) {
		try {
			// 保存启动信息
			ContentValues values = new ContentValues();
			values.put("pkgname", appLaunch.getPackageName());
			values.put("version", version);
			long id = database
					.insert("app_launch_cache", "_id", values);
			// insert returns -1 on failure, and then no action rows are written because they would
			// have no parent id.
			if (id != -1) {
				for (LaunchAction action : appLaunch
						.getActions()) {
					ContentValues insertValues = new ContentValues();
					insertValues.put("_fid", id);
					insertValues.put("type", action.getType());
					insertValues.put("component", action.getComponent().flattenToString());
					database.insert("app_receiver_cache",
							"_id", insertValues);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no row matches or the query fails before any row is read.
	 */
	public AppLaunch queryLaunch(String pkgname, String version) {
		AppLaunch appLaunch = null;
		String sql = "select r."
				+ "type"
				+ " , r."
				+ "component"
				+ " from app_launch_cache l inner join  app_receiver_cache r on l._id = r._fid and  l.pkgname = ? and l.version = ?";
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, new String[] { pkgname, version });
			if (cursor != null && cursor.getCount() > 0) {
				appLaunch = new AppLaunch();
				appLaunch.setPackageName(pkgname);
				while (cursor.moveToNext()) {
					
					LaunchAction action = new LaunchAction();
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					ComponentName componentName = ComponentName.unflattenFromString(cursor.getString(cursor
							.getColumnIndex("component")));
					action.setType(type);
					action.setComponent(componentName);
					// Unparseable component text gives a null componentName that throws here, so
					// the method returns only the actions read before that row.
					action.setClassName(componentName.getClassName());
					// Repeated saves make the join return the same actions again, and this check
					// drops the repeats by LaunchAction's equals.
					if (!appLaunch.getActions().contains(action)) {
						appLaunch.addAction(action);
					}
					
				}
			}
		} catch (Exception e) {
			// a failed query yields whatever was read so far
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				// ignore close failures
			}
		}
		return appLaunch;
	}

	private class LaunchCacheHelper extends SQLiteOpenHelper {

		private LaunchCacheHelper(Context context) {
			// With version 1 and an empty onUpgrade, schema edits in onCreate reach only newly
			// created database files.
			super(context, "app_launch_cache.db", null, 1);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			String launchSql = "CREATE TABLE IF NOT EXISTS app_launch_cache("
					+ " _id INTEGER PRIMARY KEY,pkgname TEXT,"
					+ "version TEXT" + ")";
			String actionSql = "CREATE TABLE IF NOT EXISTS app_receiver_cache ("
					+ " _id"
					+ " INTEGER PRIMARY KEY, _fid INTEGER ,"
					+ "type"
					+ " INTEGER , component TEXT ,  FOREIGN KEY ( _fid) REFERENCES app_launch_cache(_id) )";
			db.execSQL(launchSql);
			db.execSQL(actionSql);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		}
	}
}
