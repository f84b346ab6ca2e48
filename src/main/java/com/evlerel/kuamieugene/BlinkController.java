/*
 * Repeats an action on the main looper: tick runs the action and then posts itself again after
 * intervalMillis, so clearing running ends the chain at the next tick.
 */
package com.evlerel.kuamieugene;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running is set.
 */
final class BlinkController {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    final Runnable tick;

    BlinkController(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
