package com.welvanex.SportsTrekker.controller;

import android.support.annotation.NonNull;

import com.welvanex.SportsTrekker.listener.OnChannelActionListener;
import com.welvanex.SportsTrekker.listener.OnClipActionListener;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;
import com.welvanex.SportsTrekker.provider.FeedProvider;

/**
 * Defines the interface for a controller that handles the logic involved with displaying
 * feed content.
 */
public interface FeedController {

    /**
     * Declared separately from the equal threshold in the other list controllers, so each must be
     * changed on its own.
     */
    int REQUEST_MORE_THRESHOLD = 10;

    /**
     * Reloads all content.
     */
    void reload();

    /**
     * Sets the listener that should be notified when an event is selected.
     */
    void setOnEventSelectedListener(OnEventActionListener listener);

    /**
     * Sets the listener that should be notified when a channel is selected.
     */
    void setOnChannelSelectedListener(OnChannelActionListener listener);

    /**
     * Sets the listener that should be notified when a clip is selected.
     */
    void setOnClipSelectedListener(OnClipActionListener listener);

    /**
     * Sets a listener for receiving notifications when a list scroll is requested.
     */
    void setOnListScrolledListener(OnListScrolledListener listener);

    /**
     * Sets the provider that the list should use to retrieve feed content.
     */
    void setFeedProvider(@NonNull FeedProvider provider);

    /**
     * Returns true if the controller can scroll vertically in the given direction, false
     * otherwise.
     */
    boolean canScrollVertically(int direction);

    /**
     * Scrolls the feed back to its home position.
     */
    void scrollToHome();
}
