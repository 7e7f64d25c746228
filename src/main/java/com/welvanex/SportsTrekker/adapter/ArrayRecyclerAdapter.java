package com.welvanex.SportsTrekker.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * RecyclerAdapter for a list backed object array.
 * <p/>
 * See {@link android.support.v7.widget.RecyclerView}.
 *
 * @param <T>  The type of object the adapter will store in the list.
 * @param <VH> The type of {@link android.support.v7.widget.RecyclerView.ViewHolder} the adapter
 *             will set on bind.
 */
public abstract class ArrayRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** Binding item listener. */
    public interface OnBindItemListener {
        /** @param position The position of the item that was bound. */
        void onBoundItem(ArrayRecyclerAdapter adapter, int position);
    }

    /**
     * Guards both lists. Filter.performFiltering runs on a worker thread while the mutators run on
     * the caller's thread.
     */
    private final Object mLock = new Object();
    private Filter mFilter;

    /**
     * Null until the first filter run. After that it holds the full list and receives every
     * mutation, while mObjects holds only the filtered list shown to the view.
     */
    private ArrayList<T> mOriginalValues;

    private List<T> mObjects;
    private boolean mNotifyOnChange;

    private OnBindItemListener mOnBindItemListener;

    /**
     * Creates a new adapter from a list of objects.
     *
     * @param objects The object array.
     */
    public ArrayRecyclerAdapter(@NonNull List<T> objects) {
        // The caller's list is stored as given. Changes made to it outside the adapter appear here
        // without any notification.
        mObjects = objects;
        mNotifyOnChange = true;
    }

    /**
     * Creates a new adapter from a list of objects.
     *
     * @param objects The object array.
     */
    public ArrayRecyclerAdapter(@NonNull T[] objects) {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList that the mutators can change.
        this(new ArrayList<>(Arrays.asList(objects)));
    }

    /**
     * Adds the specified object at the end of the array.
     *
     * @param object The object to add at the end of the array.
     */
    public void add(T object) {
        int index;
        boolean filtered = false;
        synchronized (mLock) {
            // Once a filter has run, new items go into the full list. The displayed list only
            // changes when the filter runs again through refresh.
            if (mOriginalValues != null) {
                index = mOriginalValues.size();
                mOriginalValues.add(object);
                filtered = true;
            } else {
                index = mObjects.size();
                mObjects.add(object);
            }
        }

        if (mNotifyOnChange) {
            if (!filtered) {
                notifyItemInserted(index);
            }
            if (hasFilter()) {
                getFilter().refresh();
            }
        }
    }

    /**
     * Adds the specified Collection at the end of the array.
     *
     * @param collection The Collection to add at the end of the array.
     */
    public void addAll(Collection<? extends T> collection) {
        int size;
        boolean filtered = false;
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.addAll(collection);
                size = mOriginalValues.size();
                filtered = true;
            } else {
                mObjects.addAll(collection);
                size = mObjects.size();
            }
        }

        if (mNotifyOnChange) {
            // The first new position is the new size minus the added count. For example, 5 items
            // plus 3 added gives size 8, so the range starts at 5 with count 3.
            if (!filtered) {
                notifyItemRangeInserted(size - collection.size(), collection.size());
            }
            if (hasFilter()) {
                getFilter().refresh();
            }
        }
    }

    /**
     * Inserts the specified object at the specified index in the array.
     *
     * @param object The object to insert into the array.
     * @param index  The index at which the object must be inserted.
     */
    public void insert(T object, int index) {
        boolean filtered = false;
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.add(index, object);
                filtered = true;
            } else {
                mObjects.add(index, object);
            }
        }

        if (mNotifyOnChange) {
            if (!filtered) {
                notifyItemInserted(index);
            }
            if (hasFilter()) {
                getFilter().refresh();
            }
        }
    }

    /**
     * Removes the specified object from the array.
     *
     * @param object The object to remove.
     */
    public void remove(T object) {
        int index;
        boolean filtered = false;
        synchronized (mLock) {
            if (mOriginalValues != null) {
                // The index is taken before removal because remove(Object) drops only the first
                // match and the position is lost afterwards. An absent object yields -1, and
                // nothing is notified.
                index = mOriginalValues.indexOf(object);
                mOriginalValues.remove(object);
                filtered = true;
            } else {
                index = mObjects.indexOf(object);
                mObjects.remove(object);
            }
        }

        if (index != -1 && mNotifyOnChange) {
            if (!filtered) {
                notifyItemRemoved(index);
            }
            if (hasFilter()) {
                getFilter().refresh();
            }
        }
    }

    /** Remove all elements from the list. */
    public void clear() {
        int count;
        boolean filtered = false;
        synchronized (mLock) {
            if (mOriginalValues != null) {
                count = mOriginalValues.size();
                mOriginalValues.clear();
                filtered = true;
            } else {
                count = mObjects.size();
                mObjects.clear();
            }
        }

        // Clearing an already empty list sends no notification and does not refresh the filter.
        if (count > 0) {
            if (mNotifyOnChange) {
                if (!filtered) {
                    notifyItemRangeRemoved(0, count);
                }
                if (hasFilter()) {
                    getFilter().refresh();
                }
            }
        }
    }

    /**
     * Returns true if the array is empty
     *
     * @return true if the array is empty.
     */
    public boolean isEmpty() {
        boolean isEmpty;
        synchronized (mLock) {
            // This checks the displayed, possibly filtered list. The full list may still hold
            // items.
            isEmpty = mObjects.isEmpty();
        }
        return isEmpty;
    }

    /**
     * Sort the internal array.
     *
     * @param comparator The comparator used as a basis for ordering.
     */
    public void sort(Comparator<? super T> comparator) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                Collections.sort(mOriginalValues, comparator);
            } else {
                Collections.sort(mObjects, comparator);
            }
        }

        if (mNotifyOnChange) {
            // Sorting can move every item, so the whole data set is reported as changed.
            notifyDataSetChanged();
            if (hasFilter()) {
                getFilter().refresh();
            }
        }
    }

    /**
     * Control whether methods that change the list ({@link #add}, {@link #addAll}, {@link #insert},
     * {@link #remove}, {@link #clear}, {@link #sort}) automatically notify the adapter of the
     * change. If set to false, the caller must notify the adapter manually to have the changes
     * reflected in the attached view. The default is true.
     *
     * @param notifyOnChange if true, the other adapter methods notify about their changes.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    /**
     * Returns the element at <code>index</code>.
     *
     * @param index The element index.
     * @return The element at <code>index</code>.
     */
    public T getItem(int index) {
        // The index refers to the displayed list, so after filtering it is not a position in the
        // full list.
        return mObjects.get(index);
    }

    /**
     * Returns the position of {@code item} or -1 if the item does not exist in the array.
     *
     * @param item The position of the item in the list.
     * @return The positive position of <code>item</code> in the list or -1 if it does not exist.
     */
    public int getPosition(T item) {
        return mObjects.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        // The ID follows the position, not the item, so an item's ID changes whenever it moves.
        return position;
    }

    public void setOnBindItemListener(OnBindItemListener listener) {
        mOnBindItemListener = listener;
    }

    /** @return true if a {@link Filter} for this adapter is implemented. */
    protected boolean hasFilter() {
        // Subclasses that supply a filter override this together with getFilter. Each refresh call
        // is guarded by this check.
        return false;
    }

    /** @return The filter of this adapter, or null if none is implemented. */
    public ArrayFilter getFilter() {
        return null;
    }

    @Override
    public final int getItemCount() {
        return mObjects.size();
    }

    /**
     * Subclasses must call super so the bind listener still fires.
     */
    @CallSuper
    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (mOnBindItemListener != null) {
            mOnBindItemListener.onBoundItem(this, position);
        }
    }

    /**
     * <p>An array filter constrains the content of the array adapter. Subclasses decide which
     * values are kept for a given constraint.</p>
     */
    public abstract class ArrayFilter extends Filter {

        private CharSequence mConstraint;

        @Override
        protected final FilterResults performFiltering(CharSequence constraint) {
            // Kept so refresh can rerun the same constraint after the data changes.
            mConstraint = constraint;
            FilterResults results = new FilterResults();

            // On the first run, the current displayed list becomes the full list. Every later
            // mutation goes there instead of to mObjects.
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<>(mObjects);
                }
            }

            // A null or empty constraint keeps every value.
            if (constraint == null || constraint.length() == 0) {
                ArrayList<T> list;
                synchronized (mLock) {
                    list = new ArrayList<>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {

                ArrayList<T> values;
                synchronized (mLock) {
                    // The filter works on a snapshot, so mutations made under the lock while it
                    // runs do not affect this pass.
                    values = new ArrayList<>(mOriginalValues);
                }

                ArrayList<T> newValues = filter(constraint, values);
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * A filter should return all values that should be kept for the given {@code constraint}.
         *
         * @param constraint A constraint for the filter.
         * @param values     The values to filter.
         * @return A filtered list of the given values.
         */
        protected abstract ArrayList<T> filter(CharSequence constraint, List<T> values);

        /**
         * Runs on the main thread. Each result is a new list, so the displayed list and the full
         * list are never the same object after a filter run.
         */
        @Override
        protected final void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            mObjects = (List<T>) results.values;
            notifyDataSetChanged();
        }

        /** Run the filter again without updating the constraint. */
        void refresh() {
            // Filter.filter runs asynchronously, so the displayed list updates only after this
            // pass publishes its results.
            filter(mConstraint);
        }
    }

}
