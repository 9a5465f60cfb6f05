/*
 * Tests the per-name event reporter end to end against a stub HTTP server whose URL is written
 * into the SDK settings preferences. initReporter configures a reporter with fixed ids and the
 * types 11 for install, 12 for alive and 13 for behavior events, and tests match server events on
 * those numbers. drain waits on the shared TaskExecutor so that queued sends have had their turn
 * before the test reads what the server received. The tests cover the single install send and its
 * retry, the once-a-day alive event, and immediate versus daily behavior events held in
 * ReportDatabase.
 */
package com.baidu.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.baidu.report.info.ReportConfigInfo;
import com.baidu.report.service.ReportService;

import dxsu.applist.ReportDatabase;
import dxsu.util.SdkSettings;
import dxsu.util.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    private Application app;
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ReportServer(0);
        // Reporter code reads upload_url and sdk_type from these preferences. The forced
        // SdkSettings.load on the next line rereads them, so sends go to this test's stub server.
        app.getSharedPreferences("report_sdk_settings", Context.MODE_PRIVATE).edit()
                .putString("upload_url", server.url()).putInt("sdk_type", 0).commit();
        SdkSettings.load(app, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void drain() throws InterruptedException {
        // Queues a marker task on the shared TaskExecutor and waits up to 30 seconds for it to
        // run, failing the test on timeout. Tests call this after queuing work so that work has
        // had its turn before they assert.
        final CountDownLatch latch = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(new Runnable() {
            public void run() {
                latch.countDown();
            }
        });
        assertTrue(latch.await(30, TimeUnit.SECONDS));
    }

    /** Every event the server got for this sdk name. */
    private List<JSONObject> received(String sdkName) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (String body : server.bodies()) {
            // Each request body is a JSON array of events. Filtering on sdk_name keeps each test
            // to the events of its own reporter name.
            JSONArray array = new JSONArray(body);
            for (int i = 0; i < array.length(); i++) {
                if (sdkName.equals(array.getJSONObject(i).getString("sdk_name"))) {
                    events.add(array.getJSONObject(i));
                }
            }
        }
        return events;
    }

    private Reporter initReporter(String sdkName) throws Exception {
        Reporter reporter = Reporter.getInstance(sdkName, app);
        // The ids and types set here are what the assertions later find in stored preferences and
        // in the event JSON, for example type 11 on the install event.
        ReportConfigInfo info = new ReportConfigInfo();
        info.installInfoId = "install-1";
        info.installInfoType = 11;
        info.aliveInfoId = "alive-1";
        info.aliveInfoType = 12;
        info.behaviorInfoType = 13;
        info.sdkVersion = "2.0";
        reporter.init(info);
        // init queues the install send in the background, so the drain has to finish before
        // callers inspect the server.
        drain();
        return reporter;
    }

    @Test
    public void getInstanceNeedsNameAndContextAndKeepsOnePerName() {
        // An empty name or a null context yields no reporter. A valid pair returns the same
        // instance on every later call.
        assertNull(Reporter.getInstance("", app));
        assertNull(Reporter.getInstance("sdk", null));
        Reporter reporter = Reporter.getInstance("sdk", app);
        assertNotNull(reporter);
        assertSame(reporter, Reporter.getInstance("sdk", app));
    }

    @Test
    public void initStoresConfigStartsAliveAndSendsInstallOnce() throws Exception {
        // Extra install info is set before init so that it is merged into the install event's data
        // object, which the test checks as from=test.
        Reporter.getInstance("install_sdk", app).setExtraInstallInfo("{\"from\":\"test\"}");
        // A SIM operator of 46000 shows up in the install data as mcc 460 and mnc 00, the first
        // three digits and the rest.
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");
        initReporter("install_sdk");

        // Reporter preferences live in one file, with each key suffixed by the sdk name, for
        // example report_install_info_id_install_sdk.
        SharedPreferences prefs = app.getSharedPreferences("root_report", Context.MODE_PRIVATE);
        assertEquals("install-1", prefs.getString("report_install_info_id_install_sdk", null));
        assertEquals(13, prefs.getInt("report_behavior_info_type_install_sdk", -1));
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals("com.baidu.report.alive", started.getAction());

        List<JSONObject> events = received("install_sdk");
        assertEquals(1, events.size());
        JSONObject install = events.get(0);
        assertEquals("install-1", install.getString("id"));
        assertEquals(11, install.getInt("type"));
        assertEquals("2.0", install.getString("sdk_version"));
        assertEquals("test", install.getJSONObject("data").getString("from"));
        assertEquals("460", install.getJSONObject("data").getString("mcc"));
        assertEquals("00", install.getJSONObject("data").getString("mnc"));
        assertTrue(prefs.getBoolean("send_install_info_success_install_sdk", false));

        // A second init finds the success flag set and sends no new install event, so the count
        // stays 1.
        initReporter("install_sdk");
        assertEquals(1, received("install_sdk").size());
    }

    @Test
    public void installIsKeptUntilTheServerTakesIt() throws Exception {
        // A 500 response leaves the success flag false, so the next init tries the install event
        // again.
        server.setStatus(500);
        initReporter("retry_sdk");
        assertFalse(app.getSharedPreferences("root_report", Context.MODE_PRIVATE)
                .getBoolean("send_install_info_success_retry_sdk", false));

        server.setStatus(200);
        initReporter("retry_sdk");
        assertTrue(app.getSharedPreferences("root_report", Context.MODE_PRIVATE)
                .getBoolean("send_install_info_success_retry_sdk", false));
        List<JSONObject> events = received("retry_sdk");
        // The resent install event carries the same client_datetime as the first attempt, so the
        // retry sends the stored event rather than building a new one.
        assertEquals(events.get(0).getJSONObject("data").getLong("client_datetime"),
                events.get(events.size() - 1).getJSONObject("data").getLong("client_datetime"));
    }

    @Test
    public void aliveServiceSendsExtraAliveInfoOnceADay() throws Exception {
        initReporter("alive_sdk").setExtraAliveInfo("{\"mode\":\"bg\"}");
        Intent intent = new Intent(app, ReportService.class).setAction("com.baidu.report.alive");
        // The alive service is started twice, with start ids 1 and 2. Only one type-12 event
        // reaches the server, which shows the once-a-day limit.
        Robolectric.buildService(ReportService.class, intent).create().startCommand(0, 1);
        drain();
        Robolectric.buildService(ReportService.class, intent).create().startCommand(0, 2);
        drain();

        List<JSONObject> alive = new ArrayList<JSONObject>();
        for (JSONObject event : received("alive_sdk")) {
            if (event.getInt("type") == 12) {
                alive.add(event);
            }
        }
        assertEquals(1, alive.size());
        assertEquals("alive-1", alive.get(0).getString("id"));
        assertEquals("bg", alive.get(0).getJSONObject("data").getString("mode"));
    }

    @Test
    public void nonDefaultSdkTypeRunsAliveWithoutTheService() throws Exception {
        // sdk_type 1 makes init send the alive event without starting the service, so no started
        // service is recorded.
        app.getSharedPreferences("report_sdk_settings", Context.MODE_PRIVATE).edit()
                .putInt("sdk_type", 1).commit();
        SdkSettings.load(app, true);
        initReporter("typed_sdk");
        assertNull(Shadows.shadowOf(app).getNextStartedService());
        boolean aliveSent = false;
        for (JSONObject event : received("typed_sdk")) {
            aliveSent |= event.getInt("type") == 12;
        }
        assertTrue(aliveSent);
    }

    @Test
    public void immediateBehaviorsAreSentAtOnce() throws Exception {
        Reporter reporter = initReporter("behavior_sdk");
        reporter.reportBehaviorOnce("click", "7");
        // A numeric count arrives as "3.0" while the string "7" passed to reportBehaviorOnce
        // arrives unchanged.
        reporter.reportBehaviorCountOnce("views", 3);
        reporter.reportBehaviorJsonOnce("json", "{\"k\":\"v\"}");
        drain();

        JSONObject click = null, views = null, json = null;
        for (JSONObject event : received("behavior_sdk")) {
            if ("click".equals(event.optString("id"))) click = event;
            if ("views".equals(event.optString("id"))) views = event;
            if ("json".equals(event.optString("id"))) json = event;
        }
        assertEquals("7", click.getJSONObject("data").getString("count"));
        assertEquals(13, click.getInt("type"));
        assertEquals("3.0", views.getJSONObject("data").getString("count"));
        assertEquals("v", json.getJSONObject("data").getString("k"));
        // Immediate records are removed from the database once they have been sent.
        assertTrue(ReportDatabase.getInstance(app).listImmediateRecords().isEmpty());
    }

    @Test
    public void dailyCountsAreSummedAndSentAfterSixHours() throws Exception {
        Reporter reporter = initReporter("daily_sdk");
        reporter.reportBehaviorCountDaily("opens", 2);
        reporter.reportBehaviorCountDaily("opens", 3);
        reporter.reportBehaviorOnceDaily("seen", "x");
        reporter.reportBehaviorJsonDaily("state", "{\"on\":\"1\"}");
        drain();
        // Daily values are held in the database, so at this point the server has only the install
        // event.
        assertEquals(1, received("daily_sdk").size()); // only the install

        // make the stored rows seven hours old, then any report call sends them
        long old = System.currentTimeMillis() - 7 * 3600 * 1000L;
        Field field = ReportDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        ((SQLiteDatabase) field.get(ReportDatabase.getInstance(app))).execSQL("update report_record set create_time = ? where sdk_name = ?",
                new Object[] { old, "daily_sdk" });
        // Any report call triggers sending of rows that are old enough. The tick is only the
        // trigger for that send.
        reporter.reportBehaviorOnce("tick", "");
        drain();

        JSONObject opens = null, seen = null, state = null;
        for (JSONObject event : received("daily_sdk")) {
            if ("opens".equals(event.optString("id"))) opens = event;
            if ("seen".equals(event.optString("id"))) seen = event;
            if ("state".equals(event.optString("id"))) state = event;
        }
        // The two daily counts for opens, 2 and 3, are summed into one event with count 5.0.
        assertEquals("5.0", opens.getJSONObject("data").getString("count"));
        assertEquals("x", seen.getJSONObject("data").getString("count"));
        assertEquals("1", state.getJSONObject("data").getString("on"));
        // After the daily send no reportable rows remain for any sdk.
        assertFalse(ReportDatabase.getInstance(app).hasReportableRecords());
    }
}
