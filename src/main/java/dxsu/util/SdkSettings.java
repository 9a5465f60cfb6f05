package dxsu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Settings of the report SDK: the upload address and the sdk type. Each is read from the
 * preferences "report_sdk_settings" ("upload_url", "sdk_type") and falls back to the
 * application's meta-data "com.baidu.report.UPLOAD_URL" and "com.baidu.report.SDK_TYPE".
 */
public class SdkSettings {
    public static final int DEFAULT_SDK_TYPE = 0;

    public static String uploadUrl;
    public static int sdkType = DEFAULT_SDK_TYPE;
    private static boolean sLoaded;

    /**
     * Reads the settings once; force reads them again.
     */
    public static synchronized void load(Context context, boolean force) {
        if (sLoaded && !force) {
            return;
        }
        Bundle meta = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (meta == null) {
            meta = new Bundle();
        }
        SharedPreferences prefs = context.getSharedPreferences("report_sdk_settings",
                Context.MODE_PRIVATE);
        uploadUrl = prefs.getString("upload_url", meta.getString("com.baidu.report.UPLOAD_URL"));
        sdkType = prefs.getInt("sdk_type", meta.getInt("com.baidu.report.SDK_TYPE", DEFAULT_SDK_TYPE));
        sLoaded = true;
    }
}
