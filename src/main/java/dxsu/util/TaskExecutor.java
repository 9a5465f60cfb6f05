package dxsu.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the report tasks one after another on a background thread.
 */
public class TaskExecutor {
    private static TaskExecutor sInstance;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized TaskExecutor getInstance() {
        if (sInstance == null) {
            sInstance = new TaskExecutor();
        }
        return sInstance;
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }
}
