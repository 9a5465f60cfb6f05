/*
 * Handles one behavior event, run as a Runnable. It fills in the sdk version Reporter stored for
 * the event's sdk name. It stores the event, summing count events into an existing record, and
 * then triggers a send of everything due.
 */
package dxsu.task;

import android.content.Context;

import com.baidu.report.info.ReportEvent;

import dxsu.applist.ReportDatabase;
import dxsu.prefs.RootReportPrefs;
import dxsu.report.ReportManager;

/**
 * Stores a behavior event (counts are summed with a recent one) and sends what is due.
 */
public class BehaviorReportTask implements Runnable {
    private ReportEvent mEvent;
    private Context mContext;

    public BehaviorReportTask(ReportEvent event, Context context) {
        mEvent = event;
        mContext = context;
    }

    public void run() {
        // Empty when no version was ever stored for this sdk name.
        mEvent.sdkVersion = new RootReportPrefs(mContext).preferences.getString(
                "report_sdk_version_" + mEvent.sdkName, "");
        ReportDatabase store = ReportDatabase.getInstance(mContext);
        if (mEvent.isCount) {
            store.accumulateRecord(mEvent);
        } else {
            store.insertRecord(mEvent);
        }
        ReportManager.reportPending(mContext);
    }
}
