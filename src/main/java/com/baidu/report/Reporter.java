package com.baidu.report;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.report.info.ReportConfigInfo;
import com.baidu.report.info.ReportEvent;
import com.baidu.report.service.ReportService;
import com.baidu.report.service.ReportServiceHelper;

import dxsu.prefs.RootReportPrefs;
import dxsu.report.ReportManager;
import dxsu.task.BehaviorReportTask;
import dxsu.task.InitTask;
import dxsu.task.InstallReportTask;
import dxsu.util.Logger;
import dxsu.util.SdkSettings;
import dxsu.util.TaskExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * Report line SDK used public class.<br>
 * Standard usage as follows:<br>
 * 1.Obtain Reporter instance:<br>
 * Reporter reporter =
 * Reporter.getInstance("reporter_demo_sdk_name", getApplicationContext());<br>
 * 2.Init Reporter with a ReportConfigInfo:<br>
 * reporter.init(info);<br>
 * 3.Report one behavior info:<br>
 * reporter.reportBehaviorOnce(...);<br>
 * or reporter.reportBehaviorCountOnce(...);<br>
 * or reporter.reportBehaviorOnceDaily(...);<br>
 * or reporter.reportBehaviorCountDaily(...);<br>
 */
public class Reporter {
    /**
     * One Reporter per sdk name. The map is only touched inside the synchronized getInstance,
     * since a HashMap is not safe for concurrent writes.
     */
    private static Map<String, Reporter> INSTANCES = new HashMap<String, Reporter>();

    private Context mContext;
    private String mSdkName;
    private RootReportPrefs mPref;

    private Reporter(Context context, String sdkName) {
        // The application context is kept so that a cached instance never holds on to an activity.
        mContext = context.getApplicationContext();
        mPref = new RootReportPrefs(mContext);
        mSdkName = sdkName;
        // remember every sdk name, each one followed by "%#"
        String sdkNames = mPref.preferences.getString("report_sdk_names", "");
        // The append is skipped when the name is already one of the stored names. The string
        // only ever grows and is never cleared here.
        if (!("%#" + sdkNames).contains("%#" + sdkName + "%#")) {
            mPref.editor.putString("report_sdk_names", sdkNames + sdkName + "%#");
            mPref.editor.commit();
        }
    }

    /**
     * Obtain Reporter instance.
     * 
     * @param sdkName name of the reporting sdk
     * @param context any context
     * @return Reporter, or null if sdkName is empty or context is null
     */
    public static synchronized Reporter getInstance(String sdkName,
            Context context) {
        // Returns null for an empty name or a null context. A repeated name returns the cached
        // instance, and the context passed on later calls is ignored.
        Reporter reporter = null;
        if (!TextUtils.isEmpty(sdkName) && context != null) {
            reporter = INSTANCES.get(sdkName);
            if (reporter == null) {
                reporter = new Reporter(context, sdkName);
                INSTANCES.put(sdkName, reporter);
            }
        }
        return reporter;
    }

    /**
     * Stores the config for this sdk name, starts alive reporting and queues
     * the install event.<br>
     * Info ids are only stored when they are not empty.
     * 
     * @param info
     */
    public void init(ReportConfigInfo info) {
        // Info ids overwrite the stored value only when non-empty, so an earlier id survives a
        // later init with an empty one. Types and sdk version are always overwritten. A null info
        // throws.
        if (!TextUtils.isEmpty(info.aliveInfoId)) {
            mPref.editor.putString("report_alive_info_id_" + mSdkName,
                    info.aliveInfoId);
            mPref.editor.commit();
        }
        // ReportSender reads these types with a default of -1 and skips events of that category.
        // Events sent before init has stored a type stay in the local store unsent.
        mPref.editor.putInt("report_alive_info_type_" + mSdkName,
                info.aliveInfoType);
        mPref.editor.commit();
        if (!TextUtils.isEmpty(info.appListInfoId)) {
            mPref.editor.putString("report_applist_info_id_" + mSdkName,
                    info.appListInfoId);
            mPref.editor.commit();
        }
        mPref.editor.putInt("report_applist_info_type_" + mSdkName,
                info.appListInfoType);
        mPref.editor.commit();
        if (!TextUtils.isEmpty(info.installInfoId)) {
            mPref.editor.putString("report_install_info_id_" + mSdkName,
                    info.installInfoId);
            mPref.editor.commit();
        }
        mPref.editor.putInt("report_install_info_type_" + mSdkName,
                info.installInfoType);
        mPref.editor.commit();
        mPref.editor.putInt("report_behavior_info_type_" + mSdkName,
                info.behaviorInfoType);
        mPref.editor.commit();
        mPref.editor.putString("report_sdk_version_" + mSdkName,
                info.sdkVersion);
        mPref.editor.commit();

        // read the debug switch
        Logger.debugMode = Logger.readDebugMode(mContext);
        SdkSettings.load(mContext, false);
        if (ReportManager.isNonDefaultSdkType()) {
            ReportServiceHelper.getInstance(mContext)
                    .startAlive();
        } else {
            // start this report service
            Intent intent = new Intent(mContext,
                    ReportService.class);
            intent.setAction("com.baidu.report.alive");
            mContext.startService(intent);
        }
        // Must follow the install id commit above, because reportInstallInfo reads the id from
        // preferences.
        reportInstallInfo();
        TaskExecutor.getInstance().execute(new InitTask(mContext));
    }

    /**
     * Extra info for install report event.
     * 
     * @param extraInfo
     */
    public void setExtraInstallInfo(String extraInfo) {
        // A null extra is stored as "", which putExtraInfo treats as nothing to add.
        if (extraInfo == null) {
            extraInfo = "";
        }
        mPref.editor.putString("report_install_info_extra_" + mSdkName,
                extraInfo);
        mPref.editor.commit();
    }

    /**
     * Extra info for alive report event.
     * 
     * @param extraInfo
     */
    public void setExtraAliveInfo(String extraInfo) {
        if (extraInfo == null) {
            extraInfo = "";
        }
        mPref.editor.putString("report_alive_info_extra_" + mSdkName,
                extraInfo);
        mPref.editor.commit();
    }

    /**
     * Queues the install event unless it has already been sent successfully.
     */
    private void reportInstallInfo() {
        // The success flag is not set here. Every init queues the event again until something else
        // stores true.
        if (!mPref.preferences.getBoolean(
                "send_install_info_success_" + mSdkName, false)) {
            ReportEvent event = new ReportEvent();
            event.sdkName = mSdkName;
            event.infoId = mPref.preferences.getString(
                    "report_install_info_id_" + mSdkName, "");
            // Frequency 1 is once and 2 is daily. Category 1 is install and 3 is behavior;
            // ReportSender also handles 2 (alive) and 4 (app list).
            event.frequency = 1;
            event.category = 1;
            // Seconds, not milliseconds: 1700000000123 ms becomes 1700000000.
            event.time = System.currentTimeMillis() / 1000;
            event.isCount = false;
            TaskExecutor.getInstance().execute(new InstallReportTask(event, mContext));
        }
    }

    /**
     * Report behavior info report event once.
     * 
     * @param id behavior info id.
     * @param data Additional info.
     */
    public void reportBehaviorOnce(String id, String data) {
        // A null data is sent as "".
        if (data == null) {
            data = "";
        }
        ReportEvent event = new ReportEvent();
        event.sdkName = mSdkName;
        event.infoId = id;
        event.data = data;
        event.frequency = 1;
        event.category = 3;
        event.time = System.currentTimeMillis() / 1000;
        event.isCount = false;
        TaskExecutor.getInstance().execute(new BehaviorReportTask(event, mContext));
    }

    /**
     * Report behavior count report event once.
     * 
     * @param id behavior info id.
     * @param count Count value.
     */
    public void reportBehaviorCountOnce(String id, double count) {
        ReportEvent event = new ReportEvent();
        event.sdkName = mSdkName;
        event.infoId = id;
        // The count travels as text, e.g. 3 becomes "3.0". ReportSender places it under "count".
        event.data = String.valueOf(count);
        event.frequency = 1;
        event.category = 3;
        event.isCount = true;
        event.time = System.currentTimeMillis() / 1000;
        TaskExecutor.getInstance().execute(new BehaviorReportTask(event, mContext));
    }

    /**
     * Report behavior info report event daily.
     * 
     * @param id behavior info id.
     * @param data Additional info.
     */
    public void reportBehaviorOnceDaily(String id, String data) {
        if (data == null) {
            data = "";
        }
        ReportEvent event = new ReportEvent();
        event.sdkName = mSdkName;
        event.infoId = id;
        event.data = data;
        event.frequency = 2;
        event.category = 3;
        event.isCount = false;
        event.time = System.currentTimeMillis() / 1000;
        TaskExecutor.getInstance().execute(new BehaviorReportTask(event, mContext));
    }

    /**
     * Report behavior count report event daily.
     * 
     * @param id behavior info id.
     * @param count Count value.
     */
    public void reportBehaviorCountDaily(String id, double count) {
        ReportEvent event = new ReportEvent();
        event.sdkName = mSdkName;
        event.infoId = id;
        event.data = String.valueOf(count);
        event.frequency = 2;
        event.category = 3;
        event.isCount = true;
        event.time = System.currentTimeMillis() / 1000;
        TaskExecutor.getInstance().execute(new BehaviorReportTask(event, mContext));
    }

    /**
     * Report behavior json report event once.
     * 
     * @param id behavior info id.
     * @param data Additional info.Format:{key1:value1, key2:value2, ...}
     */
    public void reportBehaviorJsonOnce(String id, String data) {
        if (data == null) {
            data = "";
        }
        ReportEvent event = new ReportEvent();
        event.sdkName = mSdkName;
        event.infoId = id;
        event.data = data;
        // ReportSender parses data as a JSON object. Empty data gives {}. Unparseable data leaves
        // the header without a "data" field.
        event.isJson = true;
        event.frequency = 1;
        event.category = 3;
        event.time = System.currentTimeMillis() / 1000;
        event.isCount = false;
        TaskExecutor.getInstance().execute(new BehaviorReportTask(event, mContext));
    }

    /**
     * Report behavior json report event daily.
     * 
     * @param id behavior info id.
     * @param data Additional info.Format:{key1:value1, key2:value2, ...}
     */
    public void reportBehaviorJsonDaily(String id, String data) {
        if (data == null) {
            data = "";
        }
        ReportEvent event = new ReportEvent();
        event.sdkName = mSdkName;
        event.infoId = id;
        event.data = data;
        event.isJson = true;
        event.frequency = 2;
        event.category = 3;
        event.isCount = false;
        event.time = System.currentTimeMillis() / 1000;
        TaskExecutor.getInstance().execute(new BehaviorReportTask(event, mContext));
    }
}
