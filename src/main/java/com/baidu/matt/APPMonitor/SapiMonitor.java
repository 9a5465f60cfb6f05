package com.baidu.matt.APPMonitor;

import com.baidu.matt.dexposed.DexposedBridge;
import com.baidu.matt.dexposed.XC_MethodHook;
import com.baidu.matt.util.ReflectUtils;

import java.util.ArrayList;
import java.util.List;

public class SapiMonitor implements Monitor {
    List<String> hookedClasses = new ArrayList<String>();
    List<XC_MethodHook.Unhook> unhooks = new ArrayList<XC_MethodHook.Unhook>();

    @Override
    public void start() {
        try {
            Class<?> sapiWebviewClass = ReflectUtils.findClass("com.baidu.sapi2.SapiWebView");
            Class<?> authorizationListenerClass = ReflectUtils.findClass("com.baidu.sapi2.shell.listener.AuthorizationListener");
            XC_MethodHook.Unhook unhook = DexposedBridge.findAndHookMethod(sapiWebviewClass, "setAuthorizationListener", authorizationListenerClass, new AuthorizationHook(this));
            unhooks.add(unhook);
        } catch (Throwable e) {
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        start();
    }
}
