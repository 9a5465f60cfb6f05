/*
 * Parses an APK file with the framework's PackageParser and turns it into a PackageInfo with
 * activities and signatures, trying several constructor and method signatures so one code path
 * runs across Android releases. It first obtains a parser. It then tries parsePackage directly,
 * then through one fixed reflective signature, and finally by scanning every public parsePackage
 * overload and filling unknown parameters with default values. Once a Package exists, it collects
 * certificates, tries a fixed list of generatePackageInfo signatures in order and returns the
 * first result. Most failures go to CommonMethods.onException and lead to the next attempt; a
 * RuntimeException is thrown when no Package or no PackageInfo can be produced.
 */
package app.apk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import com.baidu.eos.ReflectionUtils;
import dxsu.util.CommonMethods;

/**
 * 用于APK信息得读取, 兼容多个版本
 */
public final class PackageParserCompat {

    /**
     * Parse flags for the reflective parsePackage and collectCertificates calls; the direct calls
     * pass 0 instead.
     */
    private static final int PARSE_FLAGS = PackageManager.GET_SIGNATURES;

    public static PackageInfo parsePackageInfo(String path) throws Exception{
        /* **************
         * 准备工作：创建PackageParser并组织参数
         */
        Class<?> pkgParserCls = null;
        PackageParser pkgParser = null;
        try {
            // Constructor taking the archive path. When it throws, pkgParser stays null and the
            // no-argument constructor below is used.
            pkgParser = new PackageParser(path);
            pkgParserCls = pkgParser.getClass();
        } catch (Throwable t) {
            // 失败时下面改用无参构造
            CommonMethods.onException();
        }
        if (pkgParser == null) {
            pkgParserCls = Class.forName("android.content.pm.PackageParser");
            Constructor<?> pkgParserCt = pkgParserCls.getConstructor();
            // getConstructor throws NoSuchMethodException rather than returning null, so an absent
            // no-argument constructor propagates out of this method.
            if (pkgParserCt == null) {
                throw new RuntimeException("Faild! pkgParserCt50 is null");
            }
            try {
                pkgParser = (PackageParser) pkgParserCt.newInstance();
            } catch (Exception e) {
                CommonMethods.onException();
            }
        }

        final DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();
        final File sourceFile = new File(path);
        PackageParser.Package pkg = null;
        try {
            // Four-argument form with the file, its path, default display metrics and flags 0. Any
            // Throwable leaves pkg null, including NoSuchMethodError when the running framework
            // lacks this overload.
            pkg = pkgParser.parsePackage(sourceFile, path, metrics, 0);
        } catch (Throwable t) {
            CommonMethods.onException();
        }

        String errString = null;

        // 第一趟反射：parsePackage(File, int)
        if (null == pkg && null != pkgParserCls) {
            Method mp = null;
            try {
                // getDeclaredMethod finds only methods declared on the parser class itself, not
                // inherited ones.
                mp = pkgParserCls.getDeclaredMethod("parsePackage", new Class<?>[] { File.class, int.class });
            } catch (NoSuchMethodException e) {
                CommonMethods.onException();
            }

            Object[] ppargs = { new File(path), PARSE_FLAGS };
            try {
                // If the lookup above failed, mp is null and the invoke ends in the general catch,
                // leaving pkg null. An exception thrown by parsePackage itself is unwrapped so
                // that its message can be reported.
                pkg = (PackageParser.Package) mp.invoke(pkgParser, ppargs);
            } catch (InvocationTargetException e) {
                errString = e.getTargetException().getMessage();
            } catch (Exception e) {
                CommonMethods.onException();
            }

        }

        // 5.0友情打印
        if (null == pkg) {
            // From Lollipop on, a failure message from the reflective call is final and thrown.
            // Without a message, the adaptive search below still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!TextUtils.isEmpty(errString)) {
                    throw new RuntimeException("cannot obtain PackageParser.Package parseError_5 = " + errString);
                }
            } else {
                // Before Lollipop the parser keeps an error code instead. INSTALL_SUCCEEDED is the
                // default, so an unavailable or throwing getParseError lets the search continue.
                int parseError = PackageManager.INSTALL_SUCCEEDED;
                if (pkgParser != null) {
                    try {
                        // getParseError 调用失败时忽略
                        parseError = pkgParser.getParseError();
                    } catch (Exception ex) {
                    }
                }

                if (parseError != PackageManager.INSTALL_SUCCEEDED) {
                    throw new RuntimeException("cannot obtain PackageParser.Package parseError = " + parseError);
                }
            }
        }

        // Records every parsePackage overload that produced no Package, for the final error
        // message. One (File, int, int) overload, for example, adds "class
        // java.io.File-int-int-&&".
        String triedSignatures = "";
        // 第二趟反射：自适应
        if (null == pkg && null != pkgParserCls) {
            // getMethods lists public methods only, including inherited ones, so non-public
            // overloads are not considered here.
            Method[] mms = pkgParserCls.getMethods();
            if (null != mms && mms.length > 0) {
                for (Method mm : mms) {
                    if (mm.getName().equals("parsePackage")) {

                        Class<?>[] tt = mm.getParameterTypes();
                        // Shape (File, int, X). The third argument gets a default of the right
                        // kind: zero for numeric primitives, false for boolean and null for any
                        // reference type.
                        if (null != tt && tt.length == 3 && tt[0].getName().equals(File.class.getName())
                                && tt[1] == int.class) {
                            Object[] ppargs = new Object[] { new File(path), PARSE_FLAGS, null };
                            if (tt[2] == int.class || tt[2] == double.class || tt[2] == float.class
                                    || tt[2] == byte.class || tt[2] == long.class || tt[2] == short.class
                                    || tt[2] == char.class) {
                                ppargs[2] = 0;
                            } else if (tt[2] == boolean.class) {
                                ppargs[2] = false;
                            } else {
                                ppargs[2] = null;
                            }
                            try {
                                // A failure of this attempt is ignored; the next shape check and
                                // the later overloads still run.
                                pkg = (PackageParser.Package) mm.invoke(pkgParser, ppargs);
                            } catch (Exception e) {
                            }
                        }
                        if (null != pkg) {
                            break;
                        }

                        // Shape (File, String, DisplayMetrics, int, ...) with more than four
                        // parameters, since the four-parameter form was already called directly
                        // above. Extra trailing parameters get the same defaults as in the
                        // three-parameter case.
                        if (tt.length > 4 && tt[0].getName().equals(File.class.getName())

                        && tt[1].getName().equals(String.class.getName())

                        && tt[2].getName().equals(DisplayMetrics.class.getName()) && tt[3] == int.class) {
                            Object[] ppargs = new Object[tt.length];
                            ppargs[0] = sourceFile;
                            ppargs[1] = path;
                            ppargs[2] = metrics;
                            ppargs[3] = 0;

                            for (int i = 4; i < tt.length; i++) {
                                if (tt[i] == int.class || tt[i] == double.class || tt[i] == float.class
                                        || tt[i] == byte.class || tt[i] == long.class || tt[i] == short.class
                                        || tt[i] == char.class) {
                                    ppargs[i] = 0;
                                } else if (tt[i] == boolean.class) {
                                    ppargs[i] = false;
                                } else {
                                    ppargs[i] = null;
                                }
                            }

                            try {
                                pkg = (PackageParser.Package) mm.invoke(pkgParser, ppargs);
                            } catch (Exception e) {
                                CommonMethods.onException();
                            }

                        }
                        if (null != pkg) {
                            break;
                        }

                        // Reached only when this overload produced no Package.
                        for (Class<?> clz : tt) {
                            triedSignatures += clz.toString();
                            triedSignatures += "-";
                        }
                        triedSignatures += "&&";
                    }
                }
            }
        }
        // Reached when every attempt failed without causing an earlier throw.
        if (null == pkg) {
            throw new RuntimeException("cannot obtain PackageParser.Package " + triedSignatures);
        }
        /* **************
         * 开始反射以获取PackageInfo
         */

        // collectCertificates

        boolean exception = false;
        try {
            // Fills in the Package's signatures, which the GET_SIGNATURES flag of
            // generatePackageInfo reports below; this direct call passes flags 0.
            pkgParser.collectCertificates(pkg, 0);
        } catch (Throwable t) {
            exception = true;
        }

        // Retries through reflection, with the runtime class of pkg as the parameter type and with
        // PARSE_FLAGS. Failures are only printed, so parsing goes on without certificates in that
        // case.
        if (exception) {
            Method collectMethod = null;
            Class<?>[] paramTypes = { pkg.getClass(), int.class };

            try {
                collectMethod = pkgParserCls.getDeclaredMethod("collectCertificates", paramTypes);
            } catch (NoSuchMethodException e2) {
                e2.printStackTrace();
            }

            Object[] ppargs = new Object[] { pkg, PARSE_FLAGS };
            try {
                if (null != collectMethod) {
                    collectMethod.invoke(pkgParser, ppargs);
                }
            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }

        PackageInfo pkgInfo = null;
        // Each generatePackageInfo attempt below is a static call on null. It passes no gids,
        // flags GET_ACTIVITIES | GET_SIGNATURES and 0 for both long values, and the first overload
        // that is found and invokes without error is returned.
        Class<PackageParser> clz = PackageParser.class;

        Method m5 = ReflectionUtils.getMethod(clz, "generatePackageInfo", PackageParser.Package.class, int[].class,
                int.class);
        // A null result from the lookup skips this attempt.
        if (m5 != null) {
            try {
                pkgInfo = (PackageInfo) m5.invoke(null, pkg, null, PackageManager.GET_ACTIVITIES
                        | PackageManager.GET_SIGNATURES
                );
                return pkgInfo;
            } catch (Exception e) {
                CommonMethods.onException();
            }
        }

        Method m4 = ReflectionUtils.getMethod(clz, "generatePackageInfo", PackageParser.Package.class, int[].class,
                int.class, long.class, long.class);
        if (m4 != null) {
            try {
                pkgInfo = (PackageInfo) m4.invoke(null, pkg, null, PackageManager.GET_ACTIVITIES
                        | PackageManager.GET_SIGNATURES
                        , 0, 0);
                return pkgInfo;
            } catch (Exception e) {
                CommonMethods.onException();
            }
        }

        // Variant with extra HashSet, boolean and int parameters, passed null, false and 0.
        Method m6 = ReflectionUtils.getMethod(clz, "generatePackageInfo", PackageParser.Package.class, int[].class,
                int.class, long.class, long.class, HashSet.class, boolean.class, int.class

        );
        if (m6 != null) {
            try {
                pkgInfo = (PackageInfo) m6.invoke(null, pkg, null, PackageManager.GET_ACTIVITIES
                         | PackageManager.GET_SIGNATURES
                         , 0, 0, null, false, 0);
                return pkgInfo;
            } catch (Exception e) {
                CommonMethods.onException();
            }
        }

        try {
            clz = PackageParser.class;

            // PackageUserState is loaded by name and created with its no-argument constructor as a
            // default state for the call. If the class or constructor is absent, the exception
            // moves on to the next attempt.
            Class<?> cls2 = ApkHub.class.getClassLoader().loadClass("android.content.pm.PackageUserState");

            Method m2 = ReflectionUtils.getMethod(clz, "generatePackageInfo", PackageParser.Package.class,
                    int[].class, int.class, long.class, long.class, HashSet.class, cls2);
            if (m2 != null) {
                Object us = cls2.newInstance();
                pkgInfo = (PackageInfo) m2.invoke(null, pkg, null, PackageManager.GET_ACTIVITIES
                        | PackageManager.GET_SIGNATURES
                        , 0, 0, null, us);
                return pkgInfo;
            }
        } catch (Exception e1) {
            CommonMethods.onException();
        }

        try {
            clz = PackageParser.class;

            Class<?> c1 = ApkHub.class.getClassLoader().loadClass("android.content.pm.PackageUserState");

            // Same call as the previous attempt, except that the set parameter is an ArraySet
            // instead of a HashSet.
            Class<?> c2 = ApkHub.class.getClassLoader().loadClass("android.util.ArraySet");

            Method m3 = ReflectionUtils.getMethod(clz, "generatePackageInfo", PackageParser.Package.class,
                    int[].class, int.class, long.class, long.class, c2, c1);
            if (m3 != null) {
                Object us = c1.newInstance();
                pkgInfo = (PackageInfo) m3.invoke(null, pkg, null, PackageManager.GET_ACTIVITIES
                        | PackageManager.GET_SIGNATURES
                        , 0, 0, null, us);
                return pkgInfo;
            }
        } catch (Exception e1) {
            CommonMethods.onException();
        }

        try {
            clz = PackageParser.class;

            Class<?> cls2 = ApkHub.class.getClassLoader().loadClass("android.content.pm.PackageUserState");

            // Last variant, which declares the set parameter as Set.
            Method m2 = ReflectionUtils.getMethod(clz, "generatePackageInfo", PackageParser.Package.class,
                    int[].class, int.class, long.class, long.class, Set.class, cls2);
            if (m2 != null) {
                Object us = cls2.newInstance();
                pkgInfo = (PackageInfo) m2.invoke(null, pkg, null, PackageManager.GET_ACTIVITIES
                         | PackageManager.GET_SIGNATURES
                        , 0, 0, null, us);
                return pkgInfo;
            }
        } catch (Exception e1) {
            CommonMethods.onException();
        }

        // Reached when none of the six generatePackageInfo variants exists or every one of them
        // failed.
        throw new RuntimeException("methodGeneratePackageInfo not exist");
    }
}
