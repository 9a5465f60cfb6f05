package dxsu.task;

import android.content.Context;

import dxsu.report.ReportManager;

/**
 * Sends what the store holds when Reporter is initialised.
 */
public class InitTask implements Runnable {
    private Context mContext;

    public InitTask(Context context) {
        mContext = context;
    }

    public void run() {
        ReportManager.reportPending(mContext);
    }
}
