package com.baidu.matt.APPMonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Process;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        APPMonitor.context = app;
        ReportManager.init(app);
    }

    @Test
    public void onlyTheCaseTypesOfTheConfigAndSlowSwitchesAreRecorded() throws Exception {
        ReportManager.configure(new MonitorConfig(new JSONArray("[{type:3, timeout:800000}]")));
        ReportManager.reportHttpError("http://h/a", 500, "server error", null);
        ReportManager.reportBusinessError("http://h/a", 3, "expired", null);
        ReportManager.parseCheckAndReportHttpData("http://h/a", null, "not json", true);
        Reporter.reportActivitySwitch("HomeActivity", "DetailActivity", 300);
        assertTrue(MonitorPartsTest.records().isEmpty());

        Reporter.reportActivitySwitch("HomeActivity", "DetailActivity", 900);
        ReportManager.configure(new MonitorConfig(new JSONArray("[{type:9}]")));
        ReportManager.parseCheckAndReportHttpData("http://h/a", null, "not json", false);
        ReportManager.parseCheckAndReportHttpData("http://h/a", null, "not json", true);
        List<JSONObject> records = MonitorPartsTest.records();
        assertEquals(2, records.size());
        assertEquals(900, records.get(0).getLong("respTime"));
        assertEquals(-10005, records.get(1).getInt("errorNo"));
    }

    @Test
    public void dataCasesReportOnlyTheFailedRulesOfCasesThatApply() throws Exception {
        ReportManager.configure(new MonitorConfig(new JSONArray("[{type:2, caseId:'bare', url:'/api/a'},"
                + " {type:2, caseId:'range', url:'/api/a', ruleList:[{keyPath:'count', ruleDefine:3, value:',10', id:'below'},"
                + " {keyPath:'size', ruleDefine:3, value:'5,', id:'above'}]},"
                + " {type:2, caseId:'pre', url:'/api/b', conditionRuleList:[{keyPath:'errno', ruleDefine:1, value:0, id:'ok'}],"
                + " ruleList:[{keyPath:'data', ruleDefine:6, id:'data'}]}]")));
        ReportManager.checkAndReportHttpDataError("http://h/api/a", null, new JSONObject("{count:0, size:3}"));
        ReportManager.checkAndReportHttpDataError("http://h/api/b", null, new JSONObject("{errno:5}"));
        List<JSONObject> records = MonitorPartsTest.records();
        assertEquals(1, records.size());
        assertEquals("above", records.get(0).getString("ruleId"));
    }

    @Test
    public void uploadsWaitForWifiWhenWifiOnlyAndRecordsStayUntilTheServerTakesThem() throws Exception {
        ReportServer server = new ReportServer(0);
        try {
            app.getSharedPreferences("appmonitor_settings", Context.MODE_PRIVATE).edit()
                    .putString("server_url", server.url("/monitor")).commit();
            APPMonitorTest.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
            Reporter.saveRecord("{\"type\":4}");
            APPMonitor.onlyWifiUpload(true);
            ReportManager.upload();
            APPMonitorTest.drainWorker();
            assertTrue(server.bodies().isEmpty());

            APPMonitor.onlyWifiUpload(false);
            server.setStatus(500);
            ReportManager.upload();
            APPMonitorTest.drainWorker();
            assertEquals(1, server.bodies().size());
            assertEquals(1, Reporter.store.read().size());

            server.setStatus(200);
            ReportManager.upload();
            APPMonitorTest.drainWorker();
            assertEquals(2, server.bodies().size());
            assertTrue(Reporter.store.read().isEmpty());
        } finally {
            APPMonitor.onlyWifiUpload(true);
            server.stop();
        }
    }

    @Test
    public void storeKeepsTheNewestRecordsUpToTheLogSizeAcrossRuns() {
        APPMonitor.setLogMaxSize(2);
        try {
            Reporter.saveRecord("{\"n\":1}");
            Reporter.saveRecord("{\"n\":2}");
            Reporter.saveRecord("{\"n\":3}");
            new FlushTask().run();
            ReportManager.init(app);
            assertEquals("[{\"n\":2}, {\"n\":3}]", Reporter.store.read().toString());
        } finally {
            APPMonitor.setLogMaxSize(2 * 1000);
        }
    }

    @Test
    public void startDoesNothingInAnotherProcessOfTheApp() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":push", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        APPMonitor.context = null;
        APPMonitor.start(app);
        assertNull(APPMonitor.context());
    }
}
