package com.daldato.bp;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the root service's client: getService hands out a service that runs each command
 * with the plain shell "sh" of this machine (no root) and keeps the commands it ran, in order,
 * as a log in history.
 */
public class DXServiceProvider {
	public static final List<String> history = new ArrayList<String>();

	private static final IDXServiceManager SERVICE = new IDXServiceManager() {
		public int runCommand(int uid, String command) {
			synchronized (history) {
				history.add(command);
			}
			try {
				Process process = new ProcessBuilder("sh").redirectErrorStream(true).start();
				OutputStream out = process.getOutputStream();
				out.write((command + "\nexit\n").getBytes("UTF-8"));
				out.close();
				while (process.getInputStream().read() != -1) {
				}
				return process.waitFor();
			} catch (Exception e) {
				return -1;
			}
		}
	};

	/** The service of that number; this stand-in serves every number. */
	public static IDXServiceManager getService(int id) {
		return SERVICE;
	}
}
