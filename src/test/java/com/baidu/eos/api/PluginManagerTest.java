package com.baidu.eos.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.pluginloaderlite.MyDb;
import com.baidu.pluginloaderlite.api.Callback;

import app.apk.ApkHub;
import app.apk.ApkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    /** Records what the loader tells the host. */
    private static class Recorder extends Callback {
        final BlockingQueue<String> events = new ArrayBlockingQueue<String>(10);

        @Override
        public void onEnd() {
            events.add("end");
        }

        @Override
        public void onError(int code) {
            events.add("error " + code);
        }

        String next() throws InterruptedException {
            return events.poll(60, TimeUnit.SECONDS);
        }
    }

    private static void copyBundledPlugin(Application app, File to) throws Exception {
        java.io.InputStream in = app.getAssets().open("3.apk");
        java.nio.file.Files.copy(in, to.toPath());
        in.close();
    }

    @Test
    public void initCopiesRecordsBacksUpAndLoadsTheBundledPlugin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PluginManager manager = PluginManager.createInstance(app);
        assertSame(manager, PluginManager.getInstance());
        assertSame(manager, PluginManager.createInstance(app));
        manager.setSecurityVerifyInfo("ak", "sk");
        assertEquals("ak-sk", app.getSharedPreferences("pluginloader", 0)
                .getString("security_verify_info", null));

        Recorder recorder = new Recorder();
        manager.init(recorder);
        assertEquals("end", recorder.next());

        ApkInfo record = MyDb.getInstance(app).getPluginByID(3);
        assertEquals(new File(app.getFilesDir(), ".tmp/3-1.0").getAbsolutePath(), record.pkgPath);
        assertTrue(MyDb.getInstance(app).isPluginLocalApkCopied(3));
        assertTrue(new File(app.getFilesDir(), ".b/3-1.0").length() > 0);
        // the manifest was parsed and a class loader made; the engine class can't be found under
        // Robolectric (no dex VM), so the load ends with init status -1
        ApkInfo loaded = ApkHub.getInstance().getApkInfo("com.baidu.pluginloader.engine");
        assertNotNull(loaded);
        assertEquals("1.0", loaded.packageInfo.versionName);
        // the manifest names its activity with no package
        assertEquals("com.baidu.pluginloader.engine.EngineActivity", loaded.activities[0].name);
        assertEquals(-1, MyDb.getInstance(app).getPluginInitStatusByPluginKey(3));

        // a second init ends at once
        Recorder again = new Recorder();
        manager.init(again);
        assertEquals("end", again.events.poll());

        // engine calls: no method name, and a plugin whose engine can't be had
        Recorder call = new Recorder();
        manager.callEngineMethodAsync(3, "", call, null);
        assertEquals("error 1", call.next());
        manager.startPlugin(3, "start", call);
        assertEquals("error 4", call.next());

        // a cloud plugin whose file is missing is refused; an update of an unloaded package is a no-op
        assertFalse(manager.handleNewCloudPlugin(null, "", ""));
        assertFalse(manager.handleNewCloudPlugin(new ApkInfo(3, "2.0", "/nonexistent.apk"), "u", "1"));
        manager.updatePlugin("no.such.package");
        assertEquals(-1, MyDb.getInstance(app).getPluginInitStatusByPluginKey(3));

        // a downloaded plugin that loads but has no engine is deleted and not left loaded
        File cloud = new File(app.getFilesDir(), "cloud-3-2.0.apk");
        copyBundledPlugin(app, cloud);
        assertFalse(manager.handleNewCloudPlugin(new ApkInfo(3, "2.0", cloud.getAbsolutePath()), "url", "619"));
        assertNull(ApkHub.getInstance().getApkInfo("com.baidu.pluginloader.engine"));

        // the record stays, and the running old version (init status 1 on a device) is loaded again
        MyDb.getInstance(app).updatePluginInitStatus(3, 1);
        copyBundledPlugin(app, cloud);
        assertFalse(manager.handleNewCloudPlugin(new ApkInfo(3, "2.0", cloud.getAbsolutePath()), "url", "619"));
        assertFalse(cloud.exists());
        assertFalse(MyDb.getInstance(app).isPluginUpdating(3));
        assertEquals("1.0", MyDb.getInstance(app).getPluginByID(3).versionName);
        assertEquals(record.pkgPath, ApkHub.getInstance().getApkInfo("com.baidu.pluginloader.engine").pkgPath);

        // an emptied plugin file is restored from its backup when the app starts next
        File plugin = new File(record.pkgPath);
        long size = plugin.length();
        new java.io.FileOutputStream(plugin).close();
        ApkHub.getInstance().unloadApk(plugin.getAbsolutePath());

        // the next start of the app makes a new manager
        java.lang.reflect.Field instance = PluginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Recorder next = new Recorder();
        PluginManager.createInstance(app).init(next);
        assertEquals("end", next.next());
        assertEquals(size, plugin.length());
        assertEquals(size, new File(app.getFilesDir(), ".b/3-1.0").length());
        assertEquals(plugin.getAbsolutePath(), ApkHub.getInstance().getApkInfo("com.baidu.pluginloader.engine").pkgPath);
    }
}
