package com.baidu.matt.APPMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Makes the monitor that the record-making monitors need: while the app is in the foreground it
 * uploads the records each time the network changes (UploadTask skips it when uploads aren't
 * allowed on that network).
 */
class NetMonitorFactory {

    static Monitor create() {
        return new NetMonitor();
    }

    static class NetMonitor extends BroadcastReceiver implements Monitor {
        private boolean registered = false;

        @Override
        public synchronized void start() {
            if (!registered) {
                APPMonitor.context().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                registered = true;
            }
        }

        @Override
        public synchronized void pause() {
            if (registered) {
                APPMonitor.context().unregisterReceiver(this);
                registered = false;
            }
        }

        @Override
        public void resume() {
            start();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ReportManager.upload();
        }
    }
}
