package dxsu.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Log and switches of the report SDK.
 */
public class Logger {
    private static final String TAG = "RootReport";

    public static boolean debugMode = false;

    /**
     * The debug switch: the preference "report_debug" in "root_report".
     */
    public static boolean readDebugMode(Context context) {
        return context.getSharedPreferences("root_report", Context.MODE_PRIVATE)
                .getBoolean("report_debug", false);
    }

    /**
     * Reports are sent only while a network is connected.
     */
    public static boolean canReport(Context context) {
        return DeviceUtils.isNetworkConnected(context);
    }

    public static void log(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }

    /**
     * The application's meta-data "com.baidu.report.CHANNEL", or "" without one.
     */
    public static String getChannelId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.get("com.baidu.report.CHANNEL") != null) {
                return String.valueOf(meta.get("com.baidu.report.CHANNEL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
