/*
 * Works on a background thread: fetches the list over HTTP, compares each entry's version with the
 * one MyDb records for its key, downloads the newer APKs and passes them on one by one. The first
 * exception anywhere ends the whole pass, so later entries wait for the next check.
 */
package com.baidu.eos.api;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.eos.Logger;
import com.baidu.pluginloaderlite.MyDb;

import app.apk.ApkInfo;
import dxsu.common.CommonMethods;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the upgrade address of pluginloader.cfg ("upgrade_url") for newer plugins, a JSON array
 * of {key, version, package, url, size, md5}, downloads each newer one into files/.tmp and hands
 * it to PluginManager.handleNewCloudPlugin. Without an address nothing is asked.
 */
public class CheckUpgradeThread extends Thread {
	private final Context context;
	private final boolean atInit;

	public CheckUpgradeThread(Context context, boolean atInit) {
		this.context = context;
		this.atInit = atInit;
	}

	@Override
	public void run() {
		try {
			String address = CommonMethods.readConfig(context, "pluginloader.cfg", "upgrade_url");
			// A null PluginManager instance means nothing exists yet to take the plugins, so
			// nothing is fetched.
			if (TextUtils.isEmpty(address) || PluginManager.getInstance() == null) {
				return;
			}
			Logger.log("check upgrade, atInit=" + atInit);
			JSONArray plugins = new JSONArray(read(address));
			for (int i = 0; i < plugins.length(); i++) {
				JSONObject plugin = plugins.getJSONObject(i);
				int key = plugin.getInt("key");
				String version = plugin.getString("version");
				ApkInfo recorded = MyDb.getInstance(context).getPluginByID(key);
				// Versions compare as strings, character by character: with "1.2" recorded, "1.3"
				// is downloaded while "1.2" and "1.10" are skipped.
				if (recorded != null && version.compareTo(recorded.versionName) <= 0) {
					continue;
				}
				// The file name joins key and version, e.g. key 7 with version "2.0" gives
				// files/.tmp/7-2.0.
				File target = new File(new File(context.getFilesDir(), ".tmp"), key + "-" + version);
				download(plugin.getString("url"), target);
				ApkInfo info = new ApkInfo(key, true, plugin.optString("package"), version,
						plugin.getString("url"), plugin.optString("md5"));
				info.pkgPath = target.getAbsolutePath();
				PluginManager.getInstance().handleNewCloudPlugin(info, info.downloadUrl,
						plugin.optString("size"));
			}
		} catch (Exception e) {
			Logger.log("check upgrade failed", e);
		}
	}

	private static String read(String address) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fetch(address, out);
		return out.toString("UTF-8");
	}

	private static void download(String address, File target) throws Exception {
		fetch(address, new FileOutputStream(target));
	}

	/**
	 * Copies the response body into out, waiting up to 15 seconds each to connect and to read, and
	 * disconnects even when copying fails.
	 */
	private static void fetch(String address, OutputStream out) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		try {
			CommonMethods.copy(conn.getInputStream(), out);
		} finally {
			conn.disconnect();
		}
	}
}
