/*
 * When the SAPI classes are present, hooks SapiWebView.setAuthorizationListener through
 * DexposedBridge with an AuthorizationHook given this monitor. Pause removes that one hook, and
 * resume installs it again through start.
 */
package com.baidu.matt.APPMonitor;

import com.baidu.matt.dexposed.DexposedBridge;
import com.baidu.matt.dexposed.XC_MethodHook;
import com.baidu.matt.util.ReflectUtils;

import java.util.ArrayList;
import java.util.List;

public class SapiMonitor implements Monitor {
    List<String> hookedClasses = new ArrayList<String>();
    List<XC_MethodHook.Unhook> unhooks = new ArrayList<XC_MethodHook.Unhook>();
    // the hook on setAuthorizationListener, taken off while paused; the listeners' hooks stay
    XC_MethodHook.Unhook listenerUnhook;

    @Override
    public synchronized void start() {
        try {
            // Any failure to find the classes or to install the hook is swallowed, leaving no hook
            // in place.
            Class<?> sapiWebviewClass = ReflectUtils.findClass("com.baidu.sapi2.SapiWebView");
            Class<?> authorizationListenerClass = ReflectUtils.findClass("com.baidu.sapi2.shell.listener.AuthorizationListener");
            XC_MethodHook.Unhook unhook = DexposedBridge.findAndHookMethod(sapiWebviewClass, "setAuthorizationListener", authorizationListenerClass, new AuthorizationHook(this));
            unhooks.add(unhook);
            listenerUnhook = unhook;
        } catch (Throwable e) {
        }
    }

    @Override
    public synchronized void pause() {
        // Null after a pause or a failed start, so pausing twice does nothing more.
        if (listenerUnhook != null) {
            listenerUnhook.unhook();
            unhooks.remove(listenerUnhook);
            listenerUnhook = null;
        }
    }

    @Override
    public void resume() {
        start();
    }
}
