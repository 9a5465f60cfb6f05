package com.baidu.matt.APPMonitor;

import android.widget.Toast;

import com.baidu.matt.dexposed.DexposedBridge;
import com.baidu.matt.dexposed.XC_MethodHook;

/**
 * Records the toasts the app shows (type 4) through a hook on Toast.show; paused, it takes the
 * hook off.
 */
public class ToastMonitor implements Monitor {
    private final XC_MethodHook showHook = new ToastHook();
    private XC_MethodHook.Unhook showUnhook = null;

    @Override
    public synchronized void start() {
        if (showUnhook == null) {
            showUnhook = DexposedBridge.findAndHookMethod(Toast.class, "show", showHook);
        }
    }

    @Override
    public synchronized void pause() {
        if (showUnhook != null) {
            showUnhook.unhook();
            showUnhook = null;
        }
    }

    @Override
    public void resume() {
        start();
    }
}
