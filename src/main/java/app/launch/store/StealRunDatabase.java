/*
 * Opens one shared SQLite database with a single table, app_steal_run_data, whose columns are
 * type, src, action, dest, num, by, time and deny. Several of these columns have defaults.
 */
package app.launch.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StealRunDatabase extends SQLiteOpenHelper {

	private static StealRunDatabase instance;

	// 数据库版本
	private static final int VERSION = 1;

	// 数据库名
	private static final String NAME = "app_steal_run.db";

	/**
	 * Returns the same helper on every call once it is built; a failed construction returns null.
	 */
	public static synchronized StealRunDatabase getInstance(Context context) {

		try {
			if (instance == null) {
				instance = new StealRunDatabase(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	private StealRunDatabase(Context context) {
		super(context, NAME, null, VERSION);
	}

	/**
	 * A row inserted without a time gets the clock reading of its insert, in milliseconds (to the
	 * second).
	 */
	private static final String createSql = "CREATE TABLE IF NOT EXISTS app_steal_run_data("
			+ " id INTEGER PRIMARY KEY,"
			+ "type INTEGER NOT NULL DEFAULT 0,"
			+ "src TEXT,"
			+ "action TEXT,"
			+ "dest TEXT,"
			+ "num INTEGER,"
			+ "by INTEGER NOT NULL DEFAULT 0,"
			+ "time INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000),"
			+ "deny INTEGER NOT NULL DEFAULT 0 )";

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created, so later edits to createSql never
		// reach an existing database.
		db.execSQL(createSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
