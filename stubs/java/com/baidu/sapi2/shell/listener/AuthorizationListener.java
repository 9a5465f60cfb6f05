package com.baidu.sapi2.shell.listener;

/** Stand-in for the sign-in SDK's listener of a login's outcome, which can't be had. */
public abstract class AuthorizationListener {
	public abstract void onFailed(int errorNo, String errorMsg);
}
