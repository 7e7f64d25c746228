/*
 * Subclasses FragmentPagerAdapter only to report page lifecycle to at most one listener of each
 * kind. Setting a listener replaces the previous one, and setting null turns that hook off.
 */
package com.welvanex.SportsTrekker.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * A FragmentPagerAdapter that tells its listeners when a page's fragment is instantiated (before
 * the fragment is created, so it can be set up first) and when it is destroyed.
 */
public abstract class FragmentItemPagerAdapter extends FragmentPagerAdapter {

    public interface OnInstantiateItemListener {
        void onInstantiateItem(FragmentPagerAdapter adapter, Object item, int position);
    }

    public interface OnDestroyItemListener {
        void onDestroyItem(FragmentPagerAdapter adapter, Object item, int position);
    }

    private OnInstantiateItemListener mOnInstantiateItemListener;
    private OnDestroyItemListener mOnDestroyItemListener;

    public FragmentItemPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setOnInstantiateListener(OnInstantiateItemListener listener) {
        mOnInstantiateItemListener = listener;
    }

    public void setOnDestroyItemListener(OnDestroyItemListener listener) {
        mOnDestroyItemListener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a new fragment or one the FragmentManager already holds, such as
        // after recreation, so the listener can be called more than once for the same position.
        Object item = super.instantiateItem(container, position);
        if (mOnInstantiateItemListener != null) {
            mOnInstantiateItemListener.onInstantiateItem(this, item, position);
        }
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The listener runs before super detaches the fragment, so it still sees the fragment in
        // place.
        if (mOnDestroyItemListener != null) {
            mOnDestroyItemListener.onDestroyItem(this, object, position);
        }
        super.destroyItem(container, position, object);
    }
}
