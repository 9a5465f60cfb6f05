package com.baidu.sapi2.shell.listener;

/** Test double of the login SDK's listener. */
public abstract class AuthorizationListener {
    public abstract void onFailed(int errorNo, String errorMsg);
}
