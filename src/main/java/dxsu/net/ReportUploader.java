/*
 * Sends one JSON report per call as the UTF-8 body of a POST to the address currently in
 * SdkSettings. It reloads the settings every time, so a changed address takes effect on the next
 * upload. The result is true only for an HTTP 200 reply.
 */
package dxsu.net;

import android.content.Context;
import android.text.TextUtils;

import dxsu.util.Logger;
import dxsu.util.SdkSettings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts report JSON to the address in SdkSettings.
 */
public class ReportUploader {
    private Context mContext;

    public ReportUploader(Context context) {
        mContext = context;
    }

    /**
     * True when the server answered 200; false without an address or on any failure.
     */
    public boolean upload(String json) {
        SdkSettings.load(mContext, false);
        if (TextUtils.isEmpty(SdkSettings.uploadUrl)) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(SdkSettings.uploadUrl).openConnection();
            // Connect and read are limited to 15 seconds each, so a dead server fails the call
            // within about 30 seconds.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // Only 200 counts; any other status, even 204, returns false.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.log("upload failed: " + e);
            return false;
        } finally {
            // Runs on success and failure alike, freeing the connection either way.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
