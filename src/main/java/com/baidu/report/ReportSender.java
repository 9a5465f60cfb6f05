/*
 * Turns stored report events into JSON objects and uploads them in batches capped near one million
 * characters, deleting a batch's events from the local store only when that batch's upload
 * succeeds. reportDaily looks up a per-sdk type in preferences from the event's category and sdk
 * name, sends the event to one of four builders (alive, app list, behavior, install), and collects
 * the results. The builders share the application context and preferences, and read ids, types and
 * extra info from keys that end with the sdk name.
 */
package com.baidu.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.report.info.ReportEvent;
import dxsu.applist.ReportDatabase;
import dxsu.net.ReportUploader;
import dxsu.prefs.RootReportPrefs;
import dxsu.util.AppUtils;
import dxsu.util.CuidUtils;
import dxsu.util.DeviceUtils;
import dxsu.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sender which can do daily report and daily alive report.
 */
public final class ReportSender {

    private Context mContext;
    private RootReportPrefs mPref;
    private ReportUploader mUploader;
    public ReportDatabase store;

    public ReportSender(Context context) {
        // The application context is kept, so a short-lived context passed in is not held by this
        // sender.
        mContext = context.getApplicationContext();
        // The store is used here only to delete the records of a batch after its upload succeeds.
        store = ReportDatabase.getInstance(mContext);
        mUploader = new ReportUploader(mContext);
        mPref = new RootReportPrefs(mContext);
    }

    /**
     * Uploads the events in batches of up to 1M characters and deletes the
     * uploaded ones from the local store.
     * 
     * @param eventList
     */
    public final void reportDaily(ArrayList<ReportEvent> eventList) {
        // Null or empty input, or a false Logger.canReport, returns before any upload or delete.
        if (eventList == null || eventList.isEmpty()
                || !Logger.canReport(mContext)) {
            return;
        }
        // start upload daily report
        JSONArray json = new JSONArray();
        // Counts characters of each header's toString, not encoded bytes, against a limit of
        // 1,048,576.
        int byteSize = 0;
        // ids of the events to delete after a successful upload
        ArrayList<Integer> idsToDelete = new ArrayList<Integer>();
        Logger.log("doReportDailyLogic start");
        for (ReportEvent event : eventList) {
            // The preference keys below tie category 1 to install, 2 to alive, 3 to behavior and 4
            // to app list; any other category keeps type -1 and is skipped.
            int type = -1;
            if (event.category == 2) {
                type = mPref.preferences.getInt(
                        "report_alive_info_type_" + event.sdkName, -1);
            } else if (event.category == 4) {
                type = mPref.preferences.getInt(
                        "report_applist_info_type_" + event.sdkName, -1);
            } else if (event.category == 3) {
                type = mPref.preferences.getInt(
                        "report_behavior_info_type_" + event.sdkName, -1);
            } else if (event.category == 1) {
                type = mPref.preferences.getInt(
                        "report_install_info_type_" + event.sdkName, -1);
            }
            // Skipped events are not added to idsToDelete, so they remain in the store for a later
            // run.
            if (type == -1) {
                continue;
            }
            JSONObject header = null;
            // build daily alive report info
            if (event.category == 2) {
                header = buildAliveInfo(event, type);
                Logger.log("get one alive " + event.sdkName + ":" + header);
            } else if (event.category == 4) {
                // build daily app list report info
                header = buildAppListInfo(event, type);
                Logger.log("get one applist " + event.sdkName + ":" + header);
            } else if (event.category == 3) {
                // build daily behavior report info
                header = buildBehaviorInfo(event, type);
                Logger.log("get one behavior=" + event.sdkName + ":" + header);
            } else if (event.category == 1) {
                header = buildInstallInfo(event, type);
                Logger.log("get one install=" + event.sdkName + ":" + header);
            }
            if (header != null) {
                int headerSize = header.toString().length();
                // The batch is flushed before the new header is added. For example, with byteSize
                // 1,000,000 and a 60,000-character header, 1,060,000 exceeds 1,048,576, so the
                // current batch is uploaded and this header starts the next batch with byteSize
                // 60,000.
                if (byteSize + headerSize > 1 * 1024 * 1024) {
                    // reached 1M when post data to server
                    if (mUploader.upload(json.toString())) {
                        Logger.log("report one sucess");
                        // delete from local event database
                        store.deleteRecords(idsToDelete);
                    } else {
                        Logger.log("report one failure");
                    }
                    // canReport is checked again after each flush, so a run can stop between
                    // batches; the current header and all later events are then neither sent nor
                    // deleted.
                    if (!Logger.canReport(mContext)) {
                        return;
                    }
                    // The batch state is reset whether or not the upload succeeded.
                    json = new JSONArray();
                    idsToDelete = new ArrayList<Integer>();
                    byteSize = 0;
                }
                byteSize += headerSize;
                idsToDelete.add(event.id);
                json.put(header);
            }
        }

        // A positive byteSize means at least one header was added since the last flush, so the
        // final partial batch is sent here.
        if (byteSize > 0) {
            if (mUploader.upload(json.toString())) { // the last
                Logger.log("report one sucess");
                // delete from local event database
                store.deleteRecords(idsToDelete);
            } else {
                Logger.log("report one failure");
            }
        }
        Logger.log("doReportDailyLogic end");
    }

    /**
     * Build daily install report info.
     * 
     * @param event
     * @return JSONObject
     */
    private JSONObject buildInstallInfo(ReportEvent event, int type) {
        JSONObject jsobHeader = new JSONObject();
        try {
            jsobHeader.put("pkg", mContext.getPackageName());
            jsobHeader.put("uid", DeviceUtils.getUid(mContext));
            jsobHeader.put("cuid", CuidUtils.getCuid(mContext));
            jsobHeader.put("id", event.infoId);
            jsobHeader.put("type", type);
            // The app's display label from the package manager, not its package name.
            jsobHeader.put("name", mContext.getApplicationInfo().loadLabel(
                    mContext.getPackageManager()).toString());
            jsobHeader.put("sdk_name", event.sdkName);
            jsobHeader.put("sdk_version", event.sdkVersion);
            JSONObject jsobData = new JSONObject();
            // Device fields are read from android.os.Build at build time, not from the event.
            jsobData.put("system_version", String.valueOf(Build.VERSION.RELEASE));
            jsobData.put("manufactory", Build.MANUFACTURER);
            jsobData.put("product_module", Build.MODEL);
            jsobData.put("build_id", Build.DISPLAY);
            String sim = DeviceUtils.getSimOperator(mContext);
            // Operator strings of five or more characters are split after the three-digit mcc.
            // For example, "46000" gives mcc "460" and mnc "00", and "310260" gives "310" and
            // "260". Shorter strings give empty values.
            if (!TextUtils.isEmpty(sim) && sim.length() >= 5) {
                jsobData.put("mcc", sim.substring(0, 3));
                jsobData.put("mnc", sim.substring(3));
            } else {
                jsobData.put("mcc", "");
                jsobData.put("mnc", "");
            }
            jsobData.put("channel_id", Logger.getChannelId(mContext));
            jsobData.put("ip", DeviceUtils.getIpAddress());
            jsobData.put("app_version", AppUtils.getAppVersion(mContext));
            jsobData.put("rom", Build.VERSION.RELEASE);
            jsobData.put("resolution", DeviceUtils.getResolution(mContext));
            jsobData.put("client_datetime", event.time);
            // Extra info saved by setExtraInstallInfo is merged last, so an extra key with the
            // same name as a fixed field such as "ip" overwrites it.
            String  extra = mPref.preferences.getString(
            "report_install_info_extra_" + event.sdkName, "");
            putExtraInfo(extra, jsobData);
            jsobHeader.put("data", jsobData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsobHeader;
    }
    
    /**
     * Parses extraInfo as a JSON object and copies each key into json with its value read as a
     * string. An empty string adds nothing; malformed JSON is caught, leaving any keys copied
     * before the failure.
     */
    private static void putExtraInfo(String extraInfo, JSONObject json) {
        if (!TextUtils.isEmpty(extraInfo)) {
            try {
                JSONObject extra = new JSONObject(extraInfo);
                Iterator<String> keys = extra.keys();
                String key = null;
                while (keys.hasNext()) {
                    key = keys.next();
                    String value = extra.getString(key);
                    json.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike install and behavior, the id comes from preferences for this sdk name rather than
     * from the event.
     */
    private JSONObject buildAliveInfo(ReportEvent event, int type) {
        JSONObject jsobHeader = new JSONObject();
        try {
            jsobHeader.put("pkg", mContext.getPackageName());
            jsobHeader.put("uid", DeviceUtils.getUid(mContext));
            jsobHeader.put("cuid", CuidUtils.getCuid(mContext));
            jsobHeader.put("id", mPref.preferences.getString(
                    "report_alive_info_id_" + event.sdkName, ""));
            jsobHeader.put("type", type);
            jsobHeader.put("name", mContext.getApplicationInfo().loadLabel(
                    mContext.getPackageManager()).toString());
            jsobHeader.put("sdk_name", event.sdkName);
            jsobHeader.put("sdk_version", event.sdkVersion);
            JSONObject jsobData = new JSONObject();
            jsobData.put("app_version", AppUtils.getAppVersion(mContext));
            jsobData.put("client_datetime", event.time);
            // The extra fields for alive events come from the event's own data, not from a
            // preferences key.
            putExtraInfo(event.data, jsobData);
            jsobHeader.put("data", jsobData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsobHeader;
    }

    /**
     * Device fields go into the header itself here, and the payload goes under "data".
     */
    private JSONObject buildBehaviorInfo(ReportEvent event, int type) {
        JSONObject jsobHeader = new JSONObject();
        JSONObject jsobData = new JSONObject();
        try {
            jsobHeader.put("pkg", mContext.getPackageName());
            jsobHeader.put("uid", DeviceUtils.getUid(mContext));
            jsobHeader.put("cuid", CuidUtils.getCuid(mContext));
            jsobHeader.put("id", event.infoId);
            jsobHeader.put("type", type);
            jsobHeader.put("name", mContext.getApplicationInfo().loadLabel(
                    mContext.getPackageManager()).toString());
            jsobHeader.put("system_version", String.valueOf(Build.VERSION.RELEASE));
            jsobHeader.put("manufactory", Build.MANUFACTURER);
            jsobHeader.put("product_module", Build.MODEL);
            jsobHeader.put("build_id", Build.DISPLAY);
            jsobHeader.put("build_device", Build.DEVICE);
            jsobHeader.put("build_host", Build.HOST);
            jsobHeader.put("build_product", Build.PRODUCT);
            jsobHeader.put("build_v_codename", Build.VERSION.CODENAME);
            jsobHeader.put("build_v_incremental", Build.VERSION.INCREMENTAL);
            jsobHeader.put("build_board", Build.BOARD);
            // Build.HARDWARE exists only from API 8 (FROYO), so older devices send an empty value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                jsobHeader.put("build_hardware", Build.HARDWARE);
            else
                jsobHeader.put("build_hardware", "");
            jsobHeader.put("rom", Build.VERSION.RELEASE);
            jsobHeader.put("resolution", DeviceUtils.getResolution(mContext));
            jsobHeader.put("sdk_name", event.sdkName);
            jsobHeader.put("sdk_version", event.sdkVersion);
            jsobHeader.put("time", event.time);
            // JSON events have their data parsed into an object, and an empty string gives an
            // empty object. Other events store the raw string under "count": for example,
            // reportBehaviorCountOnce with 3 gives "3.0", while reportBehaviorOnce text is also
            // stored as "count".
            if (event.isJson) {
                if (TextUtils.isEmpty(event.data)) {
                    jsobData = new JSONObject();
                } else {
                    // Malformed JSON throws here and is caught below, so the header is returned
                    // without a "data" key while every earlier field is kept.
                    jsobData = new JSONObject(event.data);
                }
            } else {
                jsobData.put("count", event.data);
            }
            jsobHeader.put("data", jsobData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsobHeader;
    }

    /**
     * The app list data is stored as the raw string in the header, without parsing, and the id
     * comes from preferences for this sdk name.
     */
    private JSONObject buildAppListInfo(ReportEvent event, int type) {
        JSONObject jsobHeader = new JSONObject();
        try {
            jsobHeader.put("pkg", mContext.getPackageName());
            jsobHeader.put("uid", DeviceUtils.getUid(mContext));
            jsobHeader.put("cuid", CuidUtils.getCuid(mContext));
            jsobHeader.put("id", mPref.preferences.getString(
                    "report_applist_info_id_" + event.sdkName, ""));
            jsobHeader.put("type", type);
            jsobHeader.put("name", mContext.getApplicationInfo().loadLabel(
                    mContext.getPackageManager()).toString());
            jsobHeader.put("sdk_name", event.sdkName);
            jsobHeader.put("sdk_version", event.sdkVersion);
            // A null event.data would leave the "data" key absent, because JSONObject.put with a
            // null value removes the key.
            jsobHeader.put("data", event.data);
            jsobHeader.put("time", event.time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsobHeader;
    }
}
