/*
 * Static lookups of device facts for reports: ANDROID_ID, SIM operator, IPv4 address, screen size
 * and connectivity. The telephony, IP and connectivity lookups catch exceptions and fall back to
 * "" or false. getUid and getResolution let exceptions through.
 */
package dxsu.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class DeviceUtils {

    /**
     * The device's ANDROID_ID, or "" without one.
     */
    public static String getUid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getSimOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The operator code can be empty when no SIM is present.
            return tm.getSimOperator();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The first IPv4 address that is not a loopback one, or "".
     */
    public static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces, hence the
            // null check before looping.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // The first match in enumeration order wins, so with Wi-Fi and mobile both up
                    // the result depends on which interface is listed first; IPv6 addresses are
                    // skipped.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Width and height in pixels, as "480*800".
     */
    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The values follow the current orientation, so the same screen gives 480*800 in portrait
        // and 800*480 in landscape.
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // There is no active network info when nothing is connected, which gives false here.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
