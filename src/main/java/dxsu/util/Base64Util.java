/*
 * Forwards to android.util.Base64 with the caller's flags.
 */
package dxsu.util;

import android.util.Base64;

public class Base64Util {

	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}
}
