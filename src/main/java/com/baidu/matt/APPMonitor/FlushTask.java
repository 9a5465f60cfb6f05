/*
 * Flushes Reporter's shared store on whatever thread runs this task.
 */
package com.baidu.matt.APPMonitor;

class FlushTask implements Runnable {

	@Override
	public void run() {
		Reporter.store.flush();
	}
}
