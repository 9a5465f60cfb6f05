package com.baidu.matt.APPMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.baidu.matt.dexposed.DexposedBridge;
import com.baidu.sapi2.SapiWebView;
import com.baidu.sapi2.shell.listener.AuthorizationListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The monitors that APPMonitorTest's config leaves out, each started as applyConfig starts it. */
@RunWith(RobolectricTestRunner.class)
public class MonitorPartsTest {

    public static class LoginListener extends AuthorizationListener {
        @Override
        public void onFailed(int errorNo, String errorMsg) {
        }
    }

    public static class Account {
        int balance;
        String owner = "ann";

        public String getOwner() {
            return owner;
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        APPMonitor.context = app;
        ReportManager.init(app);
    }

    static List<JSONObject> records() throws Exception {
        // twice: a task on the worker may post another (ResponseParseTask does)
        APPMonitorTest.drainWorker();
        APPMonitorTest.drainWorker();
        List<JSONObject> records = new ArrayList<JSONObject>();
        for (String record : Reporter.store.read()) {
            records.add(new JSONObject(record));
        }
        return records;
    }

    @Test
    public void watchDogRecordsTheMainStackOnlyWhenTheMainThreadStopsRunningItsTasks() throws Exception {
        AnrWatchDog watchDog = new AnrWatchDog(500);
        watchDog.start();
        try {
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(records().isEmpty());
            Thread.sleep(1200);
        } finally {
            watchDog.stop();
        }
        List<JSONObject> records = records();
        assertEquals(1, records.size());
        assertEquals(6, records.get(0).getInt("type"));
        assertTrue(records.get(0).getString("mainStackTrace").contains(getClass().getName()));
    }

    @Test
    public void failedLoginsAreRecordedOnceForEachListenerClass() throws Throwable {
        SapiMonitor monitor = new SapiMonitor();
        monitor.start();
        monitor.pause();
        monitor.resume();
        LoginListener listener = new LoginListener();
        DexposedBridge.callHooks(SapiWebView.class, "setAuthorizationListener", new SapiWebView(),
                new Object[] {listener}, null);
        DexposedBridge.callHooks(SapiWebView.class, "setAuthorizationListener", new SapiWebView(),
                new Object[] {new LoginListener()}, null);
        DexposedBridge.callHooks(LoginListener.class, "onFailed", listener, new Object[] {-201, "wrong password"}, null);

        List<JSONObject> records = records();
        assertEquals(1, records.size());
        assertEquals(7, records.get(0).getInt("type"));
        assertEquals(-201, records.get(0).getInt("errorNo"));
        assertEquals("wrong password", records.get(0).getString("errorMsg"));
        // one hook on setAuthorizationListener, one on the listener class
        assertEquals(2, monitor.unhooks.size());
    }

    @Test
    public void methodRulesRecordTheCallsWhoseRulesFailAndSkipCasesThatDoNotLoad() throws Throwable {
        RuleLoader.load(new JSONArray().put(new JSONObject("{type:8, caseId:'w', methodName:'withdraw', paramTypes:['int'],"
                + " ruleList:[{keyPath:'balance', ruleDefine:3, value:'0,100', id:'b'}],"
                + " returnRuleList:[{keyPath:'.', ruleDefine:2, value:-1, id:'r'}], fields:['owner'], methods:['getOwner']}")
                .put("className", Account.class.getName()))
                .put(new JSONObject("{type:8, caseId:'x', className:'no.such.Class', methodName:'run'}")),
                new ParameterSerializer());
        Account rich = new Account();
        rich.balance = 500;
        DexposedBridge.callHooks(Account.class, "withdraw", rich, new Object[] {50}, new Callable<Object>() {
            public Object call() {
                return -1;
            }
        });
        Account plain = new Account();
        plain.balance = 50;
        DexposedBridge.callHooks(Account.class, "withdraw", plain, new Object[] {20}, new Callable<Object>() {
            public Object call() {
                return 30;
            }
        });

        List<JSONObject> records = records();
        assertEquals(2, records.size());
        JSONObject before = records.get(0);
        assertEquals("1", before.getString("place"));
        assertEquals("b", before.getString("ruleIds"));
        assertEquals("[\"50\"]", before.getJSONArray("args").toString());
        assertEquals("ann", before.getJSONObject("context").getJSONObject("fields").getString("owner"));
        assertEquals("ann", before.getJSONObject("context").getJSONObject("methods").getString("getOwner"));
        JSONObject after = records.get(1);
        assertEquals("2", after.getString("place"));
        assertEquals("r", after.getString("ruleIds"));
        assertEquals("-1", after.getString("return"));
    }
}
