/*
 * DexClassLoader that looks for a class in its own dex files before asking its parent, the reverse
 * of the usual parent-first order. Classes of the plugin thus win over same-named classes visible
 * through the parent. findLocalClass offers a lookup limited to this loader.
 */
package app.apk;

import dalvik.system.DexClassLoader;

import dxsu.common.CommonMethods;

public final class PluginClassLoader extends DexClassLoader
{
    public PluginClassLoader(String dexPath, String optimizedDirectory, String libraryPath, ClassLoader parent)
    {
        super(dexPath, optimizedDirectory, libraryPath, parent);
    }

    /**
     * 先在本Loader的dex中查找，再交给父Loader，没有父Loader时查找boot classpath。
     */
    @Override
    protected final Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException
    {
        // 首先检查是否已经加载了此类
        Class<?> clazz = findLoadedClass(className);
        if (clazz == null)
        {
            try
            {
                // A ClassNotFoundException from findClass is logged and treated as not found, so
                // the lookup moves on to the parent.
                clazz = findClass(className);
            }
            catch (Exception e)
            {
                CommonMethods.logException();
            }
            if (clazz == null)
            {
                try
                {
                    // Without a parent, the bootstrap lookup is called by name through reflection
                    // on this class. If that lookup or call fails, the exception is logged and
                    // clazz stays null.
                    if(getParent() != null)
                    {
                        clazz = getParent().loadClass(className);
                    }else{
                        // 如果上层classloader没有，则从boot classpath找较底层的类，例如java.lang.System。
                        clazz = (Class<?>) this.getClass().getDeclaredMethod("findBootstrapClassOrNull",String.class).invoke(this, className);
                    }
                }
                catch (Exception e)
                {
                    CommonMethods.logException();
                }
            }
        }
        if (resolve)
        {
            resolveClass(clazz);
        }
        // When every lookup above failed, this falls back to the standard parent-first loadClass,
        // which throws ClassNotFoundException if the class still cannot be found.
        return null == clazz ? super.loadClass(className, resolve) : clazz;
    }

    /**
     * Searches only this loader, among classes it already loaded and its own dex files. Returns
     * null instead of throwing when the class is absent, and never consults the parent.
     */
    public final Class<?> findLocalClass(String className) throws ClassNotFoundException
    {
        Class<?> clazz = findLoadedClass(className);
        if (clazz == null)
        {
            // 尝试在本Lolder查找此类
            try
            {
                clazz = findClass(className);
            }
            catch (Exception e)
            {
                CommonMethods.logException();
            }
        }

        return clazz;
    }
}
