package dxsu.common;

import android.content.Context;
import android.os.Build;

/**
 * The text of a failure report: device, host and plugin, then the stack.
 */
public class ReasonUtils {

	public static String buildReason(Context context, String stack, String pluginPackage) {
		String hostVersion = "";
		try {
			hostVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			CommonMethods.logException();
		}
		return "sdk=" + Build.VERSION.SDK_INT + ", model=" + Build.MODEL + ", host="
				+ context.getPackageName() + " " + hostVersion + ", plugin=" + pluginPackage
				+ "\n" + stack;
	}
}
