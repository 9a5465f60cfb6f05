package com.baidu.matt.APPMonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.baidu.matt.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

/**
 * Keeps the records until they are uploaded, and builds the activity switch records with the
 * memory state and the user's recent path through the app.
 */
class Reporter {

    /**
     * The records, a JSON object a line, in a file of the app. It holds at most
     * APPMonitor.getLogMaxSize() records and drops the oldest beyond that; added ones reach the
     * file on flush.
     */
    static class Store {
        private final File file;
        private final List<String> records = new ArrayList<String>();

        Store(File file) {
            this.file = file;
            try {
                if (file.exists()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                    try {
                        for (String line; (line = reader.readLine()) != null;) {
                            records.add(line);
                        }
                    } finally {
                        reader.close();
                    }
                }
            } catch (Exception e) {
                LogUtils.error("read " + file, e);
            }
        }

        synchronized void add(String record) {
            records.add(record);
            while (records.size() > APPMonitor.getLogMaxSize()) {
                records.remove(0);
            }
        }

        synchronized List<String> read() {
            return new ArrayList<String>(records);
        }

        /**
         * Drops the first count records, the ones uploaded.
         */
        synchronized void remove(int count) {
            records.subList(0, Math.min(count, records.size())).clear();
            flush();
        }

        synchronized void flush() {
            try {
                Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                try {
                    for (String record : records) {
                        writer.write(record);
                        writer.write('\n');
                    }
                } finally {
                    writer.close();
                }
            } catch (Exception e) {
                LogUtils.error("flush " + file, e);
            }
        }
    }

    static volatile Store store;

    /**
     * The last activities that gained focus, oldest first.
     */
    private static final LinkedList<String> path = new LinkedList<String>();
    private static final int PATH_SIZE = 10;

    static void saveRecord(String record) {
        Store recordStore = store;
        if (recordStore != null) {
            recordStore.add(record);
        }
    }

    /**
     * Called on each focus gain that ends a switch or the launch (fromActivity ""). Once the config
     * is known, only switches of at least its maxActivityRespTime milliseconds are recorded.
     */
    static void reportActivitySwitch(String fromActivity, String toActivity, long respTime) {
        synchronized (path) {
            path.add(toActivity);
            if (path.size() > PATH_SIZE) {
                path.removeFirst();
            }
        }
        MonitorConfig config = ReportManager.config;
        if (config != null && respTime < config.maxActivityRespTime) {
            return;
        }
        ReportManager.asyncExec(new ActivitySwitchReportTask(System.currentTimeMillis(), fromActivity, toActivity,
                respTime, pss(), availMem()));
    }

    /**
     * The recent activities joined by '>', e.g. "MainActivity>DetailActivity".
     */
    static String behavior() {
        StringBuilder sb = new StringBuilder();
        synchronized (path) {
            for (String activity : path) {
                if (sb.length() > 0) {
                    sb.append('>');
                }
                sb.append(activity);
            }
        }
        return sb.toString();
    }

    /**
     * The app's proportional set size in KB, or null when it can't be read.
     */
    static String pss() {
        try {
            return String.valueOf(Debug.getPss());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The device's available memory in KB, or null when it can't be read.
     */
    static String availMem() {
        try {
            ActivityManager am = (ActivityManager) APPMonitor.context().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            return String.valueOf(info.availMem / 1024);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * A value in a record: arrays as JSON arrays, anything else through the parameter serializer
     * ("null" for null).
     */
    static String stringify(Object data) {
        if (data != null && data.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int count = java.lang.reflect.Array.getLength(data);
            for (int i = 0; i < count; i++) {
                array.put(stringify(java.lang.reflect.Array.get(data, i)));
            }
            return array.toString();
        }
        return APPMonitor.getParameterSerializer().serialize(data);
    }
}
