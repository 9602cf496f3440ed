/*
 * The tick reposts itself after each run, so one chain of callbacks keeps the task going until
 * stop removes the pending one.
 */
package com.obmeren.twicebdz;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second from start until stop.
 */
public class BlinkTimer {
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // Dropping any pending tick first means a second start restarts the chain instead of
        // running two chains at once.
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, INTERVAL);
    }

    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
