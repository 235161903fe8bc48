package com.miretro.cambridgeconnect.vanilla;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts down to a stop time on the main thread, calling onTick every interval and onFinish once
 * the stop time is reached. Unlike the framework timer, the stop time can be pushed back while
 * running (renewStopTime), so e.g. a dialog closes only after a quiet period.
 */
public abstract class CountDownTimer {

    private final long mMillisInFuture;
    private final long mCountDownInterval;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mStopTimeInFuture;
    /**
     * Starts true, so no tick does anything until start() is called.
     */
    private boolean mCancelled = true;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            synchronized (CountDownTimer.this) {
                if (mCancelled) {
                    return;
                }
                // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                // changes.
                long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    mCancelled = true;
                    onFinish();
                    return;
                }
                onTick(millisLeft);
                // onTick may have renewed or cancelled the countdown, so the time left is read again
                millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                if (!mCancelled) {
                    // The next tick comes after one interval or at the stop time, whichever is
                    // sooner. With interval 1000 and 300 ms left, it comes in 300 ms.
                    mHandler.postDelayed(this, Math.max(0, Math.min(mCountDownInterval, millisLeft)));
                }
            }
        }
    };

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountDownInterval = countDownInterval;
    }

    public final synchronized CountDownTimer start() {
        mCancelled = false;
        renewStopTime(mMillisInFuture);
        // Drops any pending tick, so a restart never runs two tick chains.
        mHandler.removeCallbacks(mTick);
        mHandler.post(mTick);
        return this;
    }

    public final synchronized void cancel() {
        mCancelled = true;
        mHandler.removeCallbacks(mTick);
    }

    /**
     * Moves the stop time to millisInFuture from now.
     */
    public final synchronized void renewStopTime(long millisInFuture) {
        // Only moves the deadline. It does not restart a finished or cancelled timer, because only
        // the running tick loop reads this value.
        mStopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
