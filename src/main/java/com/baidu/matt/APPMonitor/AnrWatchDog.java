/*
 * Watches the main thread for stalls. A background thread posts a tick runnable to the main looper
 * and sleeps for the timeout. If the tick counter has not changed, it calls the listener and then
 * backs off for 20 seconds. start, pause and resume map onto creating or interrupting that thread.
 */
package com.baidu.matt.APPMonitor;

import android.os.Handler;
import android.os.Looper;

public class AnrWatchDog implements Monitor {

    public interface TimeoutListener {
        void onTimeout();
    }

    private WatchDogThread watchDogThread = null;

    private TimeoutListener listener = null;
    private final int timeoutMs;

    AnrWatchDog(int timeoutMs) {
        // -1 is the unset value from MonitorConfig and becomes 4000 ms.
        if (timeoutMs == -1) {
            this.timeoutMs = 4000;
        } else {
            this.timeoutMs = timeoutMs;
        }
        listener = new ApkUtils(this);
    }

    @Override
    public void start() {
        // A stopped thread cannot be restarted, so stop() clears the field and a later start
        // builds a new thread.
        if (watchDogThread == null) {
            watchDogThread = new WatchDogThread(timeoutMs, listener);
            watchDogThread.start();
        }
    }

    @Override
    public void pause() {
        stop();
    }

    @Override
    public void resume() {
        start();
    }

    public void stop() {
        if (watchDogThread != null) {
            watchDogThread.interrupt();
            watchDogThread = null;
        }
    }

    /**
     * Private implementation details.
     */
    class WatchDogThread extends Thread {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Runnable tickPoster = new TickRunnable(this);
        /**
         * Volatile so that writes made on the main thread are seen by the watchdog thread.
         */
        volatile int tick = 0;
        private final int timeoutMs;
        private TimeoutListener listener = null;

        public WatchDogThread(int timeoutMs, TimeoutListener listener) {
            this.timeoutMs = timeoutMs;
            this.listener = listener;
        }

        public void run() {
            setName("|ANR-WatchDog|");
            while (!isInterrupted()) {
                int lastTick = tick;
                mainHandler.post(tickPoster);

                try {
                    Thread.sleep(timeoutMs);
                } catch (InterruptedException e) {
                    return;
                }

                // If the main thread has not run tickPoster, report ANR
                if (tick != lastTick) {
                    continue;
                }
                if (listener != null) {
                    listener.onTimeout();
                }

                try {
                    // After a report, waits 20000 ms before probing again, so a single long stall
                    // is not reported once per timeout.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
