package com.baidu.matt.APPMonitor;

/**
 * Posted to the main thread by the watchdog: a tick that moves shows the main thread is not stuck.
 */
class TickRunnable implements Runnable {
    final AnrWatchDog.WatchDogThread watchDogThread;

    TickRunnable(AnrWatchDog.WatchDogThread thread) {
        watchDogThread = thread;
    }

    @Override
    public void run() {
        watchDogThread.tick++;
    }
}
