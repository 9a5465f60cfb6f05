/*
 * Reads the binary AndroidManifest.xml inside an APK file without installing it, and returns a
 * PackageInfo holding the package name, version, application class, theme and activities. parseApk
 * opens the manifest through an AssetManager and passes the XML parser to parseManifest. It then
 * copies the collected ManifestData into new PackageInfo and ApplicationInfo objects.
 * parseManifest checks the root manifest tag and the package name with validatePackageName, then
 * walks every later tag, reading uses-sdk, application and activity attributes. A failure in a
 * single attribute is printed and skipped, while a bad manifest root throws.
 */
package app.apk;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.baidu.eos.Logger;

public final class ManifestParser
{

    public static PackageInfo parseApk(String apkPath) throws Exception
    {

        // The AssetManager is opened on this APK path alone; the returned cookie selects that APK
        // when the manifest is opened below.
        AssetManager assetManager = new AssetManager();
        int cookie = assetManager.addAssetPath(apkPath);
        XmlResourceParser parser = null;
        final ManifestData pkg;
        try
        {
            parser = assetManager.openXmlResourceParser(cookie, "AndroidManifest.xml");
            if (parser == null)
            {
                throw new IOException("parser is null");
            }

            // The same object is passed twice. XmlResourceParser serves both as the pull parser
            // that moves through tags and as the AttributeSet that reads the current tag's
            // attributes.
            pkg = parseManifest(parser, parser);
        }
        finally
        {
            // Parser and AssetManager are released even when parsing throws. ManifestData holds
            // only strings, ints and ActivityInfo objects, so nothing read from it afterwards
            // needs them open.
            if (parser != null)
            {
                parser.close();
            }
            assetManager.close();
        }

        if (null == pkg)
        {
            throw new IOException("Package is null");
        }

        Logger.log("manifestParser parse result:" + pkg.toString());

        PackageInfo packageInfo = new PackageInfo();
        // Null when the manifest declared no activity with a name, because parseManifest assigns
        // the array only when at least one activity was collected.
        packageInfo.activities = pkg.activities;
        packageInfo.packageName = pkg.packageName;
        packageInfo.versionCode = pkg.versionCode;
        packageInfo.versionName = pkg.versionName;
        // Only className and theme are set here; every other ApplicationInfo field keeps its
        // default.
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.className = pkg.applicationClassName;
        applicationInfo.theme = pkg.applicationTheme;
        packageInfo.applicationInfo = applicationInfo;

        return packageInfo;
    }

    private static ManifestData parseManifest(XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException
    {

        ManifestData pkg = null;
        List<ActivityInfo> activities = new ArrayList<ActivityInfo>();
        String packageName = null;
        int versionCode = 0;
        String versionName = null;

        // step 1: validate xml and define variables of manifest node
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT)
        {
            // ignore pre-root content, such as namespace reference
        }
        if (type != XmlPullParser.START_TAG)
        {
            throw new XmlPullParserException("No start tag found");
        }
        if (!parser.getName().equals("manifest"))
        {
            throw new XmlPullParserException("No <manifest> tag");
        }
        packageName = attrs.getAttributeValue(null, "package");
        // Both attributes are read in the android namespace. versionCode falls back to 0 when the
        // attribute is absent, and versionName stays null then.
        versionCode = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "versionCode", 0);
        versionName = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "versionName");
        if (packageName == null || packageName.length() == 0)
        {
            throw new XmlPullParserException("<manifest> does not specify package");
        }

        String nameError = validatePackageName(packageName);
        // The name "android" is accepted even though it has no dot, which validatePackageName
        // would otherwise reject.
        if (nameError != null && !"android".equals(packageName))
        {
            throw new XmlPullParserException("<manifest> specifies bad package name \"" + packageName
                    + "\": " + nameError);
        }

        pkg = new ManifestData(packageName, versionCode, versionName);

        // step 2: iterate on manifest child node
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT)
        {

            // Only START_TAG events are handled, and tags are matched by name at any depth without
            // checking nesting. END_TAG and text events pass through the switch without effect.
            switch (type)
            {
            case XmlPullParser.START_TAG:
                // uses-sdk
                if (parser.getName().equals("uses-sdk"))
                {
                    try
                    {
                        // getAttributeIntValue returns the given default, so an absent
                        // minSdkVersion reads as 0; targetSdkVersion below works the same way.
                        pkg.minSdk = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "minSdkVersion", 0);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        pkg.targetSdk = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "targetSdkVersion", 0);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    break;
                }

                // application
                if (parser.getName().equals("application"))
                {
                    try
                    {
                        pkg.applicationClassName = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                        // A leading '.' makes the name relative to the manifest package: ".App" in
                        // "com.example" becomes "com.example.App", and so does a name with no dot,
                        // "App". Other names are kept as written.
                        if (!TextUtils.isEmpty(pkg.applicationClassName) && pkg.applicationClassName.startsWith("."))
                        {
                            pkg.applicationClassName = pkg.packageName + pkg.applicationClassName;
                        }
                        else if (!TextUtils.isEmpty(pkg.applicationClassName) && pkg.applicationClassName.indexOf('.') < 0)
                        {
                            pkg.applicationClassName = pkg.packageName + "." + pkg.applicationClassName;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        // 0 means no theme resource was given; applicationTheme is assigned only
                        // for a real resource id.
                        int theme = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "theme", 0);
                        if (theme != 0)
                        {
                            pkg.applicationTheme = theme;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    break;
                }

                // activity
                if (parser.getName().equals("activity"))
                {
                    // A new ActivityInfo is built for each activity tag. Only name, packageName,
                    // theme and labelRes are filled; everything else keeps the ActivityInfo
                    // defaults.
                    ActivityInfo activity = new ActivityInfo();
                    try
                    {
                        activity.name = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                        if (!TextUtils.isEmpty(activity.name) && activity.name.startsWith("."))
                        {
                            // Relative names resolve the same way as the application class:
                            // ".Main" in "com.example" becomes "com.example.Main", and "Main"
                            // becomes the same.
                            activity.name = packageName + activity.name;
                        }
                        else if (!TextUtils.isEmpty(activity.name) && activity.name.indexOf('.') < 0)
                        {
                            activity.name = packageName + "." + activity.name;
                        }
                        activity.packageName = pkg.packageName;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        activity.theme = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "theme", 0);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        activity.labelRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "label", 0);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // An activity without an android:name, or whose name could not be read, is
                    // dropped.
                    if (!TextUtils.isEmpty(activity.name))
                    {
                        activities.add(activity);
                    }

                    break;
                }

                break;
            }
        }

        // With no collected activity the array stays null rather than empty, and parseApk passes
        // that null on.
        if (activities.size() > 0)
        {
            pkg.activities = activities.toArray(new ActivityInfo[activities.size()]);
        }

        return pkg;
    }

    /**
     * Carries the values collected from the manifest between parsing and building the PackageInfo.
     * Its package-private fields are filled directly by parseManifest.
     */
    public static final class ManifestData
    {
        String  packageName;

        int     versionCode;

        String  versionName;

        int     minSdk;

        int     targetSdk;

        String  applicationClassName;

        int     applicationTheme;

        ActivityInfo[] activities;

        public ManifestData(String packageName, int versionCode, String versionName)
        {
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.versionName = versionName;
        }

        @Override
        public final String toString()
        {
            return "Package [pkgName=" + packageName
                    + ", versionCode=" + versionCode
                    + ", versionName=" + versionName
                    + ", minSdk=" + minSdk
                    + ", targetSdk=" + targetSdk
                    + ", applicationClassName=" + applicationClassName
                    + ", applicationTheme=" + applicationTheme
                    + ", activities=" + Arrays.toString(activities) + "]";
        }
    }

    /**
     * Returns null for an accepted name, or an error message otherwise. Each dot-separated segment
     * must begin with a letter, after which letters, digits and underscores are allowed, and at
     * least one dot is needed. "com.example" passes, "com.1app" fails on '1', "my-app.x" fails on
     * '-', and "app" fails for lack of a separator.
     */
    private static String validatePackageName(String name)
    {
        int N = name.length();
        boolean hasSep = false;
        boolean front = true;
        for (int i = 0; i < N; i++)
        {
            final char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
            {
                front = false;
                continue;
            }
            // front is true at the start of the name and right after each '.', so a digit or
            // underscore in that position falls through to the error.
            if (!front)
            {
                if ((c >= '0' && c <= '9') || c == '_')
                {
                    continue;
                }
            }
            // A '.' is accepted in any position, so "com." also passes; only letters are required
            // at segment starts.
            if (c == '.')
            {
                hasSep = true;
                front = true;
                continue;
            }
            return "bad character '" + c + "'";
        }
        return hasSep ? null : "must have at least one '.' separator";
    }
}
