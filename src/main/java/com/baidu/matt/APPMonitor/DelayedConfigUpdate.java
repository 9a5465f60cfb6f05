/*
 * Runs APPMonitor.updateConfig after sleeping delayMillis when that is positive; an interrupted
 * sleep just starts the update early, and a failing update is logged rather than thrown.
 */
package com.baidu.matt.APPMonitor;

import com.baidu.matt.util.LogUtils;

class DelayedConfigUpdate implements Runnable {
	private final long delayMillis;

	DelayedConfigUpdate(long delayMillis) {
		this.delayMillis = delayMillis;
	}

	@Override
	public void run() {
		if (this.delayMillis > 0L)
			try {
				Thread.sleep(this.delayMillis);
			} catch (InterruptedException e) {
			}
		try {
			APPMonitor.updateConfig();
		} catch (Throwable excep) {
			LogUtils.error("asyncUpdateConfig", excep);
		}
	}
}
