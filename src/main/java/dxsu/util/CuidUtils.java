package dxsu.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.UUID;

public class CuidUtils {

    /**
     * The client's id: an MD5 made once from the device id and a random part, then kept in the
     * preference "report_cuid".
     */
    public static synchronized String getCuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("root_report", Context.MODE_PRIVATE);
        String cuid = prefs.getString("report_cuid", null);
        if (cuid == null) {
            cuid = md5(DeviceUtils.getUid(context) + "|" + UUID.randomUUID());
            prefs.edit().putString("report_cuid", cuid).commit();
        }
        return cuid;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
