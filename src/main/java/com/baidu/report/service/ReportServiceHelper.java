package com.baidu.report.service;

import android.content.Context;

import dxsu.report.ReportManager;
import dxsu.util.TaskExecutor;

/**
 * Runs the alive report on the report thread, with or without ReportService.
 */
public class ReportServiceHelper {
    private Context mContext;

    private ReportServiceHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The helper keeps nothing but the application context, so each call makes its own.
     */
    public static ReportServiceHelper getInstance(Context context) {
        return new ReportServiceHelper(context);
    }

    public void startAlive() {
        TaskExecutor.getInstance().execute(new Runnable() {
            public void run() {
                ReportManager.reportAlive(mContext);
            }
        });
    }
}
