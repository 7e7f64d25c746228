/*
 * Keeps the clickable areas over the video, merging those added by callers with those generated
 * from decoded data, all guarded by one fair ReentrantLock. process turns raw bytes into
 * RawClickableInfo through ClickableProcessor and scales them into ClickableInfo through
 * ClickablePresenter. onDynamicData then creates, updates or destroys the generated clickables,
 * and both pools get their objects back. The obtain methods take the lock and return without
 * releasing it, so each must be paired with returnControl. A listener is told of each generated
 * clickable created and each clickable destroyed.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.pips;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class ClickableManager {
    /**
     * Every clickable by id, both caller-added and generated; generated ones appear here and in
     * mGeneratedClickables.
     */
    private Map<Integer, Clickable> mClickables;
    /**
     * Only the clickables created from decoded data; their ids cannot be removed through remove.
     */
    private Map<Integer, Clickable> mGeneratedClickables;

    private ShapeProvider mShapeProvider;

    private ClickableProcessor mProcessor;
    private ClickablePresenter mPresenter;

    private ClickableInfoPool mInfoPool;
    private RawClickableInfoPool mRawInfoPool;

    private OnClickableChangeListener mOnClickableChangeListener;

    private final ReentrantLock mMutex;

    public interface OnClickableChangeListener {
        void onCreateClickable(Clickable clickable);
        void onDestroyClickable(Clickable clickable);
    }

    public void setOnClickableChangeListener(OnClickableChangeListener listener) {
        mOnClickableChangeListener = listener;
    }

    public ClickableManager(Context context, ShapeProvider provider) {
        mClickables = new HashMap<>();
        mGeneratedClickables = new HashMap<>();
        mShapeProvider = provider;
        mInfoPool = new ClickableInfoPool();
        mRawInfoPool = new RawClickableInfoPool();
        mProcessor = new ClickableProcessor(mRawInfoPool);
        mPresenter = new ClickablePresenter(context, mInfoPool);
        // Fair lock: waiting threads acquire it in arrival order.
        mMutex = new ReentrantLock(true);
    }

    public void add(@NonNull Clickable clickable) {
        try {
            mMutex.lock();
            // An id already present is replaced; if it belonged to a generated clickable,
            // mGeneratedClickables still holds the earlier object.
            mClickables.put(clickable.getId(), clickable);
        }
        finally {
            mMutex.unlock();
        }
    }

    public void remove(int id) {
        try {
            mMutex.lock();
            // Generated clickables follow the data stream, so removing one throws, leaves both
            // maps unchanged and still releases the lock in finally.
            if (mGeneratedClickables.containsKey(id)) {
                throw new IllegalArgumentException("Cannot remove a dynamically generated clickable!");
            }
            mClickables.remove(id);
        }
        finally {
            mMutex.unlock();
        }
    }

    public void remove(@NonNull Clickable clickable) {
        try {
            mMutex.lock();
            if (mGeneratedClickables.containsKey(clickable.getId())) {
                throw new IllegalArgumentException("Cannot remove a dynamically generated clickable!");
            }
            mClickables.remove(clickable.getId());
        }
        finally {
            mMutex.unlock();
        }
    }

    public void removeAll() {
        try {
            mMutex.lock();
            // Only mClickables is walked, and generated clickables are in it too, so each
            // clickable gets exactly one destroy callback.
            if (mOnClickableChangeListener != null) {
                for (Clickable clickable : mClickables.values()) {
                    mOnClickableChangeListener.onDestroyClickable(clickable);
                }
            }
            mClickables.clear();
            mGeneratedClickables.clear();
        }
        finally {
            mMutex.unlock();
        }

    }

    // The lock stays held until returnControl() is called.
    public Clickable obtainClickable(int id) {
        mMutex.lock();
        // The result comes from the live map and may change once the lock is released.
        return mClickables.get(id);
    }

    public Collection<Clickable> obtainClickables() {
        mMutex.lock();
        // values() is a live view of the map and is only reliable while the lock is held; copy it
        // before calling returnControl if it must outlive the lock.
        return mClickables.values();
    }

    public Collection<Clickable> obtainGeneratedClickables() {
        mMutex.lock();
        return mGeneratedClickables.values();
    }

    public void returnControl() {
        // Releases every hold of the current thread, so several nested obtain calls are undone by
        // one call; a thread holding no lock gets a count of 0 and releases nothing.
        int count = mMutex.getHoldCount();
        for (int i = 0; i < count; ++i) {
            mMutex.unlock();
        }
    }

    public Collection<Clickable> process(byte[] data) {
        try {
            mMutex.lock();
            List<RawClickableInfo> raw = mProcessor.process(data);
            // With no decoded records the generated clickables are left as they are and the
            // current set is returned.
            if (raw == null) {
                return new ArrayList<>(mClickables.values());
            }
            Collection<ClickableInfo> info = mPresenter.process(raw);
            // Raw items go back to their pool once converted; info items are released only after
            // onDynamicData has copied their values into clickables.
            mRawInfoPool.releaseAll(raw);
            onDynamicData(info);
            mInfoPool.releaseAll(info);
            // Returns a copy, so the caller can iterate it after the lock is released.
            return new ArrayList<>(mClickables.values());
        }
        finally {
            mMutex.unlock();
        }
    }

    public void notifyScreenChange(float width, float height) {
        // Not locked; it only changes the scaling used by later process calls.
        mPresenter.notifyScreenChange(width, height);
    }

    private void onDynamicData(@NonNull Collection<ClickableInfo> infoCollection) {
        try {
            // Reentrant, so locking again inside process only raises the hold count.
            mMutex.lock();
            // Starts with every generated id and strikes out each id seen in this batch; the rest
            // are removed. Example: generated {1, 2, 3} with batch ids {2, 4} creates 4, updates 2
            // and destroys 1 and 3.
            Set<Integer> notUpdated = new HashSet<>(mGeneratedClickables.keySet());
            for (ClickableInfo info : infoCollection) {
                // ClickablePresenter yields null for a null raw record, so such entries are
                // skipped.
                if (info == null) {
                    continue;
                }
                notUpdated.remove(updateDynamic(info).getId());
            }
            for (Integer id : notUpdated) {
                mClickables.remove(id);
                Clickable old = mGeneratedClickables.remove(id);
                if (old != null && mOnClickableChangeListener != null) {
                    mOnClickableChangeListener.onDestroyClickable(old);
                }
            }
        }
        finally {
            mMutex.unlock();
        }
    }

    private Clickable updateDynamic(ClickableInfo info) {
        // Looked up in mGeneratedClickables only, so a caller-added clickable with the same id is
        // replaced in mClickables by a new ShapeClickable.
        Clickable clickable = mGeneratedClickables.get(info.id);
        boolean isNew = false;
        if (clickable == null) {
            clickable = new ShapeClickable(info.id, mShapeProvider);
            mClickables.put(info.id, clickable);
            mGeneratedClickables.put(info.id, clickable);
            isNew = true;
        }
        // Geometry, frame offset and shape are refreshed on every batch, for existing clickables
        // as well as new ones.
        clickable.set(info.x, info.y, info.width, info.height);
        clickable.setFrameOffset(info.frameOffset);
        if (clickable instanceof ShapeClickable) {
            ((ShapeClickable) clickable).setShape(info.shape);
        }
        // The create callback fires only after geometry and shape have been set.
        if (isNew && mOnClickableChangeListener != null) {
            mOnClickableChangeListener.onCreateClickable(clickable);
        }
        return clickable;
    }
}
