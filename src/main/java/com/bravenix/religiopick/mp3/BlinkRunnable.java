/*
 * Runs the given action on the main thread every 500 ms: start posts the first run, each run posts
 * the next, and stop removes the pending one.
 */
package com.bravenix.religiopick.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second while started.
 */
public class BlinkRunnable implements Runnable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkRunnable(Runnable tick) {
        this.tick = tick;
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, 500);
    }

    public void start() {
        // Clearing any pending post first keeps a repeated start from running two chains of ticks
        // at once.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 500);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }
}
