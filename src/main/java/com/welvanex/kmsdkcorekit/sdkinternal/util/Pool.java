/*
 * Recycles instances of T behind one lock. get hands out the oldest released object after passing
 * it through reset, or a fresh one from getNewInstance when none is free. release and releaseAll
 * return objects for later reuse, and subclasses supply creation and reset.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Pool<T> {
    private static final int DEFAULT_INITIAL_CAPACITY   = 32;

    private final List<T>   mFree;
    private final Object    mMutex;


    public Pool() {
        this(DEFAULT_INITIAL_CAPACITY);
    }


    public Pool(int initialCapacity) {
        // The capacity only sizes the backing list; no instances are created up front.
        mFree   = new ArrayList<>(initialCapacity);
        mMutex  = new Object();
    }


    @NonNull
    public T get() {
        synchronized (mMutex) {
            // Released objects are appended and taken from index 0, so reuse is first-in
            // first-out; new instances skip reset.
            return mFree.isEmpty()
                    ? getNewInstance()
                    : reset(mFree.remove(0));
        }
    }


    @NonNull
    public List<T> get(int count) {
        List<T> list = new ArrayList<>();
        synchronized (mMutex) {
            // A count of zero or less returns an empty list.
            while (count-- > 0) {
                list.add(mFree.isEmpty()
                        ? getNewInstance()
                        : reset(mFree.remove(0)));
            }
        }

        return list;
    }


    public void release(@NonNull T type) {
        synchronized (mMutex) {
            mFree.add(type);
        }
    }


    public void releaseAll(@NonNull Collection<T> types) {
        synchronized (mMutex) {
            mFree.addAll(types);
            // Empties the caller's collection so its items are now held only by the pool.
            types.clear();
        }
    }


    protected abstract T getNewInstance();

    protected abstract T reset(T value);
}
