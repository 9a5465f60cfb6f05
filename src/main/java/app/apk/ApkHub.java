package app.apk;

import android.content.pm.PackageInfo;

import com.baidu.eos.Logger;
import com.baidu.eos.PluginEnvironment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The loaded plugin APKs, by package: each parsed with ManifestParser and given its own
 * PluginClassLoader.
 */
public final class ApkHub
{
    private static ApkHub instance;

    private final Map<String, ApkInfo> loaded = new HashMap<String, ApkInfo>();

    public static synchronized ApkHub getInstance()
    {
        if (instance == null)
        {
            instance = new ApkHub();
        }
        return instance;
    }

    public synchronized ApkInfo getApkInfo(String packageName)
    {
        return loaded.get(packageName);
    }

    /** The loaded APK of that file, or null. */
    public synchronized ApkInfo loadApkInfo(String pkgPath)
    {
        for (ApkInfo info : loaded.values())
        {
            if (info.pkgPath != null && info.pkgPath.equals(pkgPath))
            {
                return info;
            }
        }
        return null;
    }

    public synchronized void removeApkInfo(String packageName)
    {
        loaded.remove(packageName);
    }

    public synchronized void unloadApk(String pkgPath)
    {
        Iterator<ApkInfo> it = loaded.values().iterator();
        while (it.hasNext())
        {
            ApkInfo info = it.next();
            if (info.pkgPath != null && info.pkgPath.equals(pkgPath))
            {
                it.remove();
            }
        }
    }

    /**
     * Parses the APK's manifest and makes its class loader. With replace false an APK of the
     * same package already loaded from the same file is kept as it is. False when the APK can't
     * be parsed or loaded.
     */
    public synchronized boolean syncLoadApk(ApkInfo info, boolean replace)
    {
        try
        {
            PackageInfo packageInfo = ManifestParser.parseApk(info.pkgPath);
            ApkInfo old = loaded.get(packageInfo.packageName);
            if (!replace && old != null && info.pkgPath.equals(old.pkgPath))
            {
                return true;
            }
            info.packageName = packageInfo.packageName;
            if (info.versionName == null)
            {
                info.versionName = packageInfo.versionName;
            }
            info.packageInfo = packageInfo;
            info.activities = packageInfo.activities;
            info.hostContext = PluginEnvironment.hostContext;
            info.dexDir = PluginEnvironment.dexDir == null ? null : PluginEnvironment.dexDir.getAbsolutePath();
            info.libPath = info.dataDir == null ? null : info.dataDir + "/lib";
            ClassLoader parent = info.hostContext == null ? ApkHub.class.getClassLoader()
                    : info.hostContext.getClassLoader();
            info.classLoader = new PluginClassLoader(info.pkgPath, info.dexDir, info.libPath, parent);
            loaded.put(info.packageName, info);
            return true;
        }
        catch (Throwable e)
        {
            Logger.log("load apk failed: " + info.pkgPath, e);
            return false;
        }
    }
}
