package org.velreria.app08;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every interval, from start() until stop(). The Runnable
 * keeps its own on/off state.
 */
public class Blink {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mInterval;
    private final Runnable mRunnable;
    private boolean mRunning;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mRunnable.run();
            if (mRunning) {
                mHandler.postDelayed(this, mInterval);
            }
        }
    };

    public Blink(int interval, Runnable runnable) {
        mInterval = interval;
        mRunnable = runnable;
    }

    /**
     * Starting a running blinker does nothing.
     */
    public void start() {
        if (!mRunning) {
            mRunning = true;
            mHandler.postDelayed(mTick, mInterval);
        }
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }
}
