/*
 * Wraps an ad-loading class that is loaded at runtime by name through ApkUtils.loadClass and
 * forwards its calls to it by reflection. The loaded class is cached in a static field shared by
 * every instance and by setAppSid, so whichever of the constructor or setAppSid runs first loads
 * it. The constructor builds the remote instance with a NativeNetworkCallback, so load results
 * return as Handler messages that become listener calls; setNativeEventListener does the same for
 * clicks and impressions through NativeEventCallback. Exceptions in these calls are caught and
 * logged rather than thrown.
 */
package com.baidu.mobad.feeds;

import android.content.Context;
import android.os.Handler;

import com.baidu.mobad.feeds.util.AdLogger;
import com.baidu.mobad.feeds.util.ApkUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public class BaiduNative {
	/**
	 * Set only when the remote constructor succeeds; otherwise it stays null.
	 */
	private Object remoteInstance;
    /**
     * Static, so the class is loaded once and reused by all instances and setAppSid.
     */
    private static Class<?> remoteClass;
    
    public BaiduNative(Context context, String adPlaceId, BaiduNativeNetworkListener listener) {
        try {
            if (null == remoteClass) {
            	// The application context is passed to the loader, not the caller's context.
            	remoteClass = ApkUtils.loadClass(context.getApplicationContext(), "com.baidu.mobad.feeds.remote.BaiduNative");
            }
            
            // The remote constructor must take exactly (Context, String, Handler.Callback); the
            // listener reaches it wrapped as a callback.
            Constructor<?> constructor = remoteClass.getConstructor(Context.class, String.class, Handler.Callback.class);
            remoteInstance = constructor.newInstance(context, adPlaceId,
					new NativeNetworkCallback(listener));
            
        } catch (Exception e) {
            // Failure is only logged, so the object is still returned and later calls act on a
            // null instance.
            AdLogger.error("BaiduNative constructor, e.mesage", e.getMessage());
        }
	}
    
    public BaiduNative(Context context, BaiduNativeNetworkListener listener) {
    	// An empty string is used as the ad place id.
    	this(context, "", listener);
    }
  
    /**
     * Static, so it can run before any instance exists; it loads the remote class with the given
     * context if needed.
     */
    public static void setAppSid(Context context, String appSid) {
    	try {
			if(BaiduNative.remoteClass == null) {
				BaiduNative.remoteClass = ApkUtils.loadClass(context, "com.baidu.mobad.feeds.remote.BaiduNative");
			}
			
			Method setAppSidMethod = BaiduNative.remoteClass.getDeclaredMethod("setAppSid", String.class);
        	AdLogger.debug("BaiduNative.setAppSid", appSid, setAppSidMethod);
        	
        	// A null target is passed because the remote setAppSid is invoked as a static method.
        	setAppSidMethod.invoke(null, appSid);
		} catch (Exception e) {
			AdLogger.error(e);
		}
    }
    
    public void destroy() {
    	try {
    		Method destroyMethod = remoteClass.getDeclaredMethod("destroy");
    		// setAccessible lets the remote method be called even when it is not public.
    		destroyMethod.setAccessible(true);
    		destroyMethod.invoke(remoteInstance);
    	} catch(Exception e) {
    		AdLogger.error(e);
    	}
    }
    
    public void makeRequest() {
    	// A null request is sent as the empty JSON object "{}".
    	makeRequest(null);
    }
    
    public void makeRequest(RequestParameters requestParameters) {
    	try {
        	Method makeRequestMethod = remoteClass.getDeclaredMethod("makeRequest", String.class);
        	makeRequestMethod.setAccessible(true);
        	// The remote method takes the parameters as a JSON string, not as an object.
        	makeRequestMethod.invoke(remoteInstance, requestParameters == null?"{}":requestParameters.toJsonString());
        } catch (Exception e) {
        	AdLogger.error(e);
        }
    }
    
    public void setNativeEventListener(BaiduNativeEventListener listener) {
    	try {
        	Method setAdEventListenerMethod = remoteClass.getDeclaredMethod("setNativeEventListener", Handler.Callback.class);
        	setAdEventListenerMethod.setAccessible(true);
        	// Each call wraps the listener in a new NativeEventCallback.
        	setAdEventListenerMethod.invoke(remoteInstance, new NativeEventCallback(listener));
        } catch (Exception e) {
        	AdLogger.error(e);
        }
    }
    
    public static interface BaiduNativeNetworkListener {
    	
    	/**
    	 * when ad load success, it will be invoke
    	 * @param response the loaded ads
    	 */
    	public void onNativeLoad(List<NativeResponse> response);
    	
    	/**
    	 * when ad load failed, it will be invoke
    	 * @param reason failed reason, it is constructed with NativeErrorCode
    	 */
    	public void onNativeFail(NativeErrorCode reason);
    }
    
    public static interface BaiduNativeEventListener {
    	
    	/**
    	 * native ad clicked, it will be invoke
    	 */
    	public void onClicked();
    	
    	/**
    	 * when an impression of the ad is reported, it will be invoke
    	 */
    	public void onImpressionSended();
    	
    }
}
