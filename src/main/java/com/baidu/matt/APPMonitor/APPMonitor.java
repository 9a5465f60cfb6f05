/*
 * Static entry point of the monitoring library. start() stores the application context and, when
 * DexposedBridge reports hooking is possible, installs lifecycle hooks, initialises ReportManager,
 * starts an ActivityTracker and schedules a config update. updateConfig() asks the server's
 * /switch endpoint for a case list and turns it into a MonitorConfig. applyConfig() then builds
 * the monitors it enables, starts them when the app is in the foreground and registers for local
 * foreground and background broadcasts. The monitors list is guarded by the class lock, which the
 * static synchronized methods and the synchronized block in applyConfig share.
 */
package com.baidu.matt.APPMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.matt.dexposed.DexposedBridge;
import com.baidu.matt.util.AppUtils;
import com.baidu.matt.util.DeviceUtils;
import com.baidu.matt.util.HttpUtils;
import com.baidu.matt.util.LogUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class APPMonitor {
    /**
     * Boxed, with a default of true; the server's controlInfo.isWifiOnly overwrites it in
     * updateConfig, so a server value replaces one set through onlyWifiUpload.
     */
    private static Boolean wifiOnly = true;// 上传是否受网络环境的限制默认只上传wifi
    private static int logMaxSize = 2 * 1000;// log日志大小
    /**
     * Null until start() gets past AppUtils.canStart; updateConfig, requestInfo and serverUrl
     * dereference it, so they must run after start.
     */
    static Context context = null;
    private static LocalBroadcastManager localBroadcastManager = null;

    /**
     * Monitors built by applyConfig, in the order they were enabled; any whose start, resume or
     * pause throws is dropped from the list.
     */
    private static List<Monitor> monitors = new ArrayList<Monitor>(5);

    static {
        LogUtils.setTag("APPMonitor");
    }

    /**
     * Registered on the local broadcast manager in applyConfig for the enterbackground and
     * enterforeground actions.
     */
    private static BroadcastReceiver foregroundReceiver = new ForegroundReceiver();
    /**
     * Registered with the context for CONNECTIVITY_ACTION when updateConfig finds no network.
     */
    static BroadcastReceiver networkReceiver = new RetryReceiver();
    private static String cuid = null;// 用户的唯一标识，可以不设置。

    private static ActivityTracker activityTracker;

    /**
     * Counts IOException failures of updateConfig that happen while a network is present; nothing
     * in this class resets it, so the limit applies for the life of the process.
     */
    private static long failedUpdateCount = 0;

    private static IParameterSerializer parameterSerializer;

    /**
     * Set only through registerHttpMonitor; applyConfig creates it through its public no-argument
     * constructor, so a class without one is logged and skipped.
     */
    private static Class httpMonitorClass;

    public static void setLogEnable(Boolean isLogEnable) {
        LogUtils.setEnable(isLogEnable);
    }

    /**
     * 设置 cuid
     *
     * @param cuid 为唯一标识字符串
     */
    public static void setCUID(String cuid) {
        APPMonitor.cuid = cuid;
    }

    public static void registerHttpMonitor(Class cls) {
        // Rejects any class that is not HttpMonitorBase or a subclass of it, so the cast in
        // applyConfig holds.
        if (HttpMonitorBase.class.isAssignableFrom(cls)) {
            httpMonitorClass = cls;
        } else {
            throw new InvalidParameterException(cls.getName() + "is not HttpMonitorBase subclass");
        }
    }

    /**
     * 执行APPMonitor的初始化
     *
     * @param appContext ApplicationContext for APPMonitor
     */
    public static void start(Context appContext) {
        // When canStart refuses, context stays null and nothing else is set up.
        if (!AppUtils.canStart(appContext)) {
            return;
        }
        // From here on, failures are logged rather than thrown to the caller.
        try {
            context = appContext;
            localBroadcastManager = LocalBroadcastManager.getInstance(context);

            // Without hook support only the context and the broadcast manager are set; no config
            // is fetched and no monitors are built.
            if (DexposedBridge.canDexposed()) {
                // get the default instance of parameter serializer
                getParameterSerializer();
                ForegroundState.installLifecycleHooks();
                ReportManager.init(appContext);
                activityTracker = new ActivityTracker();
                activityTracker.start();
                // Schedules the first config update on a new thread, with no delay.
                scheduleUpdate(0);
            }
        } catch (Throwable e) {
            LogUtils.error("start", e);
        }
    }

    /**
     * 设置log日志的大小
     *
     * @param logMaxSize log日志的大小，默认为2 * 1000
     */
    public static void setLogMaxSize(int logMaxSize) {
        APPMonitor.logMaxSize = logMaxSize;
    }

    public static void setParameterSerializer(IParameterSerializer serializer) {
        parameterSerializer = serializer;
    }

    /**
     * Lazily falls back to ParameterSerializer; synchronized so that concurrent first calls create
     * only one instance.
     */
    static synchronized IParameterSerializer getParameterSerializer() {
        if (null == parameterSerializer) {
            parameterSerializer = new ParameterSerializer();
        }
        return parameterSerializer;
    }

    /**
     * 配置上传的环境
     *
     * @param wifiOnly boolean true为只在wifi的情况下上传，false为不受限制，在任何网络环境下都上传
     */
    public static void onlyWifiUpload(Boolean wifiOnly) {
        APPMonitor.wifiOnly = wifiOnly;
    }

    static Boolean isWifiOnly() {
        return wifiOnly;
    }

    static String getCuid() {
        return cuid;
    }

    static int getLogMaxSize() {
        return logMaxSize;
    }

    public static Context context() {
        return context;
    }

    static LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }

    private static synchronized void startMonitors() {
        List<Monitor> unusableMonitor = new ArrayList<Monitor>();
        // Failures are collected and removed after the loop, because removing inside the for-each
        // would throw ConcurrentModificationException.
        for (Monitor monitor : monitors) {
            try {
                monitor.start();
                LogUtils.debug(monitor.getClass().getSimpleName() + " start.");
            } catch (Throwable th) {
                LogUtils.error(monitor.getClass().getSimpleName() + " start.", th);
                unusableMonitor.add(monitor);
            }
        }
        monitors.removeAll(unusableMonitor);
    }

    static synchronized void resumeMonitors() {
        List<Monitor> unusableMonitor = new ArrayList<Monitor>();
        for (Monitor monitor : monitors) {
            try {
                monitor.resume();
                LogUtils.debug(monitor.getClass().getSimpleName() + " resume.");
            } catch (Throwable th) {
                LogUtils.error(monitor.getClass().getSimpleName() + " resume.", th);
                unusableMonitor.add(monitor);
            }
        }
        monitors.removeAll(unusableMonitor);
    }

    static synchronized void pauseMonitors() {
        List<Monitor> unusableMonitor = new ArrayList<Monitor>();
        for (Monitor monitor : monitors) {
            try {
                // Unlike start and resume, a failure to pause is dropped without being logged.
                monitor.pause();
            } catch (Throwable thr) {
                unusableMonitor.add(monitor);
            }
        }
        monitors.removeAll(unusableMonitor);
    }

    private static void applyConfig(MonitorConfig monitorConfig) {
        LogUtils.debug("monitorConfig:" + monitorConfig);

        // A null config only stops activity tracking and builds no monitors.
        if (monitorConfig == null && activityTracker != null) {
            activityTracker.stop();
            activityTracker = null;
        }

        if (monitorConfig != null) {
            // Takes the same lock as the static synchronized methods, so startMonitors re-enters
            // it here and the list cannot change while it is being built.
            synchronized (APPMonitor.class) {
                boolean requireReportMonitor = false;
                ReportManager.configure(monitorConfig);
                if (!monitorConfig.isMonitorActivity) {
                    if (activityTracker != null) {
                        activityTracker.stop();
                        activityTracker = null;
                    }
                }

                // Frame and toast monitors both require the report monitor that is added below.
                if (monitorConfig.isMonitorFrame) {
                    monitors.add(new FrameMonitor());
                    requireReportMonitor = true;
                }
                if (monitorConfig.isMonitorToast) {
                    monitors.add(new ToastMonitor());
                    requireReportMonitor = true;
                }

                // An HTTP monitor is built when net or business-error monitoring is on or at least
                // one data case exists, and only if a class was registered.
                if ((monitorConfig.isMonitorNet
                        || monitorConfig.isMonitorBusinessError
                        || (monitorConfig.dataCases != null
                        && monitorConfig.dataCases.size() > 0))
                        && httpMonitorClass != null) {
                    HttpMonitorBase httpMonitor = null;
                    try {
                        Constructor constructor = httpMonitorClass.getConstructor();
                        httpMonitor = (HttpMonitorBase) constructor.newInstance();
                    } catch (Exception e) {
                        LogUtils.debug("don't new " + httpMonitorClass.getName());
                    }
                    if (httpMonitor != null) {
                        monitors.add(httpMonitor);
                        // The HTTP monitor pulls in the report monitor only when the static
                        // uploadBehavior flag is set.
                        if (HttpMonitorBase.uploadBehavior) {
                            requireReportMonitor = true;
                        }
                    }
                }

                // Added once, after the monitors that need it, so it also starts after them in
                // list order.
                if (requireReportMonitor) {
                    monitors.add(NetMonitorFactory.create());
                }

                if (monitorConfig.isMonitorANR) {
                    // anrTimeOut stays -1 when the config gave none, and AnrWatchDog maps -1 to
                    // 4000.
                    monitors.add(new AnrWatchDog(monitorConfig.anrTimeOut));
                }

                if (monitorConfig.isMonitorSAPI) {
                    monitors.add(new SapiMonitor());
                }

                // While the app is in the background the monitors are built but not started.
                if (!ForegroundState.isInBackground()) {
                    startMonitors();
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.baidu.matt.action.enterbackground");
                filter.addAction("com.baidu.matt.action.enterforeground");
                getLocalBroadcastManager().registerReceiver(foregroundReceiver, filter);
            }
            // Hook rules are loaded outside the class lock, after the monitors are set up; the
            // array wraps the raw type-8 case objects.
            if (monitorConfig.methods != null) {
                JSONArray jsonArray = new JSONArray(monitorConfig.methods);
                RuleLoader.load(jsonArray, getParameterSerializer());
            }
        }
    }

    /**
     * 下载新的配置，
     * 如果需要就重新启动所有的监控项，
     * 如果网络不稳定就延迟一段时间再下载新配置。
     * 如果没有网络就等待网络变化的广播。
     */
    static void updateConfig() {
        // With no network, the update waits for CONNECTIVITY_ACTION through networkReceiver
        // instead of retrying on a timer.
        if (!DeviceUtils.isNetworkConnected(context)) {
            // the network is not enabled
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            context.registerReceiver(networkReceiver, filter);
            return;
        }
        final Map<String, String> appInfo = requestInfo();

        LogUtils.debug("appInfo = " + appInfo);

        HttpURLConnection connection = HttpUtils.openConnection(serverUrl() + "/switch", appInfo);
        // A null connection ends this round without any retry.
        if (connection == null) return;

        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {// 成功
                String json = HttpUtils.readResponse(connection);
                JSONObject jsonObject = new JSONObject(json);

                // Only ret == 1 counts as success; any other ret, and any non-200 code, leaves the
                // current config untouched.
                if (jsonObject.has("ret") && 1 == jsonObject.getInt("ret")) {
                    if (jsonObject.has("controlInfo")) {
                        JSONObject controlInfoJS = jsonObject.getJSONObject("controlInfo");
                        if (controlInfoJS.has("isWifiOnly")) {
                            int isWifiOnly = controlInfoJS.getInt("isWifiOnly");
                            // 1 means upload on wifi only; any other integer allows every network.
                            wifiOnly = (1 == isWifiOnly);
                        }
                    }

                    if (jsonObject.has("caseList")) {
                        JSONArray caseList = jsonObject.getJSONArray("caseList");
                        // An empty caseList still yields a non-null config with every flag false,
                        // which stops activity tracking.
                        MonitorConfig monitorConfig = new MonitorConfig(caseList);
                        applyConfig(monitorConfig);
                    }
                }
            }
        } catch (IOException e) {
            final boolean hasNetwork = DeviceUtils.isNetworkConnected(context);
            if (hasNetwork) {
                // try sometimes if we still failed, we're giving up at this round
                ++failedUpdateCount;
                // For example, failures one to four each reschedule after 60000 ms; the fifth
                // makes the count 5 and stops retrying.
                if (failedUpdateCount < 5) {
                    scheduleUpdate(60000);
                }
            } else {
                // the network is not enabled
                scheduleUpdate(0);
            }
        } catch (Throwable e) {
            LogUtils.error("updateConfig", e);
        } finally {
            // Runs on every path past the null check, including a successful read.
            connection.disconnect();
        }
    }

    /**
     * The app and device info, and the cuid when set: the query of each request to the server.
     */
    static Map<String, String> requestInfo() {
        final Map<String, String> appInfo = new HashMap<String, String>(10);
        AppUtils.putAppInfo(appInfo, context);
        DeviceUtils.putDeviceInfo(appInfo, context);

        String cuid = APPMonitor.getCuid();
        // The cuid is optional; when it is unset the key is left out of the query.
        if (cuid != null) appInfo.put("cuid", cuid);
        return appInfo;
    }

    /**
     * The config and upload server's address: the preference "server_url" of
     * "appmonitor_settings", or else the app's meta-data "com.baidu.matt.SERVER_URL".
     */
    static String serverUrl() {
        String url = null;
        try {
            // A failed meta-data lookup is logged and leaves url null.
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (meta != null) url = meta.getString("com.baidu.matt.SERVER_URL");
        } catch (Exception e) {
            LogUtils.error("serverUrl", e);
        }
        // The preference wins when it is present; the meta-data value is only its default.
        return context.getSharedPreferences("appmonitor_settings", Context.MODE_PRIVATE).getString("server_url", url);
    }

    /**
     * 在新线程中延迟更新配置
     *
     * @param delayMillis 延迟的毫秒数
     */
    static void scheduleUpdate(long delayMillis) {
        // Each call starts its own thread running DelayedConfigUpdate.
        new Thread(new DelayedConfigUpdate(delayMillis)).start();
    }
}
