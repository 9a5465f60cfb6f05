package com.baidu.sapi2;

import com.baidu.sapi2.shell.listener.AuthorizationListener;

/**
 * Stand-in for the host app's sign-in SDK web view, which can't be had: the app monitor hooks its
 * setAuthorizationListener to watch failed logins.
 */
public class SapiWebView {
	private AuthorizationListener authorizationListener;

	public void setAuthorizationListener(AuthorizationListener listener) {
		this.authorizationListener = listener;
	}
}
