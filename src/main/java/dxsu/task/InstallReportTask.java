/*
 * Handles one install event for an sdk. It checks the store for an unsent install of the same sdk
 * before inserting, so a retry never queues a second one. After sending it checks again and
 * records success in the preferences only once nothing is left waiting.
 */
package dxsu.task;

import android.content.Context;

import com.baidu.report.info.ReportEvent;

import dxsu.applist.ReportDatabase;
import dxsu.prefs.RootReportPrefs;
import dxsu.report.ReportManager;

/**
 * Stores the install event unless one of the same sdk waits already, sends, and marks the
 * install as sent once none waits any more.
 */
public class InstallReportTask implements Runnable {
    private ReportEvent mEvent;
    private Context mContext;

    public InstallReportTask(ReportEvent event, Context context) {
        mEvent = event;
        mContext = context;
    }

    public void run() {
        RootReportPrefs pref = new RootReportPrefs(mContext);
        mEvent.sdkVersion = pref.preferences.getString("report_sdk_version_" + mEvent.sdkName, "");
        ReportDatabase store = ReportDatabase.getInstance(mContext);
        // Skips the insert while an earlier install event of this sdk is still unsent, so repeated
        // runs queue at most one.
        if (!hasPendingInstall(store)) {
            store.insertRecord(mEvent);
        }
        ReportManager.reportPending(mContext);
        // Still waiting means the send failed; the success flag stays unset, and a later run sends
        // the record already queued.
        if (!hasPendingInstall(store)) {
            pref.editor.putBoolean("send_install_info_success_" + mEvent.sdkName, true);
            pref.editor.commit();
        }
    }

    private boolean hasPendingInstall(ReportDatabase store) {
        for (ReportEvent event : store.listImmediateRecords()) {
            // Category 1 marks install events; other categories do not count.
            if (event.category == 1 && mEvent.sdkName.equals(event.sdkName)) {
                return true;
            }
        }
        return false;
    }
}
