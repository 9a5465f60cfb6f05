package com.baidu.sapi2;

import com.baidu.sapi2.shell.listener.AuthorizationListener;

/** Test double of the login SDK's web view that SapiMonitor hooks. */
public class SapiWebView {
    public void setAuthorizationListener(AuthorizationListener listener) {
    }
}
