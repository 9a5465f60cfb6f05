package com.baidu.eos.api;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.eos.ApkBackupUtils;
import com.baidu.eos.LoaderPreferences;
import com.baidu.eos.Logger;
import com.baidu.eos.PluginEnvironment;
import com.baidu.eos.PluginloaderReceiver;
import com.baidu.pluginloaderlite.MyDb;
import com.baidu.pluginloaderlite.api.Callback;

import app.apk.ApkHub;
import app.apk.ApkInfo;
import app.apk.PluginClassLoader;
import dxsu.common.CommonMethods;
import dxsu.common.ReasonUtils;
import dxsu.util.Base64Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide singleton. getInstance returns null until createInstance has run. It ties the
 * plugin records in pluginDb to the APKs loaded in ApkHub.
 */
public class PluginManager {
	private static PluginManager instance;
	private LoaderPreferences preferences;
	private Context context;

	private MyDb pluginDb;
	/**
	 * volatile because worker threads in callEngineMethodAsync read it while init sets it under
	 * the instance lock.
	 */
	private volatile boolean initCalledByHost = false;
	private boolean debugMode = false;

	public boolean isDebugMode() {
		return debugMode;
	}

	private void initDebugMode() {
		if (context != null) {
			try {
				ApplicationInfo info = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				// metaData can be null, and the resulting exception is caught. debugMode then
				// stays false and the config file below decides.
				debugMode = info.metaData.getBoolean("debug");
			} catch (Exception e) {
				CommonMethods.logException();
			}

			if (!debugMode) {
				try {
					String config = CommonMethods.readConfig(context,
							"pluginloader.cfg", "debug");
					if ("true".equals(config)) {
						debugMode = true;
					}
				} catch (Exception e2) {
					CommonMethods.logException();
				}
			}
		}
	}

	private PluginManager(Context context) {
		Logger.log("Constructor");
		this.context = context;
		pluginDb = MyDb.getInstance(context);
		preferences = new LoaderPreferences(context);
		this.initDebugMode();
		CommonMethods.initContext(context);
	}

	public static PluginManager getInstance() {
		return instance;
	}

	/**
	 * Nothing changes unless both values are non-empty. They are stored joined as "ak-sk".
	 */
	public void setSecurityVerifyInfo(String ak, String sk) {
		if (!TextUtils.isEmpty(ak) && !TextUtils.isEmpty(sk)) {
			CommonMethods.appKey = ak;
			CommonMethods.secKey = sk;
			preferences.editor.putString("security_verify_info", ak + "-" + sk);
			preferences.editor.commit();
		}
	}

	/**
	 * Only the first call builds the instance; later calls ignore their context. The application
	 * context is kept so the singleton does not hold an Activity.
	 */
	public synchronized static PluginManager createInstance(Context context) {
		Logger.log("instance=" + instance);
		if (instance == null) {
			instance = new PluginManager(context.getApplicationContext());
		}
		return instance;
	}

	// ---------public api的函数------------
	public void initWithoutCallback() {
		init(null);
	}

	/**
	 * Only the first call registers receivers and starts loading, and its callback fires on the
	 * worker thread once loading ends. Later calls fire the callback at once on the caller's
	 * thread.
	 */
	public synchronized void init(final Callback callback) {

		CommonMethods.prepareEnvironment(context);
		CommonMethods.reportStat(context, "700003006", null);

		Logger.log("initCalledByHost=" + initCalledByHost);
		if (initCalledByHost) {
			if (callback != null) {
				callback.onEnd();
			}
			CommonMethods.reportStat(context, "700003007", null);
			return;
		}
		context.registerReceiver(new PluginloaderReceiver(), new IntentFilter(
				"android.intent.action.ACTION_SHUTDOWN"));
		context.registerReceiver(new PluginloaderReceiver(), new IntentFilter(
				"android.intent.action.QUICKBOOT_POWEROFF"));

		initCalledByHost = true;
		List<ApkInfo> allPlugins = pluginDb.getAllPlugins();
		for (ApkInfo apkinfo : allPlugins) {
			String dataDir;
			try {
				dataDir = context.getFilesDir().getCanonicalPath();
			} catch (IOException e) {
				e.printStackTrace();
				dataDir = null;
			}
			if (dataDir != null) {
				// Per-plugin data directory: key 5 gives <files dir>/.5, with a lib subfolder.
				apkinfo.dataDir = dataDir + "/." + apkinfo.key;
				CommonMethods.makeDirs(apkinfo.dataDir + "/lib");
			}
		}

		// init returns before any plugin is loaded; callers learn of completion only through the
		// callback.
		Thread initThread = new Thread() {
			@Override
			public void run() {
				super.run();
				pluginDb.deletePluginIfAPKNotExist();
				pluginDb.clearGongfangLower23();
				Logger.log("init Thread run");
				Logger.log("preferences.isInitOnce()="+preferences.sharedPreferences.getBoolean("init_once", false));
				List<PluginConfigInfo> localSupportPlugins = CommonMethods
						.getLocalSupportPlugins(context);

				Logger.log("local support plugins=" + localSupportPlugins);
				// The flag is committed before any plugin loads, so a crash during the first load
				// still takes the else branch on the next start.
				if (!preferences.sharedPreferences.getBoolean("init_once", false)) {
					preferences.editor.putBoolean("init_once", true);
					preferences.editor.commit();
					for (PluginConfigInfo pluginConfigInfo : localSupportPlugins) {
						// 5号插件低于2.3版本时不加载
						if (pluginConfigInfo.pluginKey == 5) {
							// Plugin 5 is skipped when its version string sorts below "2.3".
							if (pluginConfigInfo.version.compareTo("2.3") < 0) {
								continue;
							}
						}
						loadPluginFromAssets(pluginConfigInfo.pluginKey,
								pluginConfigInfo.version);
					}
				} else {
					// Runs before the records are read below, so the list reflects the reset
					// statuses.
					pluginDb.setLoadStatusFromFailToInit();
					List<ApkInfo> allPlugins = pluginDb.getAllPlugins();
					Logger.log("allPlugins="+allPlugins);
					for (ApkInfo oldApkInfo : allPlugins) {
						// 5号插件低于2.3版本时不加载
						if (oldApkInfo.key == 5) {
							if (oldApkInfo.versionName
									.compareTo("2.3") < 0) {
								continue;
							}
						}
						// Plugins that already have a record are dropped from the asset list, so
						// the asset loop below installs only new ones. This depends on
						// PluginConfigInfo equality matching on the key. A recorded plugin 5 below
						// 2.3 is skipped before this removal, so it stays in the list and reaches
						// the asset loop.
						localSupportPlugins.remove(new PluginConfigInfo(
								oldApkInfo.key));
						
						// Backup is on unless the preference was explicitly set to false. Example:
						// key 5, version 2.4 is backed up as files/.b/5-2.4.
						if (preferences.sharedPreferences.getBoolean("backup_apk", true)) {
							File backupDir = new File(context.getFilesDir(), ".b");
							if (!backupDir.exists())
								backupDir.mkdir();
							File oldFile = new File(oldApkInfo.pkgPath);
							File backupFile = new File(backupDir, oldApkInfo.key
									+ "-" + oldApkInfo.versionName);
							
							if(!CommonMethods.fileExists(backupDir)){
								CommonMethods.copyFile(oldFile, backupFile);
							}
							ApkBackupUtils.backup(oldFile, backupFile);
						}
						loadPlugin(oldApkInfo.key,
								oldApkInfo.versionName);
					}
					for (PluginConfigInfo pluginConfigInfo : localSupportPlugins) {
						loadPluginFromAssets(pluginConfigInfo.pluginKey,
								pluginConfigInfo.version);
					}
				}
				
				// The callback fires right after the upgrade thread starts, not after it finishes.
				CheckUpgradeThread checkUpgradeThread = new CheckUpgradeThread(
						context,true);
				checkUpgradeThread.start();
				if (callback != null) {
					callback.onEnd();
				}
				CommonMethods.reportStat(context, "700003007", null);
			}
		};
		initThread.start();
	}

	/**
	 * Copies assets/<key>.apk to files/.tmp/<key>-<version> (key 3, "1.0" gives 3.apk and
	 * .tmp/3-1.0), records it, then loads from the record. With an empty version nothing is
	 * copied, and loading happens only if a record already exists. Copy errors are only logged.
	 */
	private void loadPluginFromAssets(int pluginKey, String pluginVersion) {

		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		long currentTimeMillis = System.currentTimeMillis();
		ApkInfo pluginRecord;
		boolean loadPluginSuc;
		// The copied flag is kept per key, not per version. Once set, a different bundled version
		// for the same key is not copied again.
		boolean copied = pluginDb.isPluginLocalApkCopied(pluginKey);
		Logger.log("isPluginLocalApkCopied=" + copied);
		if (!copied) {
			try {
				if (!TextUtils.isEmpty(pluginVersion)) {
					File tmpDir = new File(context.getFilesDir(), ".tmp");
					if (!tmpDir.exists()) {
						tmpDir.mkdir();
					}

					File targetFile = new File(tmpDir, pluginKey + "-"
					        + pluginVersion);
					fileOutputStream = new FileOutputStream(targetFile);

					inputStream = this.context.getAssets().open(
							pluginKey + ".apk");
					byte[] buffer = new byte[1024 * 8];
					int length = 0;
					while ((length = inputStream.read(buffer)) != -1) {
						fileOutputStream.write(buffer, 0, length);
					}
					fileOutputStream.flush();

					CommonMethods.setPermission(targetFile.getAbsolutePath(),
							true);
					Logger.log("file: " + targetFile.getAbsolutePath()
							+ ", length=" + targetFile.length());
					// Written only after the full copy is flushed, so a failed copy leaves no
					// record pointing to a partial file.
					pluginDb.insertOrUpdatePluginRecord(new ApkInfo(pluginKey,
							pluginVersion, targetFile.getAbsolutePath()));
					
					pluginDb.updatePluginLocalApkCopied(pluginKey);
					if (preferences.sharedPreferences.getBoolean("backup_apk", true)) {
						File backupDir = new File(context.getFilesDir(), ".b");
						if (!backupDir.exists())
							backupDir.mkdir();
						File backupFile = new File(backupDir, pluginKey + "-"
								+ pluginVersion);
						CommonMethods.copyFile(targetFile, backupFile);
						ApkBackupUtils.backup(targetFile, backupFile);
					}
				}
			}catch(Exception e){
				CommonMethods.logException();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Logger.log(e.getMessage(), e);
					}
				}
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						Logger.log(e.getMessage(), e);
					}				}
			}
		}

		// Re-reads the record, which may point to a later cloud APK rather than the asset copy.
		// pluginVersion is used only in reports; initPlugin loads whatever the record names.
		pluginRecord = pluginDb.getPluginByID(pluginKey);
		if (pluginRecord != null
		        && CommonMethods.pathExists(pluginRecord.pkgPath)) {
			loadPluginSuc = this.loadPlugin(pluginKey, pluginVersion);
			if (loadPluginSuc) {
				pluginDb.updatePluginToForeground(pluginKey);
			}
			Logger.log("cose time：" + (System.currentTimeMillis()-currentTimeMillis) + ", loadPluginSuc="
			        + loadPluginSuc);
		}
	}

	private synchronized boolean loadPlugin(int pluginKey, String pluginVersion) {
		return this.initPlugin(pluginKey, pluginVersion, null);
	}

	/**
	 * Report status codes are 1 no record, 3 file missing, 4 hub load failed, 5 keys missing, 9
	 * engine class missing, 6 init returned false, 7 exception, and 0 success. Failures from a
	 * missing file onward store init status -1, which callEngineMethodAsync treats as final.
	 */
	private synchronized boolean initPlugin(int pluginKey,
			String pluginVersion, String cloudApkSize) {
		Logger.log("initPlugin in pluginKey=" + pluginKey);
		boolean suc = false;
		boolean isCloudPluginUpdate = false;
		if (!TextUtils.isEmpty(cloudApkSize)) {
			isCloudPluginUpdate = true;
		}
		// With cloudApkSize set, this is a reload of the previous version after a failed cloud
		// update. It proceeds only if the stored init status is 1, and otherwise returns false
		// without reporting.
		if (!isCloudPluginUpdate || pluginDb.getPluginInitStatusByPluginKey(pluginKey) == 1) {
			ApkInfo apkInfo = pluginDb.getPluginByID(pluginKey);
			if (apkInfo == null) {
				Logger.log("loadedPluginDB.getPluginByID(pluginKey) is null");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("status", 1);
				params.put("plugin_key", pluginKey + "");
				params.put("plugin_ver", pluginVersion);
				if (!isCloudPluginUpdate) {
					CommonMethods.reportStat(context, "700103001", params);
				}
				return suc;
			}
			File newFile = new File(apkInfo.pkgPath);
			Logger.log(newFile.getAbsolutePath());
			if (!CommonMethods.fileExists(newFile)) {
				Logger.log("!new File(apkInfo.pkgPath).exists()");
				pluginDb.updatePluginInitStatus(pluginKey, -1);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("status", 3);
				params.put("plugin_key", pluginKey + "");
				params.put("plugin_ver", pluginVersion);
				if (!isCloudPluginUpdate) {
					CommonMethods.reportStat(context, "700103001", params);
				} else {
					params.put(
							"reason",
							Base64Util.encodeToString(
									("nowTime:"
											+ System.currentTimeMillis()
											+ ", nowFileInfo: path="
											+ newFile.getAbsolutePath()
											+ ", exists=" + newFile.exists()
											+ ", canRead=" + newFile.canRead()
											+ ", isFile=" + newFile.isFile()
											+ ",length" + newFile.length()
											+ " - " + cloudApkSize).getBytes(),
									Base64.DEFAULT));
					CommonMethods.reportStat(context, "700103003", params);
				}
				return suc;
			}

			PluginEnvironment.prepare(context);
			ApkHub apkHub = ApkHub.getInstance();

			Logger.log("ready to loadAPK");
			boolean loadSuc = apkHub.syncLoadApk(apkInfo, isCloudPluginUpdate);
			if (!loadSuc) {
				pluginDb.updatePluginInitStatus(pluginKey, -1);
				apkHub.unloadApk(apkInfo.pkgPath);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("status", 4);
				params.put("plugin_key", pluginKey + "");
				params.put("plugin_ver", pluginVersion);
				if (!isCloudPluginUpdate) {
					CommonMethods.reportStat(context, "700103001", params);
				} else {
					CommonMethods.reportStat(context, "700103003", params);
				}
				Logger.log("!apkHub.syncLoadApk(apkInfo, reuseOld)");
				return suc;
			}

			try {
				Logger.log("read keys");
				String[] security_keys = CommonMethods.getAppKeys(context);
				// getAppKeys must return at least two entries: the key first, the secret second.
				String ak = security_keys[0], sk = security_keys[1];

				if (TextUtils.isEmpty(ak) || TextUtils.isEmpty(sk)) {
					pluginDb.updatePluginInitStatus(pluginKey, -1);
					apkHub.unloadApk(apkInfo.pkgPath);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("status", 5);
					params.put("plugin_key", pluginKey + "");
					params.put("plugin_ver", pluginVersion);

					if (!isCloudPluginUpdate) {
						CommonMethods.reportStat(context, "700103001", params);
					} else {
						CommonMethods.reportStat(context, "700103003", params);
					}
					Logger.log("TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secKey)");
					return suc;
				}
				Logger.log("appKey=" + ak);
				// Replaced by the hub's entry so classLoader is set. The record written on success
				// is this entry.
				apkInfo = apkHub.loadApkInfo(apkInfo.pkgPath);
				PluginClassLoader pluginClassLoader = (PluginClassLoader) apkInfo.classLoader;

				Class<?> apkEngineImpl = pluginClassLoader
						.findLocalClass("com.baidu.pluginloader.engine.EngineImpl");
				if (apkEngineImpl == null) {
					Logger.log("init failed! Cannot obtain plugin class");
					// Looked up only for the diagnostic reason string.
					Class<?> stringClass = pluginClassLoader
							.findLocalClass("java.lang.String");

					Map<String, Object> params = new HashMap<String, Object>();
					params.put("status", 9);
					params.put("plugin_key", pluginKey + "");
					params.put("plugin_ver", pluginVersion);
					params.put(
							"reason",
							Base64Util.encodeToString(
									(("classloader="
											+ pluginClassLoader + ",StringClass=" + stringClass))
											.getBytes(), Base64.DEFAULT));

					if (!isCloudPluginUpdate) {
						CommonMethods.reportStat(context, "700103001", params);
					} else {
						CommonMethods.reportStat(context, "700103003", params);
					}
					pluginDb.updatePluginInitStatus(pluginKey, -1);
					return suc;

				}
				Method getInstance = apkEngineImpl.getDeclaredMethod(
						"getInstance", Context.class);
				Object apkEngineImplInstance = getInstance.invoke(
						apkEngineImpl, context);

				Logger.log("apkEngineImpl=" + apkEngineImplInstance);

				// A failure here is only logged, and init is still called.
				try {
					CommonMethods.callMethodOfClass(apkEngineImplInstance,
							"setSecurityVerifyInfo", new Class<?>[] {
									String.class, String.class }, ak, sk);
				} catch (Exception e) {
					CommonMethods.logException();
				}

				// If init returns null, unboxing throws and the outer catch reports status 7.
				boolean isInitSuc = (Boolean) CommonMethods
						.callMethodOfClass(apkEngineImplInstance, "init", null);

				if (!isInitSuc) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("status", 6);
					params.put("plugin_key", pluginKey + "");
					params.put("plugin_ver", pluginVersion);
					if (!isCloudPluginUpdate) {
						CommonMethods.reportStat(context, "700103001", params);
					} else {
						CommonMethods.reportStat(context, "700103003", params);
					}
					pluginDb.updatePluginInitStatus(pluginKey, -1);
					apkHub.unloadApk(apkInfo.pkgPath);
					Logger.log("!(Boolean) CommonMethods.callMethodOfClass(apkEngineImpl, init, null)");
					return suc;
				}

			} catch (Exception e) {
				Logger.log("init rtsdk fail", e);
				pluginDb.updatePluginInitStatus(pluginKey, -1);

				String exceptionStack = Logger.stackTraceOf(e);
				String pluginPkg = apkInfo.packageName;
				String reason = ReasonUtils.buildReason(context, exceptionStack,pluginPkg);

				apkHub.unloadApk(apkInfo.pkgPath);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("status", 7);
				params.put("plugin_key", pluginKey + "");
				params.put("plugin_ver", pluginVersion);
				params.put("reason", Base64Util.encodeToString(reason.getBytes(), Base64.DEFAULT));
				if (!isCloudPluginUpdate) {
					CommonMethods.reportStat(context, "700103001", params);
				} else {
					CommonMethods.reportStat(context, "700103003", params);
				}
				return suc;
			}

			// -------------finish init----------------
			apkInfo.initStatus = 1;
			apkInfo.apkParseSuc = 1;
			pluginDb.insertOrUpdatePluginRecord(apkInfo);

			Logger.log("initRTPluginSDK SUC");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("status", 0);
			params.put("plugin_key", pluginKey);
			params.put("plugin_ver", pluginVersion);
			if (!isCloudPluginUpdate) {
				CommonMethods.reportStat(context, "700103001", params);
			} else {
				CommonMethods.reportStat(context, "700103003", params);
			}
			CommonMethods.flushStats(context);
			suc = true;
		}

		return suc;
	}

	/**
	 * Swaps in a downloaded APK. It unloads the running engine, loads and initialises the new one,
	 * then rewrites the record. On a load or init failure it deletes the new file and reloads the
	 * old one. Returns true only on success.
	 */
	public boolean handleNewCloudPlugin(ApkInfo newApkInfo, String cloudApkUrl,
			String cloudApkSize) {
		Logger.log("newCloudPluginCome apkInfo=" + newApkInfo);
		if (newApkInfo == null) {
			return false;
		}

		File file = new File(newApkInfo.pkgPath);
		if (!CommonMethods.fileExists(file)) {
			Logger.log("!file.exists()");

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("status", 1);
			params.put("plugin_key", newApkInfo.key + "");
			params.put("plugin_ver", newApkInfo.versionName);
			params.put(
					"reason",
					Base64Util.encodeToString(
							("nowTime:" + System.currentTimeMillis()
									+ ", nowFileInfo: path="
									+ file.getAbsolutePath() + ", exists="
									+ file.exists() + ", canRead="
									+ file.canRead() + ", isFile="
									+ file.isFile() + ",length"
									+ file.length() + " - " + cloudApkUrl)
									.getBytes(), Base64.DEFAULT));
			CommonMethods.reportStat(context, "700103002", params);
			return false;
		}

		// A record is inserted only when none exists for this key. During an update the stored
		// record still names the old APK until the end of the method, which is what lets
		// initPlugin reload the previous version after a failure.
		if (!pluginDb.isRecordExist(newApkInfo.key)) {
			pluginDb.insertOrUpdatePluginRecord(newApkInfo);
		}

		PluginEnvironment.prepare(context);
		ApkHub apkHub = ApkHub.getInstance();

		// Set before the old engine is unloaded, so callEngineMethodAsync waits (up to 10 s)
		// instead of calling into an unloaded plugin. Every exit path below resets it to 0.
		pluginDb.changePluginUpdatingStatus(newApkInfo.key, 1);
		this.updatePlugin(newApkInfo.packageName);

		boolean loadFromFullPackage = apkHub.syncLoadApk(newApkInfo, true);
		if (!loadFromFullPackage) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("status", 2);
			params.put("plugin_key", newApkInfo.key + "");
			params.put("plugin_ver", newApkInfo.versionName);
			CommonMethods.reportStat(context, "700103002", params);

			Logger.log("!apkHub.syncLoadApk(newPluginSDKPath, ApkInfo.LOAD_MODE_FULL_APK)");
			ApkBackupUtils.clearBackup(file);
			file.delete();
			// initPlugin in cloud mode reloads whatever the record names, which is still the old
			// APK, and only if its stored status is 1.
			this.initPlugin(newApkInfo.key, newApkInfo.versionName, cloudApkSize);
			pluginDb.changePluginUpdatingStatus(newApkInfo.key, 0);
			return false;
		}

		try {
			String[] security_keys = CommonMethods.getAppKeys(context);
			String ak = security_keys[0], sk = security_keys[1];

			if (TextUtils.isEmpty(ak) || TextUtils.isEmpty(sk)) {
				Logger.log("TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secKey)");
				ApkBackupUtils.clearBackup(file);
				file.delete();
				pluginDb.changePluginUpdatingStatus(newApkInfo.key, 0);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("status", 3);
				params.put("plugin_key", newApkInfo.key + "");
				params.put("plugin_ver", newApkInfo.versionName);
				CommonMethods.reportStat(context, "700103002", params);
				return false;
			}

			newApkInfo = apkHub.loadApkInfo(newApkInfo.pkgPath);

			PluginClassLoader pluginClassLoader = (PluginClassLoader) newApkInfo.classLoader;

			Class<?> apkEngineImpl = pluginClassLoader
					.findLocalClass("com.baidu.pluginloader.engine.EngineImpl");
			if (apkEngineImpl == null) {
				Logger.log("cannot load plugin class");

				Class<?> stringClass = pluginClassLoader
						.findLocalClass("java.lang.String");

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("status", 6);
				params.put("plugin_key", newApkInfo.key + "");
				params.put("plugin_ver", newApkInfo.versionName);
				params.put(
						"reason",
						Base64Util.encodeToString(
								("classloader="
			                            + pluginClassLoader + ",StringClass=" + stringClass)
										.getBytes(), Base64.DEFAULT));
				CommonMethods.reportStat(context, "700103002", params);

				ApkBackupUtils.clearBackup(file);
				apkHub.unloadApk(newApkInfo.pkgPath);
				file.delete();
				this.initPlugin(newApkInfo.key, newApkInfo.versionName, cloudApkSize);
				pluginDb.changePluginUpdatingStatus(newApkInfo.key, 0);
				return false;
			}

			Method getInstance = apkEngineImpl.getDeclaredMethod("getInstance",
					Context.class);
			Object apkEngineImplInstance = getInstance.invoke(apkEngineImpl,
					context);

			try {
				CommonMethods.callMethodOfClass(apkEngineImplInstance,
						"setSecurityVerifyInfo", new Class<?>[] { String.class,
								String.class }, ak, sk);
			} catch (Exception e) {
				CommonMethods.logException();
			}

			boolean isInitSuc = (Boolean) CommonMethods.callMethodOfClass(
					apkEngineImplInstance, "init", null);
			if (!isInitSuc) {
				Logger.log("!CommonMethods.callMethodOfClass(apkEngineImpl, init, targetAPKContext)");
				ApkBackupUtils.clearBackup(file);
				this.updatePlugin(newApkInfo.packageName);
				file.delete();
				this.initPlugin(newApkInfo.key, newApkInfo.versionName, cloudApkSize);
				pluginDb.changePluginUpdatingStatus(newApkInfo.key, 0);

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("status", 4);
				params.put("plugin_key", newApkInfo.key + "");
				params.put("plugin_ver", newApkInfo.versionName);
				CommonMethods.reportStat(context, "700103002", params);
				return false;
			}

		} catch (Throwable e) {
			Logger.log(e.getMessage());
			ApkBackupUtils.clearBackup(file);
			this.updatePlugin(newApkInfo.packageName);
			file.delete();
			this.initPlugin(newApkInfo.key, newApkInfo.versionName, cloudApkSize);
			pluginDb.changePluginUpdatingStatus(newApkInfo.key, 0);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("status", 5);
			params.put("plugin_key", newApkInfo.key + "");
			params.put("plugin_ver", newApkInfo.versionName);

			String stackOf = Logger.stackTraceOf(e);
			params.put("reason", Base64Util.encodeToString(
			        stackOf.getBytes(), Base64.DEFAULT));

			CommonMethods.reportStat(context, "700103002", params);
			return false;
		}
		
		Logger.log("newRTSDKCome finish SUC");
		// Read before the new record is written so the old path is still known. The old file is
		// deleted only when the version differs and the write changed at least one row.
		ApkInfo oldApkInfo = pluginDb.getPluginByID(newApkInfo.key);
		Logger.log("old apkinfo=" + oldApkInfo);
		File oldApkFile = null;
		if (oldApkInfo != null
		        && !oldApkInfo.versionName.equals(newApkInfo.versionName)) {
			oldApkFile = new File(oldApkInfo.pkgPath);
		}

		newApkInfo.initStatus = 1;
		newApkInfo.apkParseSuc = 1;
		long insertCount = pluginDb.insertOrUpdatePluginRecord(newApkInfo);

		// The old file is removed only after the new record is written, so a failed write leaves
		// it referenced and in place.
		if (insertCount > 0 && oldApkFile != null && oldApkFile.exists()) {
			ApkBackupUtils.clearBackup(oldApkFile);
			boolean delete = oldApkFile.delete();
			Logger.log("delete old apk suc=" + delete);
		}

		int updateCount = pluginDb.changePluginUpdatingStatus(newApkInfo.key, 0);
		Logger.log("insertOrUpdatePluginRecord =" + insertCount
				+ ", updateCount=" + updateCount);
		CommonMethods.flushStats(context);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("status", 0);
		params.put("plugin_key", newApkInfo.key + "");
		params.put("plugin_ver", newApkInfo.versionName);
		CommonMethods.reportStat(context, "700103002", params);

		return true;
	}

    public void callEngineMethod(int pluginKey, String methodName, Class<?>[] clsParam,
                                 Object... methodParams) {
		this.callEngineMethodAsync(pluginKey, methodName, null, clsParam,
				methodParams);
	}

    /**
     * Runs on a new thread. Outcomes are onEnd(result) or onError with one of these codes: 1 empty
     * method name (reported at once, before the thread), 4 plugin not ready or failed init, 3
     * still updating after 10 s or an unexpected exception, and 2 reflection failures.
     */
    public void callEngineMethodAsync(final int pluginKey, final String methodName,
            final Callback callback, final Class<?>[] clsParam,
            final Object... methodParams) {
	    
		Logger.log("execEngineImpl methodName=" + methodName);

		if (TextUtils.isEmpty(methodName)) {
			Map<String, Object> paramsReason = new HashMap<String, Object>();
			paramsReason.put("status", 1);
			paramsReason.put("plugin_key", pluginKey + "");
			CommonMethods.reportStat(null, "700103007", paramsReason);
			if (callback != null) {
				callback.onError(1);
			}
			return;
		}
		
		Thread asyncExec = new Thread() {
            @Override
            public void run() {
                super.run();
                ApkInfo apkInfo = null;
                String versionName = "";
                try {
                    if (callback != null) {
                        callback.onBegin();
                    }

                    boolean isUpdating = pluginDb.isPluginUpdating(pluginKey);
                    Logger.log("isUpdating=" + isUpdating);
                    if (isUpdating) {
                        long waitBegin = System.currentTimeMillis();
                        // Polls every 300 ms for at most 10 s. If the flag is still set
                        // afterwards, the else branch below answers with onError(3).
                        while (pluginDb.isPluginUpdating(pluginKey)) {
                            if (System.currentTimeMillis() - waitBegin < 10 * 1000) {
                                Logger.log("wait for update...");
                                SystemClock.sleep(300);
                            } else {
                                break;
                            }
                        }
                    }
                    Logger.log("isUpdating=" + isUpdating);

                    if (!pluginDb.isPluginUpdating(pluginKey)) {
                        // Lazy init when the host never called init. init returns quickly because
                        // loading runs on its own thread, and this loop then waits for the result.
                        if (!initCalledByHost) {
                            initWithoutCallback();
                        }
                        PluginEnvironment.prepare(context);
                        ApkHub apkHub = ApkHub.getInstance();
                        int apkParseSuc = 0;
                        long begin = System.currentTimeMillis();
                        // 最多等待30秒，直到插件被加载或初始化失败
                        while (true) {
                            if ((System.currentTimeMillis() - begin) <= 30 * 1000) {
                                Logger.log("waiting...");
                                apkInfo = pluginDb.getPluginByID(pluginKey);
                                if (apkInfo == null) {
                                    SystemClock.sleep(1000);
                                } else {
                                    if (apkHub.getApkInfo(apkInfo.packageName) == null) {
                                        if (apkInfo.initStatus == -1) {
                                            break;
                                        } else {
                                            SystemClock.sleep(1000);
                                        }
                                    } else {
                                        apkParseSuc = 1;
                                        break;
                                    }
                                }
                            } else {
                                break;
                            }
                        }

                        if (apkParseSuc != 1) {
                            Map<String, Object> paramsReason = new HashMap<String, Object>();
                            paramsReason.put("status", 7);
                            paramsReason.put("plugin_key", pluginKey + "");
                            paramsReason.put("plugin_ver", "");
                            paramsReason.put("method", methodName);
                            if (apkInfo == null) {
                                paramsReason.put("reason", Base64Util.encodeToString(
                                        "apkInfo=null".getBytes(), Base64.DEFAULT));
                            } else {
                                paramsReason.put(
                                        "reason",
                                        Base64Util.encodeToString(("apkInfo: " + apkInfo
                                                + ", apkinfo from hub: " + apkHub
                                                .getApkInfo(apkInfo.packageName))
                                                .getBytes(), Base64.DEFAULT));
                            }
                            if (callback != null) {
                                callback.onError(4);
                            }
                            CommonMethods.reportStat(null, "700103007",
                                    paramsReason);
                            return;
                        }

                        // Non-null here, since apkParseSuc is 1 only when a record was found.
                        versionName = apkInfo.versionName;
                        PluginClassLoader pluginClassLoader = (PluginClassLoader) apkHub
                                .getApkInfo(apkInfo.packageName).classLoader;

                        Class<?> apkEngineImpl = pluginClassLoader
                                .findLocalClass("com.baidu.pluginloader.engine.EngineImpl");
                        // A plugin without the engine class yields a null class here. The
                        // resulting exception is caught by the generic catch and reported as
                        // onError(3).
                        Method getInstance = apkEngineImpl.getDeclaredMethod(
                                "getInstance", Context.class);

                        Object apkEngineImplInstance = getInstance.invoke(apkEngineImpl,
                                context);
                        // startPlugin passes no parameter types, the same form used for the
                        // no-argument init and unload calls.
                        Object result = CommonMethods.callMethodOfClass(
                                apkEngineImplInstance, methodName, clsParam, methodParams);

                        Logger.log("CommonMethods.callMethodOfClass result object="
                                + result);

                        Map<String, Object> paramsReason = new HashMap<String, Object>();
                        paramsReason.put("status", 0);
                        paramsReason.put("method", methodName);
                        paramsReason.put("plugin_key", pluginKey + "");
                        paramsReason.put("plugin_ver", versionName);
                        CommonMethods.reportStat(null, "700103007", paramsReason);

                        if (callback != null) {
                            callback.onEnd(result);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(3);
                        }

                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("status", 6);
                        params.put("method", methodName);
                        params.put("plugin_key", pluginKey + "");
                        params.put("plugin_ver", "");
                        CommonMethods.reportStat(null, "700103007", params);
                        return;
                    }

                } catch (NoSuchMethodException e) {
                    Logger.log(e.getMessage(), e);
                    Map<String, Object> paramsReason = new HashMap<String, Object>();
                    paramsReason.put("status", 1);
                    paramsReason.put("method", methodName);
                    paramsReason.put("plugin_key", pluginKey + "");
                    paramsReason.put("plugin_ver", versionName);
                    paramsReason.put("reason",
                            Base64Util.encodeToString(Logger.stackTraceOf(e).getBytes(),
                                    Base64.DEFAULT));
                    CommonMethods.reportStat(null, "700103007",
                            paramsReason);

                    if (callback != null) {
                        callback.onError(2);
                    }
                } catch (InvocationTargetException e) {
                    Logger.log(e.getMessage(), e);
                    Map<String, Object> paramsReason = new HashMap<String, Object>();
                    paramsReason.put("status", 1);
                    paramsReason.put("method", methodName);
                    paramsReason.put("plugin_key", pluginKey + "");
                    paramsReason.put("plugin_ver", versionName);
                    paramsReason.put("reason",
                            Base64Util.encodeToString(Logger.stackTraceOf(e).getBytes(),
                                    Base64.DEFAULT));
                    CommonMethods.reportStat(null, "700103007",
                            paramsReason);

                    if (callback != null) {
                        callback.onError(2);
                    }
                } catch (IllegalAccessException e) {
                    Logger.log(e.getMessage(), e);
                    Map<String, Object> paramsReason = new HashMap<String, Object>();
                    paramsReason.put("method", methodName);
                    paramsReason.put("status", 1);
                    paramsReason.put("plugin_key", pluginKey + "");
                    paramsReason.put("plugin_ver", versionName);
                    paramsReason.put("reason",
                            Base64Util.encodeToString(Logger.stackTraceOf(e).getBytes(),
                                    Base64.DEFAULT));
                    CommonMethods.reportStat(null, "700103007",
                            paramsReason);

                    if (callback != null) {
                        callback.onError(2);
                    }
                } catch (IllegalArgumentException e) {
                    Logger.log(e.getMessage(), e);
                    Map<String, Object> paramsReason = new HashMap<String, Object>();
                    paramsReason.put("status", 1);
                    paramsReason.put("method", methodName);
                    paramsReason.put("plugin_key", pluginKey + "");
                    paramsReason.put("plugin_ver", versionName);
                    paramsReason.put("reason",
                            Base64Util.encodeToString(Logger.stackTraceOf(e).getBytes(),
                                    Base64.DEFAULT));
                    CommonMethods.reportStat(null, "700103007",
                            paramsReason);

                    if (callback != null) {
                        callback.onError(2);
                    }
                } catch (Exception e) {
                    Logger.log(e.getMessage(), e);
                    Map<String, Object> paramsReason = new HashMap<String, Object>();
                    paramsReason.put("status", 5);
                    paramsReason.put("plugin_key", pluginKey + "");
                    paramsReason.put("plugin_ver", versionName);
                    paramsReason.put("method", methodName);
                    paramsReason.put("reason",
                            Base64Util.encodeToString(Logger.stackTraceOf(e).getBytes(),
                                    Base64.DEFAULT));
                    CommonMethods.reportStat(null, "700103007",
                            paramsReason);

                    if (callback != null) {
                        callback.onError(3);
                    }
                }
            }
        };
        asyncExec.start();
	}

	// 无参数地异步调用插件引擎的方法
	public void startPlugin(int key, String methodName) {
		startPlugin(key, methodName, null);
	}
	public void startPlugin(int key, String methodName,
			Callback callback) {
		callEngineMethodAsync(key, methodName, callback, null);
	}

	/**
	 * Unloads the engine of a plugin loaded in the hub and drops its hub entry. The record and APK
	 * file are left untouched. This is a silent no-op when the plugin is not loaded.
	 */
	public void updatePlugin(String packageName) {
		Logger.log("updatePlugin packageName=" + packageName);
		try {
			if (TextUtils.isEmpty(packageName)) {
				return;
			}

			ApkHub apkHub = ApkHub.getInstance();
			if (apkHub == null) {
				return;
			}

			ApkInfo apkinfo = apkHub.getApkInfo(packageName);
			if (apkinfo == null) {
				return;
			}

			PluginClassLoader pluginClassLoader = (PluginClassLoader) apkinfo.classLoader;

			Class<?> apkEngineImpl = pluginClassLoader.findLocalClass("com.baidu.pluginloader.engine.EngineImpl");
			Method getInstance = apkEngineImpl.getDeclaredMethod("getInstance",
					Context.class);
			Object apkEngineImplInstance = getInstance.invoke(apkEngineImpl,
					context);
			if (apkEngineImplInstance == null) {
				return;
			}

			Object result = CommonMethods.callMethodOfClass(
					apkEngineImplInstance, "unload", null);

			Logger.log("CommonMethods.callMethodOfClass result object="
					+ result);

			apkHub.removeApkInfo(packageName);
		} catch (Exception e) {
			Logger.log(e.getMessage(), e);
		}
	}

	/**
	 * 调用插件的unload，删除插件记录和APK文件
	 * @param packageName 插件的包名
	 * @param pluginVersion 插件的版本
	 */
	public void unloadPlugin(final String packageName, final String pluginVersion) {
		Logger.log("unloadPlugin packageName=" + packageName);
		new Thread() {
			@Override
			public void run() {
				super.run();

				try {
					if (TextUtils.isEmpty(packageName)) {
						return;
					}

					final ApkHub apkHub = ApkHub.getInstance();
					Logger.log(packageName + ", apkHub=" + apkHub);
					if (apkHub == null) {
						return;
					}

					final ApkInfo apkinfo = apkHub.getApkInfo(packageName);
					Logger.log(packageName + ", apkInfo=" + apkinfo);
					if (apkinfo == null) {
						return;
					}

					PluginClassLoader pluginClassLoader = (PluginClassLoader) apkinfo.classLoader;

					Class<?> apkEngineImpl = pluginClassLoader
							.findLocalClass("com.baidu.pluginloader.engine.EngineImpl");
					Method getInstance = apkEngineImpl.getDeclaredMethod(
							"getInstance", Context.class);
					Object apkEngineImplInstance = getInstance.invoke(
							apkEngineImpl, context);

					Logger.log(packageName + ", apkEngineImpl=" + apkEngineImplInstance);
					if (apkEngineImplInstance == null) {
						return;
					}

					Logger.log("begin timer:" + System.currentTimeMillis());
					// Scheduled before unload is called, so after 10 minutes (600000 ms) the hub
					// entry, record and file are still removed even when unload throws and the
					// steps below are skipped. The exists check makes the second delete a no-op
					// when the first one succeeded.
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							Logger.log("Timer().schedule:" + System.currentTimeMillis());
							apkHub.removeApkInfo(packageName);
							pluginDb.deleteLoadedPluginByPackage(packageName, pluginVersion);
							File file = new File(apkinfo.pkgPath);
							Logger.log("file=" + file.getAbsolutePath()
									+ ", exists=" + file.exists());
							if (file.exists()) {
								ApkBackupUtils.clearBackup(file);
								boolean delete = file.delete();
								Logger.log("delete "
										+ file.getAbsolutePath() + " suc="
										+ delete);
							}
						}
					}, 10 * 60 * 1000);

					Object result = CommonMethods.callMethodOfClass(
							apkEngineImplInstance, "unload", null);

					Logger.log(packageName + ", CommonMethods.callMethodOfClass result object="
							+ result);

					apkHub.removeApkInfo(packageName);
					pluginDb.deleteLoadedPluginByPackage(packageName, pluginVersion);
					File file = new File(apkinfo.pkgPath);
					Logger.log("file=" + file.getAbsolutePath() + ", exists="
							+ file.exists());
					if (file.exists()) {
						ApkBackupUtils.clearBackup(file);
						boolean delete = file.delete();
						Logger.log("delete " + file.getAbsolutePath()
								+ " suc=" + delete);
					}
				} catch (Exception e) {
					Logger.log(e.getMessage(), e);
				}
			}
		}.start();
	}
}
