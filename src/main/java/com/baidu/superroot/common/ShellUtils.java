package com.baidu.superroot.common;

import java.io.OutputStream;

public class ShellUtils {

	/**
	 * Runs the commands in the given shell, one a line, and returns its exit code, or -1 when the
	 * shell can't be started.
	 */
	public static int exec(String shell, String[] commands) {
		try {
			Process process = Runtime.getRuntime().exec(shell);
			OutputStream out = process.getOutputStream();
			for (String command : commands) {
				out.write((command.endsWith("\n") ? command : command + "\n").getBytes("UTF-8"));
			}
			out.write("exit\n".getBytes("UTF-8"));
			out.close();
			return process.waitFor();
		} catch (Exception e) {
			return -1;
		}
	}
}
