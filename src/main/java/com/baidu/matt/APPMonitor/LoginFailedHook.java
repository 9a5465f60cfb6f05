package com.baidu.matt.APPMonitor;

import com.baidu.matt.dexposed.XC_MethodHook;

/**
 * Records a failed login, onFailed(errorNo, errorMsg), as a business error (type 7, ret 0).
 */
class LoginFailedHook extends XC_MethodHook {

    @Override
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
        ReportManager.asyncExec(new BusinessErrorReportTask(System.currentTimeMillis(), 0,
                ((Integer) param.args[0]).intValue(), (String) param.args[1]));
    }
}
