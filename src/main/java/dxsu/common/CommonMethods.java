package dxsu.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.eos.Logger;
import com.baidu.eos.api.PluginConfigInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Shared helpers of the plugin loader: files, config, keys, reflection and stats.
 */
public class CommonMethods {
	public static String appKey;
	public static String secKey;
	private static Context appContext;
	private static final List<String> pendingStats = new ArrayList<String>();

	public static void initContext(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
	}

	/** The folders plugins are copied to and backed up in. */
	public static void prepareEnvironment(Context context) {
		initContext(context);
		makeDirs(new File(context.getFilesDir(), ".tmp").getAbsolutePath());
		makeDirs(new File(context.getFilesDir(), ".b").getAbsolutePath());
	}

	public static void logException() {
		Logger.log("exception", new Throwable());
	}

	/** A value of the key=value file in assets, or null. */
	public static String readConfig(Context context, String file, String key) throws Exception {
		Properties properties = new Properties();
		InputStream in = context.getAssets().open(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties.getProperty(key);
	}

	/**
	 * The plugins bundled in assets: each "plugin.<key>=<version>" of pluginloader.cfg whose
	 * assets/<key>.apk exists.
	 */
	public static List<PluginConfigInfo> getLocalSupportPlugins(Context context) {
		List<PluginConfigInfo> plugins = new ArrayList<PluginConfigInfo>();
		try {
			List<String> assets = Arrays.asList(context.getAssets().list(""));
			Properties properties = new Properties();
			InputStream in = context.getAssets().open("pluginloader.cfg");
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			for (String name : properties.stringPropertyNames()) {
				if (name.startsWith("plugin.")) {
					int key = Integer.parseInt(name.substring("plugin.".length()));
					if (assets.contains(key + ".apk")) {
						plugins.add(new PluginConfigInfo(key, properties.getProperty(name)));
					}
				}
			}
		} catch (Exception e) {
			logException();
		}
		return plugins;
	}

	/** The keys set by the host, or else the stored "ak-sk"; empty strings when neither is. */
	public static String[] getAppKeys(Context context) {
		if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(secKey)) {
			return new String[] { appKey, secKey };
		}
		SharedPreferences prefs = context.getSharedPreferences("pluginloader", Context.MODE_PRIVATE);
		String stored = prefs.getString("security_verify_info", "");
		int dash = stored.indexOf('-');
		if (dash <= 0) {
			return new String[] { "", "" };
		}
		return new String[] { stored.substring(0, dash), stored.substring(dash + 1) };
	}

	public static Object callMethodOfClass(Object target, String name, Class<?>[] types,
			Object... args) throws Exception {
		Method method = target.getClass().getMethod(name, types == null ? new Class<?>[0] : types);
		return method.invoke(target, types == null ? new Object[0] : args);
	}

	public static void makeDirs(String path) {
		new File(path).mkdirs();
	}

	public static boolean fileExists(File file) {
		return file != null && file.exists() && (file.isDirectory() || file.length() > 0);
	}

	public static boolean pathExists(String path) {
		return !TextUtils.isEmpty(path) && fileExists(new File(path));
	}

	/** Copies the file; failures are logged, and false returned. */
	public static boolean copyFile(File from, File to) {
		try {
			copy(new FileInputStream(from), new FileOutputStream(to));
			return true;
		} catch (Exception e) {
			logException();
			return false;
		}
	}

	/** Copies the stream to the end and closes both. */
	public static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/** Makes the file readable by all (readable true) or by its owner only. */
	public static void setPermission(String path, boolean readable) {
		new File(path).setReadable(true, !readable);
	}

	/** Queues a stat: its id and params as one JSON line. */
	public static void reportStat(Context context, String id, Map<String, Object> params) {
		initContext(context);
		try {
			JSONObject stat = new JSONObject();
			stat.put("id", id);
			stat.put("time", System.currentTimeMillis());
			if (params != null) {
				stat.put("params", new JSONObject(params));
			}
			synchronized (pendingStats) {
				pendingStats.add(stat.toString());
			}
		} catch (Exception e) {
			logException();
		}
	}

	/** Appends the queued stats to files/.stats. */
	public static void flushStats(Context context) {
		initContext(context);
		if (appContext == null) {
			return;
		}
		synchronized (pendingStats) {
			try {
				FileWriter writer = new FileWriter(new File(appContext.getFilesDir(), ".stats"), true);
				try {
					for (String stat : pendingStats) {
						writer.write(stat + "\n");
					}
				} finally {
					writer.close();
				}
				pendingStats.clear();
			} catch (Exception e) {
				logException();
			}
		}
	}
}
