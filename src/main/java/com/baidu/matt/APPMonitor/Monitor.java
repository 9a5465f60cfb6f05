package com.baidu.matt.APPMonitor;

/**
 * Lifecycle that every monitor in APPMonitor's list implements.
 */
public interface Monitor {
	public void start();
	public void pause();
	public void resume();
}
