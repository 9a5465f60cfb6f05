package com.baidu.eos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dxsu.common.CommonMethods;

/**
 * On shutdown, writes out the stats not yet written.
 */
public class PluginloaderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CommonMethods.flushStats(context);
	}
}
