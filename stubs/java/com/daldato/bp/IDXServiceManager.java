package com.daldato.bp;

import android.os.RemoteException;

/**
 * Stand-in for the binder interface of the root service (a separate program that runs commands
 * as root), which can't be had here.
 */
public interface IDXServiceManager {

	/** Runs the shell command for the uid; returns the shell's exit code. */
	int runCommand(int uid, String command) throws RemoteException;
}
