package com.baidu.matt.util;

import dxsu.common.CommonMethods;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {
    private static final int TIMEOUT_MS = 10000;

    /**
     * Opens a connection to url with params added as its query; nothing is sent until the caller
     * asks for the response (or writes a body, which makes it a POST). Returns null for a bad url.
     */
    public static HttpURLConnection openConnection(String url, Map<String, String> params) {
        try {
            StringBuilder sb = new StringBuilder(url);
            char separator = url.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(sb.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection;
        } catch (IOException e) {
            LogUtils.error("openConnection " + url, e);
            return null;
        }
    }

    public static String readResponse(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CommonMethods.copy(connection.getInputStream(), out);
        return out.toString("UTF-8");
    }
}
