/*
 * Stores report events in an SQLite table through a single shared instance and answers which
 * events are ready to send. Events with frequency 1 are listed as soon as they are stored, while
 * frequency-2 events are merged by summing their numeric data and are only listed once their
 * create_time is older than six hours. The has-methods answer the same questions as the list
 * methods with a count, and deleteRecords removes sent rows by id. Every operation catches its own
 * exceptions and falls back to -1, false or an empty list.
 */
package dxsu.applist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.baidu.report.info.ReportEvent;

import java.util.ArrayList;

/**
 * 上报数据库
 */
public final class ReportDatabase {
    /**
     * Stays null when opening fails in the constructor, so every later call throws inside its own
     * try block and returns its fallback value.
     */
    SQLiteDatabase						 database;
    private OpenHelper					 helper;
    /**
     * Created once by getInstance; later contexts passed in are ignored.
     */
    private static ReportDatabase instance = null;

    final class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            // Schema version 2: new installs get sdk_report_version from onCreate, and version-1
            // databases get it from onUpgrade.
            super(context, "root_report.db", null, 2);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // 数据库不存在时建表
            db.execSQL("create table if not exists report_record"
                    + "(_id integer primary key autoincrement, event_id text,event_type integer, frequency integer,data text, sdk_name text, datetime long, create_time long, is_json integer,sdk_report_version text);");

            db.execSQL("create table if not exists report_applist"
                    + "(packagename text primary key, md5 text, version text, name text, status integer, type integer, operate integer,  datetime long);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // 此方法手机有数据库(上报库)，会调用此方法进行升级。
            if(oldVersion == 1){
                try{
                    db.execSQL("alter table report_record add column sdk_report_version");
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

    }

    private ReportDatabase(Context context) {
        helper = new OpenHelper(context);
        try {
            // Opening happens eagerly here rather than on first use, and a failure is swallowed,
            // leaving database null.
            database = helper.getWritableDatabase();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so concurrent first calls cannot build two helpers over the same file.
     */
    public synchronized static ReportDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ReportDatabase(context);
        }
        return instance;
    }

    /**
     * Returns the new row id, or -1 when the insert fails or throws.
     */
    public final long insertRecord(ReportEvent event) {
        long res = -1;
        ContentValues cv = new ContentValues();
        cv.put("event_id", event.infoId);
        cv.put("event_type", event.category);
        cv.put("frequency", event.frequency);
        cv.put("data", event.data);
        cv.put("datetime", event.time);
        // create_time keeps time multiplied by 1000, the scale that findRecentRecord and the
        // six-hour queries compare against; datetime keeps time unchanged.
        cv.put("create_time", event.time * 1000);
        cv.put("sdk_name", event.sdkName);
        cv.put("sdk_report_version", event.sdkVersion);
        cv.put("is_json", event.isJson ? 1 : 0);
        try {
            res = database.insert("report_record", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns rows deleted, 0 when the id is absent, or -1 on an exception, which is not rethrown.
     */
    private int deleteRecord(int id) {
        int res = -1;
        try {
            res = database.delete("report_record", "_id=?",
                    new String[] { id + "" });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * All deletes run in one transaction. A failure on one id is swallowed inside deleteRecord, so
     * the remaining deletes still commit. Returns the number of rows deleted, or -1 when the
     * transaction fails.
     */
    public final int deleteRecords(ArrayList<Integer> ids) {
        int res = -1;
        try {
            database.beginTransaction();
            int deleted = 0;
            for (Integer id : ids) {
                // Clamping -1 to 0 keeps failed ids from lowering the total, e.g. ids {3, 7} with
                // 3 failing gives 0 + 1 = 1.
                deleted += Math.max(deleteRecord(id), 0);
            }
            // A null list throws before this point, so endTransaction in the finally block rolls
            // back and -1 is returned.
            database.setTransactionSuccessful();
            res = deleted;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Returns 1 after an insert or reinsert, the update's row count when adding to a stored
     * record, and -1 when data is not numeric or storing fails.
     */
    public final int accumulateRecord(ReportEvent event) {
        int res = -1;
        double value = 0.0;
        try {
            value = Double.parseDouble(event.data);
        } catch (NumberFormatException e) {
            // Non-numeric data is rejected before anything is read or written.
            return res;
        }
        ReportEvent recentRecord = findRecentRecord(event);
        if (recentRecord == null) {
            // Without a matching record from the last six hours, the event starts a new row.
            res = insertRecord(event) <= 0 ? -1 : 1;
        } else {
            // 有记录
            try {
                // Stored "2.5" plus incoming "1" writes "3.5"; create_time is left unchanged, so
                // the six-hour window still counts from the first insert.
                double storedValue = Double.parseDouble(recentRecord.data);
                double sum = value + storedValue;
                ContentValues cv = new ContentValues();
                cv.put("data", sum + "");
                cv.put("datetime", event.time);
                res = database.update("report_record", cv, "_id=?",
                        new String[] { recentRecord.id + "" });
            } catch (NumberFormatException e) {
                // A stored value that is not numeric cannot be summed, so the old row is replaced
                // by the incoming event.
                deleteRecord(recentRecord.id);
                long rowId = insertRecord(event);
                if (rowId <= 0) {
                    res = -1;
                } else {
                    res = 1;
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Matches on event_id, event_type, frequency and sdk_name, and returns only id and data, or
     * null when nothing matches or the query fails.
     */
    private ReportEvent findRecentRecord(ReportEvent event) {
        Cursor cursor = null;
        ReportEvent rec = null;
        // 6小时内
        long sixHoursAgo = event.time * 1000 - 6 * 60 * 60 * 1000;
        try {
            cursor = database.query(
                    "report_record",
                    new String[] { "_id", "data" },
                    "event_id=? and event_type=? and frequency=? and sdk_name=? and create_time>?",
                    new String[] { event.infoId, event.category + "",
                            event.frequency + "", event.sdkName,
                            sixHoursAgo + "" }, null, null, null);
            // With no order given, only the first matching row the cursor returns is used.
            if (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String data = cursor.getString(1);
                rec = new ReportEvent();
                rec.data = data;
                rec.id = id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }

        return rec;
    }

    /**
     * Returns frequency-1 rows newest datetime first; an empty list, never null, when none exist
     * or the query fails.
     */
    public final ArrayList<ReportEvent> listImmediateRecords() {
        Cursor cursor = null;
        ArrayList<ReportEvent> recs = new ArrayList<ReportEvent>();
        try {
            cursor = database.query(
                    "report_record",
                    new String[] { "_id", "data", "event_id", "event_type",
                            "sdk_name", "datetime", "is_json","sdk_report_version" },
                    "frequency=?",
                    new String[] { 1 + "" }, null,
                    null, "datetime desc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String data = cursor.getString(1);
                    String eventId = cursor.getString(2);
                    int eventType = cursor.getInt(3);
                    String sdkName = cursor.getString(4);
                    long datetime = cursor.getLong(5);
                    ReportEvent event = new ReportEvent();
                    event.id = id;
                    event.data = data;
                    event.infoId = eventId;
                    event.category = eventType;
                    event.sdkName = sdkName;
                    event.time = datetime;
                    // Set directly because the query already filters on frequency 1.
                    event.frequency = 1;
                    event.isJson = cursor.getInt(6) == 1;
                    String sdkReportVersion = cursor.getString(7);
                    // Rows written before the sdk_report_version column existed, or with an empty
                    // value, get a fixed default version.
                    event.sdkVersion = TextUtils.isEmpty(sdkReportVersion) ? "1.1.2" : sdkReportVersion;
                    recs.add(event);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e2) {

            }
        }
        return recs;
    }

    /**
     * True when either hasImmediateRecords or hasExpiredDelayedRecords would be true, checked in
     * one query.
     */
    public final boolean hasReportableRecords() {
        boolean res = false;
        Cursor cursor = null;
        // The cutoff is in milliseconds here, from the wall clock rather than an event time,
        // matched against create_time.
        long sixHoursAgo = System.currentTimeMillis()
                - 6 * 60 * 60 * 1000;
        try {
            cursor = database.query(
                    "report_record",
                    new String[] { "_id" },
                    "(frequency=?) or (frequency=? and create_time<?)",
                    new String[] { "1",
                            "2", sixHoursAgo + "" },
                    null, null, null);
            if (cursor != null) {
                // Only the row count matters, so no row is read.
                res = cursor.getCount() > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * True when any frequency-1 row exists, regardless of age.
     */
    public final boolean hasImmediateRecords() {
        boolean res = false;
        Cursor cursor = null;
        try {
            cursor = database
                    .query("report_record",
                            new String[] { "_id" },
                            "frequency=?",
                            new String[] { "1" },
                            null, null, null);
            if (cursor != null) {
                res = cursor.getCount() > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Uses the same six-hour cutoff as listExpiredDelayedRecords, so a true result means that list
     * is non-empty unless the clock moves past a row in between.
     */
    public final boolean hasExpiredDelayedRecords() {
        boolean res = false;
        Cursor cursor = null;
        long sixHoursAgo = System.currentTimeMillis()
                - 6 * 60 * 60 * 1000;
        try {
            cursor = database.query("report_record", new String[] { "_id" },
                    "frequency=? and create_time<?", new String[] {
                            "2", sixHoursAgo + "" },
                    null, null, null);
            if (cursor != null) {
                res = cursor.getCount() > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Lists frequency-2 rows older than six hours, newest datetime first; the data column holds
     * any sum built by accumulateRecord.
     */
    public final ArrayList<ReportEvent> listExpiredDelayedRecords() {
        Cursor cursor = null;
        ArrayList<ReportEvent> recs = new ArrayList<ReportEvent>();
        long sixHoursAgo = System.currentTimeMillis()
                - 6 * 60 * 60 * 1000;
        try {
            cursor = database.query("report_record",
                    new String[] { "_id", "data", "event_id", "event_type", "sdk_name", "datetime", "is_json",
                            "sdk_report_version"},
                    "frequency=? and create_time<?", new String[] {
                            "2", sixHoursAgo + "" },
                    null, null, "datetime desc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String data = cursor.getString(1);
                    String eventId = cursor.getString(2);
                    int eventType = cursor.getInt(3);
                    String sdkName = cursor.getString(4);
                    long datetime = cursor.getLong(5);
                    ReportEvent event = new ReportEvent();
                    event.id = id;
                    event.data = data;
                    event.infoId = eventId;
                    event.category = eventType;
                    event.sdkName = sdkName;
                    event.time = datetime;
                    // Set directly because the query only selects frequency 2.
                    event.frequency = 2;
                    event.isJson = cursor.getInt(6) == 1;
                    String sdkReportVersion = cursor.getString(7);
                    event.sdkVersion = TextUtils.isEmpty(sdkReportVersion) ? "1.1.2" : sdkReportVersion;
                    recs.add(event);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e2) {

            }
        }
        return recs;
    }

}
