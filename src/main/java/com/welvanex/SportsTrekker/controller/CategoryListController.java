package com.welvanex.SportsTrekker.controller;

import android.support.annotation.NonNull;

import com.welvanex.SportsTrekker.data.Category;
import com.welvanex.SportsTrekker.listener.OnLoadedListener;
import com.welvanex.SportsTrekker.provider.CategoryProvider;

import java.util.List;

/**
 * Defines the interface for a controller that handles the logic involved with displaying a list
 * of channel categories.
 */
public interface CategoryListController {

    /**
     * Clears all entries from the list and resets the controller's state.
     */
    void clear();

    /**
     * Sets a listener for receiving notifications when the controller's state changes.
     */
    void setOnLoadedListener(OnLoadedListener listener);

    /**
     * Sets the provider that the list should use to retrieve channel categories.
     */
    void setCategoryProvider(@NonNull CategoryProvider provider);

    /**
     * Sets the already loaded channel categories that should be displayed in the list.
     */
    void setCategories(@NonNull List<Category> categories);

    /**
     * Returns {@code true} if the list is currently loading categories, {@code false} otherwise.
     */
    boolean isLoading();

    /**
     * Reloads the categories in the list.
     */
    void reload();

    /**
     * Returns true if the controller can scroll vertically, false otherwise.
     */
    boolean canScrollVertically(int direction);
}
