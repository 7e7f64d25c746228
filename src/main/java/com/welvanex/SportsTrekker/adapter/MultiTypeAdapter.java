package com.welvanex.SportsTrekker.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvanex.SportsTrekker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter that mixes view items and fragment items. Each Item's type is used as its
 * view type, and subclasses decide per type whether it is hosted as a fragment.
 */
public abstract class MultiTypeAdapter extends ArrayRecyclerAdapter<MultiTypeAdapter.Item, MultiTypeAdapter.ViewHolder> {
	
	private final FragmentManager mFragmentManager;
	
	public MultiTypeAdapter(FragmentManager fm) {
		super(new ArrayList<Item>());
		mFragmentManager = fm;
	}
	
	public MultiTypeAdapter(FragmentManager fm, @NonNull Item[] objects) {
		super(objects);
		mFragmentManager = fm;
	}
	
	public MultiTypeAdapter(FragmentManager fm, @NonNull List<Item> objects) {
		super(objects);
		mFragmentManager = fm;
	}
	
	
	@Override
	public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder holder;
		
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if (!isFragment(viewType)) {
			// Item is a view based item
			View v = newItemView(inflater, parent, viewType);
			setLayoutParams(v, viewType);
			holder = newViewHolder(v, viewType);
		} else {
			// Item is a fragment hosted in a generated container
			ViewGroup container = (ViewGroup)inflater.inflate(R.layout.view_fragment_container, parent, false);
			// Fragments are added by container id, so every fragment row needs its own id. Without
			// this, all containers would share the layout's id and fragments could land in the
			// wrong row.
			container.setId(View.generateViewId());
			setLayoutParams(container, viewType);
			Fragment fragment = newItemFragment(viewType);
			FragmentHolder fragmentHolder = newFragmentHolder(fragment, viewType);
			holder = new FragmentViewHolder(container, fragment, fragmentHolder);
		}
		
		return holder;
	}
	
	@Override
	public final void onBindViewHolder(ViewHolder holder, int position) {
		Item item = getItem(position);
		
		// If this item is a fragment and it isn't yet attached, do so.
		if (isFragment(item.getType())) {
			// This cast only holds if isFragment gives the same answer here as it did in
			// onCreateViewHolder for this type.
			FragmentViewHolder fragHolder = (FragmentViewHolder)holder;
			// Holders are rebound many times. This flag keeps the same fragment from being added
			// again while it is still attached.
			if (!fragHolder.isAttached) {
				attachFragment((ViewGroup)fragHolder.itemView, fragHolder.fragment);
				fragHolder.isAttached = true;
			}
		}
		
		holder.bind(item, position);
		super.onBindViewHolder(holder, position);
	}
	
	@Override
	public void onViewRecycled(ViewHolder holder) {
		// If this view holder is for a fragment, detach it
		if (holder instanceof FragmentViewHolder) {
			FragmentViewHolder fragHolder = (FragmentViewHolder)holder;
			detachFragment(fragHolder.fragment);
			// Cleared so that the next bind of this recycled holder adds the fragment again.
			fragHolder.isAttached = false;
		}
		
		super.onViewRecycled(holder);
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItem(position).getType();
	}
	
	
	/**
	 * Attaches a fragment to its container.
	 *
	 * @param container - the view acting as the fragments container
	 * @param fragment  - the fragment to add to the container.
	 */
	protected final void attachFragment(ViewGroup container, Fragment fragment) {
		FragmentTransaction trans = mFragmentManager.beginTransaction();
		trans.add(container.getId(), fragment);
		// Binding and recycling can happen after the host has saved its state. This commit does
		// not throw in that case, but the change may be missing after a state restore.
		trans.commitAllowingStateLoss();
	}
	
	/**
	 * Removes a fragment from its container.
	 *
	 * @param fragment - the fragment to remove from its container
	 */
	protected final void detachFragment(Fragment fragment) {
		FragmentTransaction trans = mFragmentManager.beginTransaction();
		// Also committed allowing state loss, for the same reason as attachFragment.
		trans.remove(fragment);
		trans.commitAllowingStateLoss();
	}
	
	
	/**
	 * Indicates whether the item type at the provided viewType is a fragment.
	 *
	 * @param viewType The type of item
	 *
	 * @return true if the item type is a fragment/support fragment
	 */
	protected abstract boolean isFragment(int viewType);
	
	/**
	 * Creates a new item view for provided view type.
	 *
	 * @param viewType The view type to inflate a view for.
	 *
	 * @return The view for the item.
	 */
	protected abstract View newItemView(LayoutInflater inflater, @Nullable ViewGroup parent, int viewType);
	
	/**
	 * By default, both dimensions are forced to wrap_content whenever the view has layout params.
	 * A view without params is left untouched. Override this to size a type differently.
	 */
	protected void setLayoutParams(View v, int type) {
		if (v.getLayoutParams() != null) {
			v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}
	
	/**
	 * Creates a new fragment for provided view type.
	 *
	 * @param viewType The view type to create a fragment for.
	 *
	 * @return A fragment to add into the ViewHolder.
	 */
	protected abstract Fragment newItemFragment(int viewType);
	
	/**
	 * Creates a new view holder for provided view type.
	 *
	 * @param viewType The view type to inflate a view holder for.
	 *
	 * @return A subclass of ViewHolder compatible with viewHolder.
	 */
	protected abstract ViewHolder newViewHolder(View itemView, int viewType);
	
	/**
	 * Creates a new fragment holder for provided fragment and view type.
	 *
	 * @param viewType The view type to create a fragment holder for.
	 *
	 * @return A FragmentHolder that binds items to the fragment.
	 */
	protected abstract FragmentHolder newFragmentHolder(@NonNull Fragment fragment, int viewType);
	
	
	// ================================================================================
	//  Inner Classes
	// ================================================================================
	
	static public class Item {
		
		/**
		 * Opaque payload handed to the holder; its meaning is tied to mType.
		 */
		private final Object mValue;
		private final int mType;
		
		public Item(int type, Object value) {
			mValue = value;
			mType = type;
		}
		
		public final int getType() { return mType; }
		
		public final Object getValue() { return mValue; }
		
	}
	
	public static abstract class ViewHolder extends RecyclerView.ViewHolder {
		
		public ViewHolder(View itemView) {
			super(itemView);
		}
		
		public abstract void bind(Item item, int position);
	}
	
	private class FragmentViewHolder extends ViewHolder {
		
		boolean isAttached;
		final Fragment fragment;
		final FragmentHolder fragmentHolder;
		
		FragmentViewHolder(View itemView, Fragment fragment, @NonNull FragmentHolder fragmentHolder) {
			super(itemView);
			
			this.fragment = fragment;
			this.fragmentHolder = fragmentHolder;
		}
		
		@Override
		public void bind(Item item, int position) {
			fragmentHolder.bind(item, position);
		}
	}
	
	public interface FragmentHolder {
		void bind(Item item, int position);
	}
}
