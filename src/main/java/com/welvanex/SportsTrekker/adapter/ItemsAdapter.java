/*
 * Shows a fixed list of text rows, each with an optional icon drawn to the left of its label, for
 * a ListView or dialog list. Every constructor passes its labels and icons to the four-argument
 * one, which builds the item array once; nothing changes it afterwards. Each row is inflated from
 * the platform's select_dialog_item layout and reused when possible. Every row is enabled and all
 * rows share one view type.
 */
package com.welvanex.SportsTrekker.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class ItemsAdapter implements ListAdapter {
	
	private final LayoutInflater mInflater;
	private final List<DataSetObserver> mObservers;
	/**
	 * Holds one Item per label, in label order, so a list position indexes it directly.
	 */
	private final Item[] mItems;
	
	/**
	 * Reads the string-array resource, then passes it on with no icons.
	 */
	public ItemsAdapter(Context context, @ArrayRes int labels) {
		this(context, context.getResources().getStringArray(labels), null);
	}
	
	public ItemsAdapter(Context context, @NonNull String[] labels) {
		this(context, labels, null);
	}
	
	public ItemsAdapter(Context context, @ArrayRes int labels, Drawable[] icons) {
		this(context, context.getResources().getStringArray(labels), icons);
	}
	
	/**
	 * Icons must be null or the same length as labels. For example, 3 labels with 2 icons throws
	 * before any field is set. A null labels array fails with a NullPointerException at
	 * labels.length.
	 */
	public ItemsAdapter(Context context, @NonNull String[] labels, Drawable[] icons) {
		if (icons != null && labels.length != icons.length) {
			throw new InvalidParameterException("Label and icon arrays must be of equal length!");
		}
		
		mInflater = LayoutInflater.from(context);
		mObservers = new ArrayList<>();
		mItems = new Item[labels.length];
		for (int i = 0; i < labels.length; i++) {
			mItems[i] = new Item();
			mItems[i].label = labels[i];
			// With no icons, each item's icon stays null, so getView draws its row without a left
			// drawable.
			if (icons != null) {
				mItems[i].icon = icons[i];
			}
		}
	}
	
	
	
	// ================================================================================
	//  ListAdapter Implementation
	// ================================================================================
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// The lock lets registering and unregistering from different threads change the list
		// without corrupting it.
		synchronized (mObservers) {
			mObservers.add(observer);
		}
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (mObservers) {
			mObservers.remove(observer);
		}
	}
	
	// ================================================================================
	//  Adapter Implementation
	// ================================================================================
	
	@Override
	public int getCount() {
		return mItems.length;
	}
	
	@Override
	public Object getItem(int position) {
		// There is no bounds check, so a position outside 0 to getCount()-1 throws
		// ArrayIndexOutOfBoundsException.
		return mItems[position];
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are just positions.
		return position;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any recycled view can be reused as it is, since getViewTypeCount is 1 and every row
		// comes from the same layout.
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.select_dialog_item, parent, false);
		}
		
		Context context = convertView.getContext();
		
		Item item = (Item)getItem(position);
		// The cast relies on the root of select_dialog_item being a TextView.
		TextView textView = (TextView)convertView;
		textView.setText(item.label);
		// getDimension already returns pixels, so the size is set in px to avoid scaling it a
		// second time.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.body_text1_size));
		textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
		textView.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.dialog_item_icon_padding));
		textView.setEnabled(areAllItemsEnabled() || isEnabled(position));
		
		return convertView;
	}
	
	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public boolean isEmpty() {
		return mItems.length == 0;
	}
	
	/**
	 * Label and optional icon for one row, filled in only by the constructor.
	 */
	private static class Item {
		String label;
		Drawable icon;
	}
	
}
