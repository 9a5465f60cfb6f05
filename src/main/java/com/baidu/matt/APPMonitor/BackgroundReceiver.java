/*
 * Registered for both the foreground and the background broadcast; either one discards every
 * pending switch record, so a switch begun before the app changed state is not timed.
 */
package com.baidu.matt.APPMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BackgroundReceiver extends BroadcastReceiver {

    final ActivityTracker tracker;

    BackgroundReceiver(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        tracker.recordsByActivity.clear();
    }
}
