/*
 * Drives sending for the report SDK. reportPending hands the store's due records to a
 * ReportSender. reportAlive first queues at most one alive event per sdk name per day, then calls
 * reportPending. Both methods are synchronized on the class, so two sends never run at once.
 */
package dxsu.report;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.report.ReportSender;
import com.baidu.report.info.ReportEvent;

import dxsu.applist.ReportDatabase;
import dxsu.prefs.RootReportPrefs;
import dxsu.util.SdkSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends what the store holds and queues the daily alive events.
 */
public class ReportManager {

    public static boolean isNonDefaultSdkType() {
        return SdkSettings.sdkType != SdkSettings.DEFAULT_SDK_TYPE;
    }

    /**
     * Sends the immediate records, then the delayed ones older than 6 hours.
     */
    public static synchronized void reportPending(Context context) {
        ReportSender sender = new ReportSender(context);
        // The records are read from the sender's own store.
        ReportDatabase store = sender.store;
        if (store.hasImmediateRecords()) {
            sender.reportDaily(store.listImmediateRecords());
        }
        if (store.hasExpiredDelayedRecords()) {
            sender.reportDaily(store.listExpiredDelayedRecords());
        }
    }

    /**
     * Queues one alive event a day for each sdk name that Reporter has seen, then sends.
     */
    public static synchronized void reportAlive(Context context) {
        RootReportPrefs pref = new RootReportPrefs(context);
        // Today as eight digits, year then month then day, in the device's time zone; compared
        // with the stored day below.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        ReportDatabase store = ReportDatabase.getInstance(context);
        // Names are stored joined by "%#"; with none stored the split yields one empty name, which
        // the isEmpty check skips.
        for (String sdkName : pref.preferences.getString("report_sdk_names", "").split("%#")) {
            if (TextUtils.isEmpty(sdkName)
                    || today.equals(pref.preferences.getString("report_alive_day_" + sdkName, ""))) {
                continue;
            }
            ReportEvent event = new ReportEvent();
            event.sdkName = sdkName;
            event.sdkVersion = pref.preferences.getString("report_sdk_version_" + sdkName, "");
            event.data = pref.preferences.getString("report_alive_info_extra_" + sdkName, "");
            event.category = 2;
            event.frequency = 1;
            // Event time is kept in seconds, not milliseconds.
            event.time = System.currentTimeMillis() / 1000;
            // The day is stored only when the insert succeeded, so a failed insert is tried again
            // on the next call the same day.
            if (store.insertRecord(event) != -1) {
                pref.editor.putString("report_alive_day_" + sdkName, today);
                pref.editor.commit();
            }
        }
        // Sends at once, so a freshly queued alive event goes out in the same call.
        reportPending(context);
    }
}
