package com.baidu.matt.APPMonitor;

import com.baidu.matt.dexposed.DexposedBridge;
import com.baidu.matt.dexposed.XC_MethodHook;

/**
 * Hooked on SapiWebView.setAuthorizationListener: hooks onFailed(int, String) of each listener
 * class handed in, once a class, so failed logins are recorded.
 */
class AuthorizationHook extends XC_MethodHook {
    final SapiMonitor monitor;

    AuthorizationHook(SapiMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
        Object listener = param.args[0];
        if (listener == null) {
            return;
        }
        Class<?> listenerClass = listener.getClass();
        synchronized (monitor.hookedClasses) {
            if (monitor.hookedClasses.contains(listenerClass.getName())) {
                return;
            }
            monitor.hookedClasses.add(listenerClass.getName());
        }
        monitor.unhooks.add(DexposedBridge.findAndHookMethod(listenerClass, "onFailed", "int", String.class,
                new LoginFailedHook()));
    }
}
