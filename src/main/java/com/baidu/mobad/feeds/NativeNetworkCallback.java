/*
 * Turns Handler messages from the loaded ad class into BaiduNativeNetworkListener calls. An
 * "onNativeLoad" message carries the ad objects in msg.obj and their JSON descriptions under
 * "p_jsonInfo"; the two are paired by index into NativeResponseWrapper objects. An "onNativeFail"
 * message carries an int reason that is mapped to a NativeErrorCode.
 */
package com.baidu.mobad.feeds;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.mobad.feeds.util.AdLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeNetworkCallback implements Handler.Callback {
    private final BaiduNative.BaiduNativeNetworkListener listener;

    public NativeNetworkCallback(BaiduNative.BaiduNativeNetworkListener listener) {
    	this.listener = listener;
    }

	@Override
	public boolean handleMessage(Message msg) {
		try {
        	Bundle data = msg.getData();
        	String method = data.getString("method");
        	
        	AdLogger.debug("BaiduNative.AdNetworkCallback handleMessage", data);
        	if("onNativeLoad".equals(method)) {
        		List<NativeResponse> adResponseList = new ArrayList<NativeResponse>();
        		// This cast sits outside the inner try, so if msg.obj is not a List the outer
        		// catch only logs it and no listener method is called.
        		List<Object> adObjects = (List<Object>) msg.obj; 
        		try {
					JSONObject jsonInfo = new JSONObject(data.getString("p_jsonInfo"));
					JSONArray ads = jsonInfo.getJSONArray("ad");
					// If the counts differ, for example three JSON ads and two objects, no wrapper
					// is built and the listener receives an empty list.
					if (ads != null && adObjects != null
							&& ads.length() == adObjects.size()) {
						for (int i = 0; i < ads.length(); i++) {
							adResponseList.add(new NativeResponseWrapper(
									adObjects.get(i), ads.getJSONObject(i)));
						}
					}

					this.listener.onNativeLoad(adResponseList);
				} catch (Exception e) {
					// Bad JSON or a missing "ad" key is reported to the listener as UNKNOWN.
					AdLogger.warn(e);
					this.listener.onNativeFail(NativeErrorCode.UNKNOWN);
				}
    		} else if("onNativeFail".equals(method)) {
    			NativeErrorCode errorCode;
    			int reason = data.getInt("p_reason");
    			// The reason is matched against each enum constant's ordinal; a value matching
    			// none of the three becomes UNKNOWN.
    			if(reason == NativeErrorCode.LOAD_AD_FAILED.ordinal()) {
    				errorCode = NativeErrorCode.LOAD_AD_FAILED;
    			} else if(reason == NativeErrorCode.CONFIG_ERROR.ordinal()) {
    				errorCode = NativeErrorCode.CONFIG_ERROR;
    			} else if(reason == NativeErrorCode.INTERNAL_ERROR.ordinal()) {
    				errorCode = NativeErrorCode.INTERNAL_ERROR;
    			} else {
    				errorCode = NativeErrorCode.UNKNOWN;
    			}
        		this.listener.onNativeFail(errorCode);
    		}
        } catch(Exception e) {
        	AdLogger.error(e);
        }
		
		// Returning false leaves the message unhandled, so the Handler's own handleMessage may
		// also run.
		return false;
	}

}
