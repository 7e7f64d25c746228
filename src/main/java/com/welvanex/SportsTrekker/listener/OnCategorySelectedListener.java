package com.welvanex.SportsTrekker.listener;

import com.welvanex.SportsTrekker.data.Category;

/**
 * Notified when a category is selected.
 */
public interface OnCategorySelectedListener {
    void onCategorySelected(Category category);
}
