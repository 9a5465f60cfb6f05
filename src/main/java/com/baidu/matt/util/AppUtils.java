package com.baidu.matt.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;

import java.util.List;
import java.util.Map;

public class AppUtils {

    /**
     * The monitor runs in the app's main process only, whose name is the package name: its hooks
     * and records would be doubled by each other process of the app.
     */
    public static boolean canStart(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return context.getPackageName().equals(process.processName);
                }
            }
        }
        return true;
    }

    /**
     * Puts "package", "versionName" and "versionCode" of the app.
     */
    public static void putAppInfo(Map<String, String> info, Context context) {
        info.put("package", context.getPackageName());
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("versionName", String.valueOf(pi.versionName));
            info.put("versionCode", String.valueOf(pi.versionCode));
        } catch (Exception e) {
            LogUtils.error("putAppInfo", e);
        }
    }
}
