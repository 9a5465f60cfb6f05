package com.baidu.matt.APPMonitor;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.util.concurrent.TimeUnit;

/**
 * Watches the main thread's frames and records each frame that comes at least FROZEN_FRAME_MS
 * after the one before (type 5, its delay in milliseconds).
 */
public class FrameMonitor implements Monitor, Choreographer.FrameCallback, Runnable {
    /**
     * A frame this late is a frozen frame, as Android vitals counts them.
     */
    static final long FROZEN_FRAME_MS = 700;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running = false;
    private long lastFrameNanos = 0;

    @Override
    public void start() {
        running = true;
        mainHandler.post(this);
    }

    /**
     * Frame callbacks belong to the main thread: start() posts this to follow from there.
     */
    @Override
    public void run() {
        Choreographer choreographer = Choreographer.getInstance();
        choreographer.removeFrameCallback(this);
        lastFrameNanos = 0;
        choreographer.postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) {
            return;
        }
        if (lastFrameNanos != 0) {
            long delay = TimeUnit.NANOSECONDS.toMillis(frameTimeNanos - lastFrameNanos);
            if (delay >= FROZEN_FRAME_MS) {
                ReportManager.asyncExec(new ResourceReportTask(System.currentTimeMillis(),
                        ForegroundState.currentActivityName(), delay, Reporter.pss(), Reporter.availMem(),
                        Reporter.behavior()));
            }
        }
        lastFrameNanos = frameTimeNanos;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void pause() {
        running = false;
    }

    @Override
    public void resume() {
        start();
    }
}
