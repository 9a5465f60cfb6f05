package com.baidu.mobad.feeds.remote;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ad service's remote BaiduNative, which can't be had. It answers through the
 * Handler.Callback it was given, on the main thread: "onNativeLoad" with the ads of its ad place
 * read from the local file files/mobad_feeds.json ({"placeId": [ {"title": ...}, ...]}), or
 * "onNativeFail" with p_reason 1 (no app sid set) or 0 (no or an empty list of ads for the place,
 * or no file).
 */
public class BaiduNative {
	private static String appSid;

	private final Context context;
	private final String adPlaceId;
	private final Handler networkHandler;
	private Handler eventHandler;

	public BaiduNative(Context context, String adPlaceId, Handler.Callback callback) {
		this.context = context;
		this.adPlaceId = adPlaceId;
		this.networkHandler = new Handler(Looper.getMainLooper(), callback);
	}

	public static void setAppSid(String sid) {
		appSid = sid;
	}

	public void setNativeEventListener(Handler.Callback callback) {
		eventHandler = new Handler(Looper.getMainLooper(), callback);
	}

	/** The request's parameters, a JSON object, are checked to parse. */
	public void makeRequest(String parameters) {
		Message msg = networkHandler.obtainMessage();
		Bundle data = new Bundle();
		try {
			new JSONObject(parameters);
			if (appSid == null || appSid.length() == 0) {
				throw new IllegalStateException("no app sid");
			}
			File file = new File(context.getFilesDir(), "mobad_feeds.json");
			byte[] bytes = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				in.read(bytes);
			} finally {
				in.close();
			}
			JSONArray ads = new JSONObject(new String(bytes, "UTF-8")).getJSONArray(adPlaceId);
			if (ads.length() == 0) {
				throw new Exception("no ads for the place");
			}
			List<Object> responses = new ArrayList<Object>();
			for (int i = 0; i < ads.length(); i++) {
				responses.add(new NativeResponseImpl(this));
			}
			data.putString("method", "onNativeLoad");
			data.putString("p_jsonInfo", new JSONObject().put("ad", ads).toString());
			msg.obj = responses;
		} catch (IllegalStateException e) {
			data.putString("method", "onNativeFail");
			data.putInt("p_reason", 1);
		} catch (Exception e) {
			data.putString("method", "onNativeFail");
			data.putInt("p_reason", 0);
		}
		msg.setData(data);
		networkHandler.sendMessage(msg);
	}

	void sendEvent(String method) {
		if (eventHandler != null) {
			Message msg = eventHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("method", method);
			msg.setData(data);
			eventHandler.sendMessage(msg);
		}
	}

	public void destroy() {
		eventHandler = null;
	}
}
