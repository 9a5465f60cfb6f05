package dxsu.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.superroot.common.Md5Utils;

import java.util.Locale;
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
            cuid = Md5Utils.md5(DeviceUtils.getUid(context) + "|" + UUID.randomUUID()).toUpperCase(Locale.US);
            prefs.edit().putString("report_cuid", cuid).commit();
        }
        return cuid;
    }
}
