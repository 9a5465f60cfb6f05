/*
 * Holds one loaded ad: its display fields are copied once from its JSON description at
 * construction, while handleClick and recordImpression are forwarded by reflection to the paired
 * remote ad object. The remote class is loaded from the view's application context on the first
 * click or impression and cached in a static field shared by all wrappers. getExtras and
 * getMultiPicUrls return the internal collections themselves, so changes made by a caller show up
 * in later calls.
 */
package com.baidu.mobad.feeds;

import android.view.View;

import com.baidu.mobad.feeds.util.AdLogger;
import com.baidu.mobad.feeds.util.ApkUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeResponseWrapper implements NativeResponse {
	private final String title;
	private final String desc;
	private final String iconUrl;
	private final String imageUrl;
	private final List<String> multiPicUrls = new ArrayList<String>();
	private final String appPackage;
	private final long appSize;
	private final boolean downloadApp;
	private final HashMap<String, String> extras = new HashMap<String, String>();
	
	/**
	 * Used only as the target of the reflective handleClick and recordImpression calls.
	 */
	private Object nativeResponse;
	
	/**
	 * Static, so one loaded class serves every wrapper.
	 */
	private static Class<?> nativeResponseClass;
	
	protected NativeResponseWrapper(Object nativeResponse, JSONObject adObject) {
		this.nativeResponse = nativeResponse;
		
		// A missing key gives "" for strings, false for isDownloadApp and 0 for the size.
		this.title = adObject.optString("title", "");
		this.desc = adObject.optString("desc", "");
		this.iconUrl = adObject.optString("iconUrl", "");
		this.imageUrl = adObject.optString("imageUrl", "");
		this.downloadApp = adObject.optBoolean("isDownloadApp", false);
		// The size is read from the lowercase key "appsize".
		this.appSize = adObject.optLong("appsize", 0);
		this.appPackage = adObject.optString("appPackage", "");
		
		// An exception partway through keeps the entries already added and drops the rest; the
		// scalar fields above are already set.
		try {
			JSONArray picArray = adObject.optJSONArray("multiPics");
			if(picArray != null && picArray.length() > 0) {
				for(int i=0; i<picArray.length(); i++) {
					multiPicUrls.add(picArray.getString(i));
				}
			}
			
			JSONObject extras = adObject.optJSONObject("extras");
			if(extras != null) {
				Iterator<String> it = extras.keys();
				while(it.hasNext()) {
					String key = it.next();
					// Each extras value is read as a string under its own key.
					this.extras.put(key, extras.getString(key));
				}
			}
		} catch(Exception e) {
			AdLogger.error(e);
		}
	}
	
	@Override
	public String getAppPackage() {
		return appPackage;
	}
	
	@Override
	public long getAppSize() {
		return appSize;
	}
	
	@Override
	public String getDesc() {
		return desc;
	}
	
	@Override
	public Map<String, String> getExtras() {
		return extras;
	}
	
	@Override
	public String getIconUrl() {
		return iconUrl;
	}
	
	@Override
	public String getImageUrl() {
		return imageUrl;
	}
	
	@Override
	public List<String> getMultiPicUrls() {
		return multiPicUrls;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public void handleClick(View view) {
		try {
			// A null view only logs a warning; the remote method is not called.
			if(view == null) {
				AdLogger.warn("ERROR: view cannot be null when invoke 'handleClick'!!");
			} else {
				if(nativeResponseClass == null) {
					// This loads a different remote class from the one BaiduNative uses.
					nativeResponseClass = ApkUtils.loadClass(view.getContext().getApplicationContext(), "com.baidu.mobad.feeds.remote.NativeResponseImpl");
				}

				// The method is looked up again on every call; only the class is cached.
				Method handleClickMethod = nativeResponseClass.getDeclaredMethod("handleClick", View.class);
				handleClickMethod.setAccessible(true);
				handleClickMethod.invoke(nativeResponse, view);
			}
		} catch (Exception e) {
			AdLogger.error(e);
		}
	}
	
	@Override
	public boolean isDownloadApp() {
		return downloadApp;
	}
	
	@Override
	public void recordImpression(View view) {
		try {
			// As in handleClick, a null view only logs a warning and skips the call.
			if(view == null) {
				AdLogger.warn("ERROR: view cannot be null when invoke 'recordImpression'!!");
			} else {
				if(nativeResponseClass == null) {
					nativeResponseClass = ApkUtils.loadClass(view.getContext().getApplicationContext(), "com.baidu.mobad.feeds.remote.NativeResponseImpl");
				}

				Method recordImpressionMethod = nativeResponseClass.getDeclaredMethod("recordImpression", View.class);
				recordImpressionMethod.setAccessible(true);
				recordImpressionMethod.invoke(nativeResponse, view);
			}
		} catch (Exception e) {
			AdLogger.error(e);
		}
	}
}
