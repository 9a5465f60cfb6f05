/*
 * Mutable record for one plugin package: its identity and version, where it is fetched from and
 * stored, the context and class loader used to run it, and its parsed manifest data. equals and
 * hashCode use the package name alone. Two instances with different keys or versions but the same
 * packageName are therefore equal and collapse into one entry of a hash-based set or map.
 */
package app.apk;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import java.util.Arrays;
import java.util.List;

public final class ApkInfo
{
    public int              key;

    public int              initStatus;

    public int              apkParseSuc;

    public boolean          foreground = true; // 默认前台插件配置

    public String           packageName;

    public String           versionName;

    public String           pkgPath;

    public Context          hostContext;

    public ClassLoader      classLoader;

    public String           libPath;

    public String           downloadUrl;

    public String           apkMd5;

    public List<ComponentFilter> componentFilters;

    public PackageInfo      packageInfo;

    public String           dexDir;

    public ActivityInfo[]   activities;

    public String           dataDir;

    public int              applicationTheme;

    public String           pluginDir;

    public ApkInfo()
    {
    }

    /**
     * Leaves packageName null, so an instance made this way equals every other instance whose
     * package name is null until packageName is set.
     */
    public ApkInfo(int key, String versionName, String pkgPath)
    {
        this.key = key;
        this.versionName = versionName;
        this.pkgPath = pkgPath;
    }
    
    /**
     * Sets the package identity together with its download source and checksum; pkgPath,
     * classLoader and the other runtime fields stay null here.
     */
    public ApkInfo(int key, boolean foreground, String packageName, String versionName, String downloadUrl, String apkMd5)
    {
        this.key = key;
        this.foreground = foreground;
        this.packageName = packageName;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        this.apkMd5      = apkMd5;
    }

    @Override
    public final int hashCode()
    {
        // The hash depends only on packageName. A null name gives 31*1+0 = 31, which matches
        // equals treating two null names as equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison; because the class is final, this has the same effect as an
        // instanceof check.
        if (getClass() != obj.getClass())
            return false;
        ApkInfo other = (ApkInfo) obj;
        if (packageName == null)
        {
            if (other.packageName != null)
                return false;
        }
        else if (!packageName.equals(other.packageName))
            return false;
        return true;
    }

    @Override
    public final String toString()
    {
        // componentFilters, packageInfo and pluginDir are not included; hostContext and
        // classLoader are printed through their own toString.
        return "ApkInfo [key=" + key + ", initStatus=" + initStatus + ", apkParseSuc=" + apkParseSuc + ", isForgound=" + foreground +", packageName=" + packageName
                + ", versionName=" + versionName + ", pkgPath=" + pkgPath + ", hostContext=" + hostContext + ", classLoader=" + classLoader + ", libPath=" + libPath
                + ", downloadURL=" + downloadUrl + ", apkMD5=" + apkMd5 + ", dexDir=" + dexDir + ", activities=" + Arrays.toString(activities) + ", dataDir=" + dataDir + ", applicationTheme=" + applicationTheme + "]";
    }
}
