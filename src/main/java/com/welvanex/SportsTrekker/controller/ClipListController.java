package com.welvanex.SportsTrekker.controller;

import android.support.annotation.NonNull;

import com.welvanex.SportsTrekker.listener.OnClipActionListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;
import com.welvanex.SportsTrekker.listener.OnLoadedListener;
import com.welvanex.SportsTrekker.provider.ClipProvider;

/**
 * Defines the interface for a controller that handles the logic involved with displaying a list
 * of clips.
 */
public interface ClipListController {

    /**
     * Declared separately from the equal threshold in the other list controllers.
     */
    int REQUEST_MORE_THRESHOLD = 10;

    /**
     * Clears all entries from the list and resets the controller's state.
     */
    void clear();

    /**
     * Reloads the clips in the list.
     */
    void reload();

    /**
     * Sets a listener for receiving notifications when the controller's state changes.
     */
    void setOnLoadedListener(OnLoadedListener listener);

    /**
     * Sets a listener for receiving a notification when a clip is clicked or otherwise selected.
     */
    void setOnClipSelectedListener(OnClipActionListener listener);

    /**
     * Sets a listener for receiving notifications when a list scroll is requested.
     */
    void setOnListScrolledListener(OnListScrolledListener listener);

    /**
     * Returns the current number of clips loaded in the list.
     */
    int getNumberOfClipsLoaded();

    /**
     * Sets the provider that the list should use to retrieve clips.
     */
    void setClipProvider(@NonNull ClipProvider clipProvider);

    /**
     * Returns true if the controller can scroll vertically in the given direction, false
     * otherwise.
     */
    boolean canScrollVertically(int direction);

    /**
     * Scrolls the list back to its home position.
     */
    void scrollToHome();
}
