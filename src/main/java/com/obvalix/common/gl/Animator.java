package com.obvalix.common.gl;

import android.os.SystemClock;

/**
 * Moves a value from one number to another over a duration, after a delay, on the animation clock
 * (SystemClock.uptimeMillis). It needs no Looper: the renderer drives it by asking isRunning()
 * each frame, which brings the value up to the current time.
 */
public class Animator {
    private final AnimatorListener listener;
    private final AnimValue animValue = new AnimValue();
    private long delayMs;
    private long durationMs;
    private long startTime;
    private float from;
    private float to;
    private boolean running;

    public Animator(AnimatorListener listener) {
        this.listener = listener;
    }

    public void setTiming(long delayMs, long durationMs) {
        this.delayMs = delayMs;
        this.durationMs = durationMs;
    }

    public void start(float from, float to) {
        this.from = from;
        this.to = to;
        this.startTime = SystemClock.uptimeMillis();
        this.running = true;
    }

    /** Stops the animation where it is, without onFinished. */
    public void cancel() {
        running = false;
    }

    /**
     * Calls onUpdate with the value for the current time once the delay has passed, and onFinished
     * once when the end is reached. True from start until the end or cancel.
     */
    public boolean isRunning() {
        if (running) {
            long elapsed = SystemClock.uptimeMillis() - startTime - delayMs;
            if (elapsed >= 0) {
                float fraction = durationMs > 0 ? Math.min(1.0f, (float) elapsed / durationMs) : 1.0f;
                animValue.value = from + (to - from) * fraction;
                listener.onUpdate(animValue);
                if (fraction >= 1.0f) {
                    running = false;
                    listener.onFinished();
                }
            }
        }
        return running;
    }
}
