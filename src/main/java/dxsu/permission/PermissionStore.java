package dxsu.permission;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.superroot.common.Md5Utils;

import java.util.HashMap;

/**
 * The suggestions for the auto-start (type 0), wake-up (type 50) and root permission screens,
 * kept in suggest.db, table suggestion, keyed by the MD5 of the package name and the type.
 */
public class PermissionStore extends SQLiteOpenHelper {
	public static final int TYPE_AUTOSTART = 0;

	public PermissionStore(Context context) {
		super(context, "suggest.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS suggestion (md5 TEXT NOT NULL, type INTEGER NOT NULL,"
				+ " state INTEGER NOT NULL, description TEXT, PRIMARY KEY (md5, type))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The auto-start suggestions, by MD5 of the package name. */
	public HashMap<String, PermissionState> loadStates() {
		return loadPermissions(TYPE_AUTOSTART);
	}

	/** The suggestions of one type, by MD5 of the package name. */
	public HashMap<String, PermissionState> loadPermissions(int type) {
		return query("type = ?", new String[] { String.valueOf(type) });
	}

	/** The suggestion for a package and type, or null. */
	public PermissionState getSuggestion(String packageName, int type) {
		return query("md5 = ? and type = ?", new String[] { Md5Utils.md5(packageName),
				String.valueOf(type) }).get(Md5Utils.md5(packageName));
	}

	private HashMap<String, PermissionState> query(String selection, String[] args) {
		HashMap<String, PermissionState> states = new HashMap<String, PermissionState>();
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query("suggestion", null, selection, args,
					null, null, null);
			while (cursor.moveToNext()) {
				PermissionState state = read(cursor);
				states.put(state.md5, state);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		return states;
	}

	private static PermissionState read(Cursor cursor) {
		PermissionState state = new PermissionState();
		state.md5 = cursor.getString(cursor.getColumnIndex("md5"));
		state.type = cursor.getInt(cursor.getColumnIndex("type"));
		state.suggestedState = cursor.getInt(cursor.getColumnIndex("state"));
		state.description = cursor.getString(cursor.getColumnIndex("description"));
		return state;
	}
}
