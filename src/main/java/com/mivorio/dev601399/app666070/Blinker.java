package com.mivorio.dev601399.app666070;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second between start and stop, for a label that blinks
 * while the player is paused.
 */
final class Blinker {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; a second start while running changes nothing.
     */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
