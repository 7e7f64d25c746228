package com.welvanex.SportsTrekker.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.welvanex.SportsTrekker.listener.OnEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands app events (such as NetworkUtil.EVENT_DISCONNECTED) to their subscribers, always on the
 * main thread, since they update the UI.
 */
public class EventSystem {
    private static final String TAG = "EventSystem";
    private static EventSystem gInstance;

    private final Object mMutex = new Object();
    private final List<OnEventListener> mEventListeners = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private EventSystem() { }

    /**
     * Must be called before getInstance(). Repeat calls keep the first instance.
     */
    public static void initialize() {
        if (gInstance == null) {
            gInstance = new EventSystem();
        }
    }

    public static EventSystem getInstance() {
        return gInstance;
    }

    public void addEventListener(OnEventListener listener) {
        synchronized (mMutex) {
            mEventListeners.add(listener);
        }
    }

    public void removeEventListener(OnEventListener listener) {
        synchronized (mMutex) {
            mEventListeners.remove(listener);
        }
    }

    /**
     * Posts the event to the main thread, where every subscriber receives it.
     */
    public void broadcast(final String event, @Nullable final Bundle data) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnEventListener> listeners;
                synchronized (mMutex) {
                    listeners = new ArrayList<>(mEventListeners);
                }
                for (OnEventListener listener : listeners) {
                    listener.onEvent(event, data);
                }
            }
        });
    }
}
