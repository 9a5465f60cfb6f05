package com.baidu.matt.APPMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.matt.dexposed.DexposedBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class APPMonitorTest {
    private ReportServer server;

    public static class AppHttpMonitor extends HttpMonitorBase {
        static AppHttpMonitor started;

        @Override
        public void start() {
            started = this;
        }
    }

    /** Runs the monitor's hooks around the framework methods, where the runtime hooks them. */
    public static class HookedActivity extends Activity {
        void hooked(String method, Object[] args, Callable<Object> framework) {
            try {
                DexposedBridge.callHooks(Activity.class, method, this, args, framework);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onStart() {
            hooked("onStart", new Object[0], new Callable<Object>() {
                public Object call() {
                    HookedActivity.super.onStart();
                    return null;
                }
            });
        }

        @Override
        protected void onPause() {
            hooked("onPause", new Object[0], new Callable<Object>() {
                public Object call() {
                    HookedActivity.super.onPause();
                    return null;
                }
            });
        }

        @Override
        protected void onStop() {
            hooked("onStop", new Object[0], new Callable<Object>() {
                public Object call() {
                    HookedActivity.super.onStop();
                    return null;
                }
            });
        }

        @Override
        public void onWindowFocusChanged(final boolean hasFocus) {
            hooked("onWindowFocusChanged", new Object[] {hasFocus}, new Callable<Object>() {
                public Object call() {
                    HookedActivity.super.onWindowFocusChanged(hasFocus);
                    return null;
                }
            });
        }

        @Override
        public void startActivityForResult(final Intent intent, final int requestCode) {
            hooked("startActivityForResult", new Object[] {intent, requestCode}, new Callable<Object>() {
                public Object call() {
                    HookedActivity.super.startActivityForResult(intent, requestCode);
                    return null;
                }
            });
        }
    }

    public static class HomeActivity extends HookedActivity {
    }

    public static class DetailActivity extends HookedActivity {
    }

    public static class Cart {
        int items = 3;

        public int checkout(String coupon) {
            return items;
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the config update threads that started after before was taken. */
    static void joinUpdateThreads(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !(thread instanceof HandlerThread)
                    && thread.getName().startsWith("Thread-")) {
                thread.join(30000);
            }
        }
    }

    static void setNetwork(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts the screen and gives it focus once its first frame has laid it out. */
    static <T extends Activity> ActivityController<T> show(ActivityController<T> controller) {
        controller.setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return controller;
    }

    /** A toast with its own message view (Robolectric's makeText keeps the text to itself). */
    static Toast toast(Context context, String text) {
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        Toast toast = new Toast(context);
        toast.setView(message);
        return toast;
    }

    static void drainWorker() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        ReportManager.asyncExec(new Runnable() {
            public void run() {
                latch.countDown();
            }
        });
        assertTrue(latch.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void startFetchesConfigWhenOnlineRunsItsMonitorsAndUploadsOnBackground() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // frames come only as the clock moves, 16 ms apart
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        server = new ReportServer(0);
        server.setResponse("/monitor/switch", new JSONObject()
                .put("ret", 1)
                .put("controlInfo", new JSONObject().put("isWifiOnly", 1))
                .put("caseList", new JSONArray()
                        .put(new JSONObject().put("type", 1))
                        .put(new JSONObject("{type:2, caseId:'c1', url:'/api/list',"
                                + " ruleList:[{keyPath:'errno', ruleDefine:1, value:0, id:'r1'}]}"))
                        .put(new JSONObject().put("type", 3).put("timeout", 0))
                        .put(new JSONObject("{type:4, include:['fail']}"))
                        .put(new JSONObject().put("type", 5))
                        .put(new JSONObject().put("type", 8).put("caseId", "m1")
                                .put("className", Cart.class.getName()).put("methodName", "checkout"))
                        .put(new JSONObject().put("type", 9))).toString());
        app.getSharedPreferences("appmonitor_settings", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.url("/monitor")).commit();
        APPMonitor.setCUID("cuid-1");
        APPMonitor.registerHttpMonitor(AppHttpMonitor.class);

        // offline: nothing is asked until the network comes back
        setNetwork(app, -1);
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        APPMonitor.start(app);
        joinUpdateThreads(before);
        assertTrue(server.bodies().isEmpty());
        setNetwork(app, ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        joinUpdateThreads(before);
        String query = server.bodies().get(0);
        assertTrue(query, query.contains("package=com.baidu.superroot") && query.contains("cuid=cuid-1"));

        // the app starts and moves to a second screen
        ActivityController<HomeActivity> home = show(Robolectric.buildActivity(HomeActivity.class));
        home.get().startActivity(new Intent(app, DetailActivity.class));
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        ActivityController<DetailActivity> detail = show(Robolectric.buildActivity(DetailActivity.class, next));
        home.stop();

        DexposedBridge.callHooks(Toast.class, "show", toast(app, "load failed"), new Object[0], null);
        DexposedBridge.callHooks(Toast.class, "show", toast(app, "saved"), new Object[0], null);
        DexposedBridge.callHooks(Cart.class, "checkout", new Cart(), new Object[] {"SAVE5"}, new Callable<Object>() {
            public Object call() {
                return 3;
            }
        });

        AppHttpMonitor http = AppHttpMonitor.started;
        assertNotNull(http);
        HttpMonitorBase.updateRequestStatistics("http://h/api/list?page=1");
        HttpMonitorBase.updateRequestStatistics("http://h/api/list?page=2");
        http.reportHttpError("http://h/api/list?page=1", 404, "not found", "a=1");
        http.reportBusinessRrror("http://h/api/list?page=2", 1002, "expired", "a=1");
        http.checkAndReportHttpDataError("http://h/api/list?page=2", "a=1", new JSONObject("{errno:5}"));

        // a frame a second late
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();

        // the last screen stops: the app is in the background and the records go up
        detail.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        drainWorker();
        assertEquals(2, server.bodies().size());
        JSONObject upload = new JSONObject(server.bodies().get(1));
        assertEquals(2, upload.getJSONObject("requests").getInt("http://h/api/list"));
        JSONArray records = upload.getJSONArray("records");
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < records.length(); i++) {
            types.append(records.getJSONObject(i).getInt("type")).append(' ');
        }
        assertEquals("3 3 4 8 8 9 7 2 5 ", types.toString());
        assertEquals("", records.getJSONObject(0).getString("fromActivity"));
        assertEquals("HomeActivity", records.getJSONObject(1).getString("fromActivity"));
        assertEquals("DetailActivity", records.getJSONObject(1).getString("toActivity"));
        assertEquals("load failed", records.getJSONObject(2).getString("toast"));
        assertEquals("[\"SAVE5\"]", records.getJSONObject(3).getJSONArray("args").toString());
        assertEquals("3", records.getJSONObject(4).getString("return"));
        assertEquals("wifi", records.getJSONObject(5).getString("net"));
        assertEquals(1002, records.getJSONObject(6).getInt("errorNo"));
        assertEquals("r1", records.getJSONObject(7).getString("ruleId"));
        assertEquals("5", records.getJSONObject(7).getString("value"));
        assertTrue(records.getJSONObject(8).getLong("delay") >= FrameMonitor.FROZEN_FRAME_MS);
        assertEquals("HomeActivity>DetailActivity", records.getJSONObject(8).getString("behavior"));
        assertTrue(Reporter.store.read().isEmpty());
    }
}
