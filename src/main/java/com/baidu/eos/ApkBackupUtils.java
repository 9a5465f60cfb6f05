package com.baidu.eos;

import dxsu.common.CommonMethods;

import java.io.File;

/**
 * Keeps a plugin APK and its backup copy in step.
 */
public class ApkBackupUtils {

	/**
	 * Restores a missing or empty APK from its backup, or else refreshes the backup when it is
	 * missing or differs in size.
	 */
	public static void backup(File apk, File backup) {
		if ((!apk.exists() || apk.length() == 0) && backup.exists()) {
			CommonMethods.copyFile(backup, apk);
		} else if (apk.exists() && (!backup.exists() || backup.length() != apk.length())) {
			CommonMethods.copyFile(apk, backup);
		}
	}

	/**
	 * Deletes the backup of an APK kept at <files>/<dir>/<name>: the backup is
	 * <files>/.b/<name>.
	 */
	public static void clearBackup(File apk) {
		File filesDir = apk.getAbsoluteFile().getParentFile().getParentFile();
		if (filesDir != null) {
			new File(new File(filesDir, ".b"), apk.getName()).delete();
		}
	}
}
