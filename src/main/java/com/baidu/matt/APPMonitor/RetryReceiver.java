/*
 * Acts on any broadcast it receives only once the network is connected: it then unregisters
 * APPMonitor.networkReceiver and calls APPMonitor.scheduleUpdate(10L); while offline it does
 * nothing and stays registered.
 */
package com.baidu.matt.APPMonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.matt.util.DeviceUtils;

class RetryReceiver
        extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	// 无网络的情况，当网络重新链接的时候重新请求服务器配置
    	// 并取消广播接收者
    	
        if (DeviceUtils.isNetworkConnected(context))
        {
            APPMonitor.context.unregisterReceiver(APPMonitor.networkReceiver);
            APPMonitor.scheduleUpdate(10L);
        }
    }
}
