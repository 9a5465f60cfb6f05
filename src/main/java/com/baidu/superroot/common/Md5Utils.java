package com.baidu.superroot.common;

import java.security.MessageDigest;

public class Md5Utils {

	/**
	 * Lower-case hex MD5 of the UTF-8 text, or "" for null.
	 */
	public static String md5(String text) {
		if (text == null) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
