/*
 * Gathers facts about the device into a string map for request info, and passes the network check
 * on to another helper.
 */
package com.baidu.matt.util;

import android.content.Context;
import android.os.Build;

import java.util.Map;

public class DeviceUtils {

    /**
     * Puts "os" (the Android release), "sdk", "model" and "brand" of the device.
     */
    public static void putDeviceInfo(Map<String, String> info, Context context) {
        // String.valueOf turns a null build field into the text "null", so the map never gets a
        // null value.
        info.put("os", String.valueOf(Build.VERSION.RELEASE));
        info.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        info.put("model", String.valueOf(Build.MODEL));
        info.put("brand", String.valueOf(Build.BRAND));
    }

    public static boolean isNetworkConnected(Context context) {
        return dxsu.util.DeviceUtils.isNetworkConnected(context);
    }
}
