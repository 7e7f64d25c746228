/*
 * Runs a repeating tick on the thread of a given Looper, using a Handler. Each registered Tickable
 * receives the milliseconds elapsed since the previous tick. start posts an immediate tick; each
 * handled tick measures elapsed time with lap, notifies the tickables, and then reposts itself
 * after the interval for as long as the clock is running. stop clears pending ticks. The tickable
 * list is guarded by its own lock, so it can be changed from other threads.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class Clock {

    private static final int MIN_INTERVAL = 1;

    private static final int MSG_TICK = 1;

    private final Handler mHandler;
    private final List<Tickable> mTickables;
    private long mInterval;
    private long mLastTime;
    private boolean mIsRunning;

    public Clock(@NonNull Looper looper, long intervalMs) {
        mHandler = new ClockHandler(looper, this);
        // start does not reset this value, so the first tick after construction or after a restart
        // reports all the time since the last lap.
        mLastTime = System.currentTimeMillis();
        mTickables = new ArrayList<>();

        setInterval(intervalMs);
    }

    public void start() {
        if (!mIsRunning) {
            mIsRunning = true;
            // Clearing any pending tick first keeps a single tick chain alive.
            mHandler.removeMessages(MSG_TICK);
            mHandler.sendEmptyMessage(MSG_TICK);
        }
    }

    public void stop() {
        mIsRunning = false;
        mHandler.removeMessages(MSG_TICK);
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void setInterval(long intervalMs) {
        // Intervals below 1 ms are clamped to 1; for example, 0 or -5 becomes 1.
        if (intervalMs < MIN_INTERVAL) {
            mInterval = MIN_INTERVAL;
        }
        else {
            mInterval = intervalMs;
        }
    }

    public long getInterval() {
        return mInterval;
    }

    public void addTickable(Tickable tickable) {
        synchronized (mTickables) {
            mTickables.add(tickable);
        }
    }

    public void removeTickable(Tickable tickable) {
        synchronized (mTickables) {
            mTickables.remove(tickable);
        }
    }

    private void tick(long dtMs) {
        synchronized (mTickables) {
            // Tickables run while the lock is held. Adding or removing a tickable from inside tick
            // changes the ArrayList mid-iteration, and its iterator then throws
            // ConcurrentModificationException.
            for (Tickable tickable : mTickables) {
                tickable.tick(dtMs);
            }
        }
    }

    private long lap() {
        long time = System.currentTimeMillis();
        long dt = time - mLastTime;
        mLastTime = time;

        return dt;
    }

    public interface Tickable {
        public void tick(long dtMs);
    }

    private static class ClockHandler extends Handler {

        private final Clock mClock;

        public ClockHandler(@NonNull Looper looper, @NonNull Clock clock) {
            super(looper);

            mClock = clock;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TICK:
                    mClock.tick(mClock.lap());
                    // Drops any duplicate tick before rescheduling. If a tickable called stop
                    // during this tick, isRunning is false and the chain ends here.
                    removeMessages(MSG_TICK);
                    if (mClock.isRunning()) {
                        sendEmptyMessageDelayed(MSG_TICK, mClock.getInterval());
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
