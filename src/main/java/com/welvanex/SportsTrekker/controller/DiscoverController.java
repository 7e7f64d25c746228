package com.welvanex.SportsTrekker.controller;

import com.welvanex.SportsTrekker.listener.OnChannelActionListener;
import com.welvanex.SportsTrekker.listener.OnClipActionListener;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;

/**
 * Defines the interface for a controller that handles the logic involved with displaying
 * discover content.
 */
public interface DiscoverController {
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
     * Returns true if the controller can scroll vertically in the given direction, false
     * otherwise.
     */
    boolean canScrollVertically(int direction);

    /**
     * Scrolls the content back to its home position.
     */
    void scrollToHome();
}
