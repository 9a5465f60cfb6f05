package com.baidu.matt.APPMonitor;

import com.baidu.matt.util.HttpUtils;
import com.baidu.matt.util.LogUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the stored records and the request counts to the server's /upload as
 * {"records": [...], "requests": {url: count}}, the app and device info in the query. Skipped
 * without a network, or off wifi while uploads are wifi only. A 200 answer drops what was sent.
 */
class UploadTask implements Runnable {

    @Override
    public void run() {
        String network = ReportManager.getNetworkType();
        if ("none".equals(network) || (APPMonitor.isWifiOnly() && !"wifi".equals(network))) {
            return;
        }
        List<String> records = Reporter.store.read();
        if (records.isEmpty()) {
            return;
        }
        HttpURLConnection connection = HttpUtils.openConnection(APPMonitor.serverUrl() + "/upload",
                APPMonitor.requestInfo());
        if (connection == null) return;
        try {
            JSONArray array = new JSONArray();
            for (String record : records) {
                array.put(new JSONObject(record));
            }
            JSONObject body = new JSONObject();
            body.put("records", array);
            Map<String, Integer> requests;
            synchronized (ReportManager.requestCounts) {
                requests = new HashMap<String, Integer>(ReportManager.requestCounts);
            }
            body.put("requests", new JSONObject(requests));
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() == 200) {
                Reporter.store.remove(records.size());
                synchronized (ReportManager.requestCounts) {
                    // requests counted while this upload ran stay for the next one
                    for (Map.Entry<String, Integer> sent : requests.entrySet()) {
                        int left = ReportManager.requestCounts.get(sent.getKey()) - sent.getValue();
                        if (left > 0) {
                            ReportManager.requestCounts.put(sent.getKey(), left);
                        } else {
                            ReportManager.requestCounts.remove(sent.getKey());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LogUtils.error("upload", e);
        } finally {
            connection.disconnect();
        }
    }
}
