/*
 * Turns Handler messages from the loaded ad class into BaiduNativeEventListener calls, picking the
 * callback by the "method" string in the message's data Bundle.
 */
package com.baidu.mobad.feeds;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.mobad.feeds.util.AdLogger;

class NativeEventCallback implements Handler.Callback {
	private final BaiduNative.BaiduNativeEventListener listener;
	
	public NativeEventCallback(BaiduNative.BaiduNativeEventListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		try {
        	Bundle data = msg.getData();
        	String method = data.getString("method");
        	
        	AdLogger.debug("BaiduNative.AdEventCallback handleMessage", data);
        	// Any other method name is ignored; an exception from the listener is logged, not
        	// rethrown.
        	if("onImpressionSended".equals(method)) {
        		this.listener.onImpressionSended();
    		} else if("onClicked".equals(method)) {
    			this.listener.onClicked();
    		}
        } catch(Exception e) {
        	AdLogger.error(e);
        }
		
		// Returning false leaves the message unhandled, so the Handler's own handleMessage may
		// also run.
		return false;
	}

}
